/*
 * Parcelable favourite entry identified by collectId together with the package name of the current
 * vehicle data. Both normal constructors read "current_package" from CacheManager and strip a
 * trailing "_v", while the Parcel constructor takes every field, package included, from the parcel
 * and never touches CacheManager. equals and hashCode use only collectId and packgeName, so
 * entries differing only in id, ground, desc or child count as the same.
 */
package com.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.manager.CacheManager;

public class PersonalCollection implements Parcelable {
	private int id;
	private String ground;
	private String desc;
	private String child;
	private String collectId;
	// 部件所属车型的数据包
	private String packgeName;
	/**
	 * These six strings equal UserAction's AC_ names for the same sections.
	 */
	public static final String DIR_QUICK = "quick";
	public static final String DIR_MAINTAIN = "maintain";
	public static final String DIR_MANUAL = "manual";
	public static final String DIR_VIDEO = "video";
	public static final String DIR_CLASS = "carclass";
	public static final String DIR_EMERGENCY = "emergency";
	private CacheManager cm;
	public PersonalCollection() {
		cm = CacheManager.getInstance();
		packgeName = cm.getShare("current_package", null);
		// Strips the two-character suffix, e.g. "pkg_v" becomes "pkg"; a null or empty value is
		// kept as is and a name without the suffix is unchanged.
		if (!TextUtils.isEmpty(packgeName) && packgeName.endsWith("_v")) {
			packgeName = packgeName.substring(0, packgeName.length() - 2);
		}
	}
	public PersonalCollection(String ground, String child, String collectId) {
		super();
		this.ground = ground;
		this.child = child;
		this.collectId = collectId;
		cm = CacheManager.getInstance();
		packgeName = cm.getShare("current_package", null);
		if (!TextUtils.isEmpty(packgeName) && packgeName.endsWith("_v")) {
			packgeName = packgeName.substring(0, packgeName.length() - 2);
		}
	}
	/**
	 * Combines collectId and packgeName as equals does; changing either through a setter while the
	 * object sits in a hash set or map breaks lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((collectId == null) ? 0 : collectId.hashCode());
		result = prime * result
				+ ((packgeName == null) ? 0 : packgeName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PersonalCollection other = (PersonalCollection) obj;
		if (collectId == null) {
			if (other.collectId != null)
				return false;
		} else if (!collectId.equals(other.collectId))
			return false;
		if (packgeName == null) {
			if (other.packgeName != null)
				return false;
		} else if (!packgeName.equals(other.packgeName))
			return false;
		return true;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGround() {
		return ground;
	}
	public void setGround(String ground) {
		this.ground = ground;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getChild() {
		return child;
	}
	public void setChild(String child) {
		this.child = child;
	}
	public String getCollectId() {
		return collectId;
	}
	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}
	public String getPackgeName() {
		return packgeName;
	}
	public void setPackgeName(String packName) {
		this.packgeName = packName;
	}
	public static final Parcelable.Creator<PersonalCollection> CREATOR = new Creator<PersonalCollection>() {
		public PersonalCollection[] newArray(int size) {
			return new PersonalCollection[size];
		}
		public PersonalCollection createFromParcel(Parcel source) {
			return new PersonalCollection(source);
		}
	};
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes id and five strings; this order is the contract with the Parcel constructor below.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(id);
		dest.writeString(ground);
		dest.writeString(desc);
		dest.writeString(child);
		dest.writeString(collectId);
		dest.writeString(packgeName);
	}
	/**
	 * Leaves cm null and takes packgeName from the parcel rather than the cache, so the package
	 * recorded when writing survives.
	 */
	public PersonalCollection(Parcel src) {
		id = src.readInt();
		ground = src.readString();
		desc = src.readString();
		child = src.readString();
		collectId = src.readString();
		packgeName = src.readString();
	}
}
