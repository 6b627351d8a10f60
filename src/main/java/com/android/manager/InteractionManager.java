/*
 * Sends POST requests through one shared xUtils HttpUtils. Each request gets a JSON content type
 * and, when a token is saved in CacheManager's preferences, a token header. getInstance must be
 * called before request, because it creates the HttpUtils that the request methods use. Responses
 * reach the caller's RequestCallBack.
 */
package com.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.nmc.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InteractionManager {

	/**
	 * Used only as the HTTP cache expiry below, not as a connection or read timeout.
	 */
	private static final long TIMEOUT = 5000;// 超时时间
	private static final int RETRY = 3;// 重试次数
	private static InteractionManager instance = new InteractionManager();
	private static HttpUtils utils;
	private CacheManager cm;

	private InteractionManager() {
	}

	public static InteractionManager getInstance() {
		if (instance == null) {
			instance = new InteractionManager();
		}
		if (utils == null) {
			utils = new HttpUtils();
			utils.configCurrentHttpCacheExpiry(TIMEOUT);// 设置请求缓存过期时间：5秒
			utils.configRequestRetryCount(RETRY);// 设置重试次数
		}
		return instance;
	}

	/**
	 * Returns whether the active network is available and shows a toast when it is not, so it
	 * needs to run where toasts can be shown, such as the UI thread.
	 */
	public boolean checkNetworkState(Context context) {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		if (!flag) {
			Toast.makeText(context, context.getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/*************************************************
	 ==============post请求================
	 *************************************************/
	public void request(String url, JSONObject object,
			RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		try {
			params.setHeader("Content-Type", "application/json;charset=utf-8");
			cm = CacheManager.getInstance();
			String token = cm.getShare("token",null);
			// A missing or empty token, or one stored as the text null, is treated as absent, and
			// no token header is sent.
			if(!TextUtils.isEmpty(token)&&!"null".equals(token)){
				params.setHeader("token", token);
			}
			// If UTF-8 encoding fails, the request is still sent below, just without a body.
			StringEntity entity = new StringEntity(object.toString(), "UTF-8");
			params.setBodyEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	public void request(String url, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		try {
			cm = CacheManager.getInstance();
			params.setHeader("Content-Type", "application/json;charset=utf-8");
			String token = cm.getShare("token",null);
			if(!TextUtils.isEmpty(token)&&!"null".equals(token)){
				params.setHeader("token", token);
			}
			// Sends an empty JSON object as the body. Here send sits inside the try, so an
			// encoding failure means nothing is sent.
			params.setBodyEntity(new StringEntity("{}"));
			Log.e("carList", params.toString());
			utils.send(HttpRequest.HttpMethod.POST, url, params, callBack);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
