/*
 * Sends form POSTs through one shared Apache client and keeps the server session in AppPreference.
 * Each request carries the stored PHPSESSID as a Cookie header, and each response's Set-Cookie
 * headers are parsed so that a new PHPSESSID replaces the stored one. Login and both upload paths
 * call post, so they all share this session.
 */
package com.quadezo.lagooncatamarans;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class HttpClient {

	private Context context;
	private org.apache.http.client.HttpClient client;
	private static HttpClient INSTANCE;

	private HttpClient(Context context) {
		this.context = context;
		client = new DefaultHttpClient();
	}

	/**
	 * Created lazily; the first caller's Context is the one used for all later session reads and
	 * writes.
	 */
	public static HttpClient get(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new HttpClient(context);
		}
		return INSTANCE;
	}

	public HttpResponse post(String url, HttpEntity data)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(data);
		String session = AppPreference.get(context).getSession();
		if (session != null) {
			post.setHeader(new BasicHeader("Cookie", "PHPSESSID="
					+ AppPreference.get(context).getSession() + ";"));
		}
		HttpResponse res = client.execute(post);
		HashMap<String, String> cookies = findCookiesFromResponse(res);
		String sessionID = cookies.get("PHPSESSID");
		// An absent or empty PHPSESSID leaves the stored session unchanged.
		if (!TextUtils.isEmpty(sessionID))
			AppPreference.get(context).setSession(sessionID);
		return res;

	}

	/**
	 * Splits each Set-Cookie value on ";" and then on "=", without trimming, and keeps only pieces
	 * that split into exactly two parts. Example: "PHPSESSID=abc; path=/" gives PHPSESSID→abc and
	 * " path"→"/", while a flag such as HttpOnly is dropped. A later header with the same name
	 * overwrites an earlier one.
	 */
	public HashMap<String, String> findCookiesFromResponse(HttpResponse res) {
		HashMap<String, String> cookies = new HashMap<String, String>();
		for (Header h : res.getAllHeaders()) {
			// cookie values carry the session, so only the header name is logged
			Log.e(getClass().getName(), h.getName());
			if (h.getName().equals("Set-Cookie")) {
				String cookie = h.getValue();
				String[] parts = cookie.split(";");
				if (parts != null) {
					for (String part : parts) {
						String[] pair = part.split("=");
						if (pair != null && pair.length == 2) {
							cookies.put(pair[0], pair[1]);
						}
					}
				}
			}
		}
		return cookies;
	}
}
