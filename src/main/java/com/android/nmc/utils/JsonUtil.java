/*
 * Reads single fields out of a JSON object string. Each call parses the whole text afresh. Parse
 * or lookup errors are caught and printed, and the method returns a fixed default instead of
 * throwing.
 */
package com.android.nmc.utils;

import com.android.model.CommonJson4List;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns "" when the text does not parse or has no "respCode" key.
	 */
	public static String getRespCode(String result) {
		String respCode = "";
		try {
			JSONObject obj = new JSONObject(result);
			respCode = obj.getString("respCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return respCode;
	}

	public static String getMemo(String result) {
		String msg = "";
		try {
			JSONObject obj = new JSONObject(result);
			msg = obj.getString("memo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public static String getJsonString(String keyWord, String result) {
		String string = "";
		try {
			JSONObject obj = new JSONObject(result);
			string = obj.getString(keyWord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Returns false on any failure, so a missing key reads the same as an explicit false.
	 */
	public static boolean getJsonBoolean(String keyWord, String result) {
		boolean bol = false;
		try {
			JSONObject obj = new JSONObject(result);
			bol = obj.getBoolean(keyWord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bol;
	}

	/**
	 * Returns 0 when the text does not parse or the key is missing or not numeric.
	 */
	public static int getJsonInt(String keyWord, String result) {
		int length = 0;
		try {
			JSONObject obj = new JSONObject(result);
			length = obj.getInt(keyWord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Returns null if the key is missing or a JSONException is thrown; otherwise the list comes
	 * from the data field of the wrapped object.
	 */
	@SuppressWarnings("unchecked")
	public static <cls> List<cls> getJsonList(String result, String keyword,
			Class<?> cls) {
		List<cls> list = null;
		try {
			JSONObject obj = new JSONObject(result);
			// getString yields the value's JSON text even when it is an array, so [1,2] under
			// keyword becomes {"data":[1,2]} below, which is then passed with cls to
			// CommonJson4List.fromJson.
			String jstr = obj.getString(keyword);
			// wrap the array so it can be parsed as a CommonJson4List
			String tmp = "{\"data\":" + jstr + "}";
			CommonJson4List<?> tmplist;
			tmplist = CommonJson4List.fromJson(tmp, cls);
			list = (List<cls>) tmplist.getData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
