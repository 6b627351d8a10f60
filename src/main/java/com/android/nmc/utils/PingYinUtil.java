package com.android.nmc.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin for search and sorting. A Chinese character gives its first reading (so 重庆 gives
 * "zhongqing"); any other character is kept as it is, lower-cased. Never returns null.
 */
public class PingYinUtil {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 整个字符串的拼音, e.g. "北京市" gives "beijingshi".
	 */
	public static String getPingYin(String inputString) {
		StringBuilder sb = new StringBuilder();
		if (inputString == null) {
			return "";
		}
		for (char c : inputString.toCharArray()) {
			String pinyin = toPinyin(c);
			sb.append(pinyin == null ? String.valueOf(c).toLowerCase() : pinyin);
		}
		return sb.toString();
	}

	/**
	 * 每个字的首字母, e.g. "北京市" gives "bjs".
	 */
	public static String converterToFirstSpell(String inputString) {
		StringBuilder sb = new StringBuilder();
		if (inputString == null) {
			return "";
		}
		for (char c : inputString.toCharArray()) {
			String pinyin = toPinyin(c);
			sb.append(pinyin == null ? String.valueOf(c).toLowerCase() : pinyin.substring(0, 1));
		}
		return sb.toString();
	}

	/**
	 * The first reading of a Chinese character, or null for any other character.
	 */
	private static String toPinyin(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (readings != null && readings.length > 0 && readings[0].length() > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}
}
