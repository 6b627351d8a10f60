/*
 * A 4S shop as a Parcelable value: the server's fields, the row id and the id of the user who
 * collected it. writeToParcel and the private Parcel constructor carry it between components and
 * must handle the same fields in the same order. CREATOR rebuilds it from a Parcel. equals and
 * hashCode cover only the shop's own data.
 */
package com.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.manager.CacheManager;

/**
 *
 * 4s店
 *
 */
public class Car4sshop implements Parcelable {

	/**
	 * Row id; it travels in the parcel but takes no part in equals or hashCode.
	 */
	private int id;
	// 店铺在服务器上的id
	private int shopId;
	// 店名
	private String name;
	// 地址
	private String address;
	// 电话
	private String linkTel;
	// 纬度
	private double latitude;
	// 经度
	private double longitude;
	// 所在省份id
	private String provId;
	// 收藏该店的用户id
	private int userId;

	/**
	 * Leaves every field at its default: 0, 0.0 or null.
	 */
	public Car4sshop() {
	}

	public int getId() {
		return id;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getShopId() {
		return shopId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getLinkTel() {
		return linkTel;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvId() {
		return provId;
	}

	/**
	 * Takes the logged-in user's id from the stored preference, 0 when none is stored, as
	 * a new UserMSG does.
	 */
	public void setUserId() {
		this.userId = CacheManager.getInstance().getShare("userId", 0);
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Built from the same fields as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each double is hashed as Double.hashCode does: its bits are taken with doubleToLongBits
		// and the high and low halves are xor-ed into one int.
		long temp;
		result = prime * result + shopId;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((linkTel == null) ? 0 : linkTel.hashCode());
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((provId == null) ? 0 : provId.hashCode());
		return result;
	}

	/**
	 * Equal over the shop itself: server id, name, address, phone, position and province. The
	 * row id and the collecting user are left out.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Car4sshop other = (Car4sshop) obj;
		// Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, the same rule
		// doubleToLongBits applies in hashCode.
		return shopId == other.shopId && eq(name, other.name)
				&& eq(address, other.address) && eq(linkTel, other.linkTel)
				&& Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0
				&& eq(provId, other.provId);
	}

	/**
	 * Null-safe string match: two nulls are equal, and a null never equals a string.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Parcelable needs this static field to rebuild shops; createFromParcel goes through the
	 * private constructor.
	 */
	public static final Parcelable.Creator<Car4sshop> CREATOR = new Creator<Car4sshop>() {

		public Car4sshop[] newArray(int size) {
			return new Car4sshop[size];
		}

		public Car4sshop createFromParcel(Parcel source) {
			return new Car4sshop(source);
		}
	};

	/**
	 * 0 means no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(id);
		dest.writeInt(shopId);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(linkTel);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(provId);
		dest.writeInt(userId);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Swapping two string reads, say name and
	 * address, would silently put each value in the other field.
	 */
	private Car4sshop(Parcel src) {
		id = src.readInt();
		shopId = src.readInt();
		name = src.readString();
		address = src.readString();
		linkTel = src.readString();
		latitude = src.readDouble();
		longitude = src.readDouble();
		provId = src.readString();
		userId = src.readInt();
	}

}
