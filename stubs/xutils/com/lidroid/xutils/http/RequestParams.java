// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: request headers and the
// body entity (httpcore's HttpEntity, written to the connection as it is).
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only headers and a body entity exist here, whereas xUtils also offers query-string, form and
 * file parameters.
 */
public class RequestParams {
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	HttpEntity bodyEntity;

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBodyEntity(HttpEntity entity) {
		bodyEntity = entity;
	}
}
