/*
 * Generic wrapper for a JSON object whose "data" member is a list. fromJson parses it with Gson
 * into a list of the given class.
 */
package com.android.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;

import java.util.List;

/**
 *
 * 列表数据的通用解析：{"data":[...]}
 *
 */
public class CommonJson4List<T> {

	/**
	 * Stays null when the JSON has no "data" member.
	 */
	private List<T> data;

	public List<T> getData() {
		return data;
	}

	/**
	 * Binds {"data":[...]} to a list of cls, nested lists included. Gson's parse errors are
	 * rethrown as JSONException, the only exception JsonUtil catches.
	 */
	public static CommonJson4List<?> fromJson(String json, Class<?> cls)
			throws JSONException {
		try {
			// getParameterized builds the type CommonJson4List<cls> at runtime so Gson knows the
			// element class; with the raw class alone, elements would come back as maps.
			return new Gson().fromJson(json,
					TypeToken.getParameterized(CommonJson4List.class, cls).getType());
		} catch (JsonParseException e) {
			throw new JSONException(e.getMessage());
		}
	}

}
