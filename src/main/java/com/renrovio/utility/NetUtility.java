/*
 * Sends a blocking HTTP GET with a new OkHttp client and returns the response body as text.
 */
package com.renrovio.utility;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtility {
	// GET 请求，返回响应内容
	public static String request_get(String url) throws IOException {
		Request request = new Request.Builder().url(url).get().build();
		// try-with-resources closes the response once the body has been read.
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			return response.body().string();
		}
	}
}
