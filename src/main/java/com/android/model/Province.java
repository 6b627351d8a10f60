/*
 * A province from the server, Serializable, with equality and hashing over its id and name only.
 */
package com.android.model;

import java.io.Serializable;

/**
 *
 * 省份
 *
 */
public class Province implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row id; left out of equals and hashCode.
	 */
	private int id;
	// 省份id
	private String provId;
	// 省份名称
	private String provName;

	public String getProvId() {
		return provId;
	}

	public String getProvName() {
		return provName;
	}

	/**
	 * Built from provId and provName, matching equals; the row id is left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, with provId and provName both null the result is 31 * (31 * 1 + 0) + 0 =
		// 961.
		result = prime * result + ((provId == null) ? 0 : provId.hashCode());
		result = prime * result
				+ ((provName == null) ? 0 : provName.hashCode());
		return result;
	}

	/**
	 * Two provinces are equal when provId and provName both match, with null equal only to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Province other = (Province) obj;
		return (provId == null ? other.provId == null : provId.equals(other.provId))
				&& (provName == null ? other.provName == null : provName
						.equals(other.provName));
	}

}
