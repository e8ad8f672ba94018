/*
 * Provides form-encoding helpers, a connectivity check and a blocking HTTP call used by the
 * Welvaren requests. openUrl copies the caller's parameters, adds an optional token and encodes
 * them with encodeUrl. It then appends them to a GET URL or writes them as a POST body. decodeUrl
 * and parseUrl go the other way, turning a form string or a URL's query into a Bundle.
 */
package com.welvaren.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utility {

	/**
	 * "a=1&b=2", each name and value URL-encoded as UTF-8; "" for null or no parameters.
	 */
	public static String encodeUrl(WelvarenParameters parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < parameters.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(parameters.getKey(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameters.getValue(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this only rethrows the checked exception as
			// an unchecked one.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * The pairs of a form-encoded string ("a=1&b=2"); empty when it can't be read.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s == null) {
			return params;
		}
		try {
			for (String pair : s.split("&")) {
				// Empty pieces, such as the one between "&&" or the one before a leading "&", are
				// skipped.
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				// A piece without '=' becomes a key with an empty value. Only the first '='
				// splits, so "a=b=c" gives a mapped to "b=c".
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				// A repeated key keeps its last value, because putString replaces.
				params.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		} catch (Exception e) {
			// One bad escape, such as a lone %, discards every pair and not just that one.
			return new Bundle();
		}
		return params;
	}

	/**
	 * The query parameters of url; an empty Bundle when it has none or can't be read.
	 */
	public static Bundle parseUrl(String url) {
		int query = url == null ? -1 : url.indexOf('?');
		if (query < 0) {
			return new Bundle();
		}
		int fragment = url.indexOf('#', query);
		return decodeUrl(fragment < 0 ? url.substring(query + 1) : url.substring(query + 1, fragment));
	}

	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * GET with the parameters after "?", POST with them as the body; a token goes along as
	 * oauth_token. Returns the response's body.
	 */
	public static String openUrl(Context context, String url, String method, WelvarenParameters params, Token token)
			throws WelvarenException {
		WelvarenParameters all = new WelvarenParameters();
		// The parameters are copied so that adding the token leaves the caller's list unchanged.
		for (int i = 0; params != null && i < params.size(); i++) {
			all.add(params.getKey(i), params.getValue(i));
		}
		if (token != null) {
			all.add("oauth_token", token.getToken());
		}
		String query = encodeUrl(all);
		HttpURLConnection conn = null;
		try {
			// An empty query adds no bare "?" to a GET URL; any other method leaves the URL as
			// given.
			if ("GET".equals(method) && query.length() > 0) {
				url = url + "?" + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// The POST body is written before getResponseCode, which is the call that sends the
			// request and waits for the answer.
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// Any answer other than 200, including other 2xx codes, becomes a WelvarenException
			// carrying the code and the URL.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new WelvarenException("HTTP " + code + " from " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = is.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
			is.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (IOException e) {
			// I/O errors are wrapped so that callers handle a single exception type.
			throw new WelvarenException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
