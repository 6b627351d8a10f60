package com.android.nmc.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	/**
	 * Unpacks every entry of the zip under destDir, keeping its sub-folders, so a category.xml at
	 * the zip's root lands directly in destDir. destDir is created when missing and existing files
	 * are overwritten. An entry that would land outside destDir fails the whole call.
	 * 
	 * @return true when every entry was written
	 */
	public boolean unZip(String zipPath, String destDir) {
		ZipFile zipFile = null;
		try {
			File dest = new File(destDir);
			dest.mkdirs();
			String destRoot = dest.getCanonicalPath() + File.separator;
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dest, entry.getName());
				if (!file.getCanonicalPath().startsWith(destRoot)) {
					return false;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
