/*
 * Sends POST requests through one shared AsyncHttpClient to a base URL that starts as
 * SessionManagement.url_base and can be replaced with setBaseUrl.
 */
package com.talrinia.sdk.api;

import com.talrinia.sdk.utils.SessionManagement;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Posts to the backend's API; the camera points it at its server.
 */
public class EmotionsAPI {
	private static String baseUrl = SessionManagement.url_base;
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// The path is appended as is, so the base URL and the path must agree on the slash between
		// them.
		client.post(baseUrl + url, params, responseHandler);
	}
}
