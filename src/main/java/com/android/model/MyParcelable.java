/*
 * Wraps a Page, which is only Serializable, as a Parcelable so pages can travel in an Intent.
 * writeToParcel and CREATOR serialize and restore the one Page.
 */
package com.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 把页面包装成Parcelable，以便页面列表随Intent传递
 *
 */
public class MyParcelable implements Parcelable {

	private Page page;

	public MyParcelable(Page page) {
		this.page = page;
	}

	/**
	 * null when a null page was wrapped; it travels as null and comes back as null.
	 */
	public Page getPage() {
		return page;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Page is Serializable, so it travels as one serialized value.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeSerializable(page);
	}

	public static final Parcelable.Creator<MyParcelable> CREATOR = new Creator<MyParcelable>() {

		public MyParcelable[] newArray(int size) {
			return new MyParcelable[size];
		}

		public MyParcelable createFromParcel(Parcel source) {
			// The cast matches writeToParcel, which always writes a Page.
			return new MyParcelable((Page) source.readSerializable());
		}
	};

}
