/*
 * Performs the SDK's HTTP calls through one lazily created shared instance. get and post go
 * through request, which POSTs a UTF-8 JSON body when one is given, while download returns raw
 * bytes. Every path opens a connection with 15-second connect and read timeouts, reads the body
 * only on status 200, and disconnects in a finally block.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for the SDK's requests: GET or POST a URL and return the body. A status other than
 * 200 is a SERVER_ERROR.
 */
public class HttpHelper {

	private static final int TIMEOUT_MS = 15000;
	private static HttpHelper instance;

	public synchronized static HttpHelper getInstance() {
		if (instance == null) {
			instance = new HttpHelper();
		}
		return instance;
	}

	public String get(String url) throws IOException, PaymentException {
		return request(url, null);
	}

	public String post(Context context, String url, String body) throws IOException, PaymentException {
		// The context is not used here; only the body decides the method.
		return request(url, body);
	}

	public byte[] download(String url) throws IOException, PaymentException {
		HttpURLConnection conn = open(url);
		try {
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	private String request(String url, String body) throws IOException, PaymentException {
		HttpURLConnection conn = open(url);
		try {
			// A null body leaves the connection's default method, GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			return new String(read(conn), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	private byte[] read(HttpURLConnection conn) throws IOException, PaymentException {
		int status = conn.getResponseCode();
		// Any non-200 status, including redirects and 204, fails before the body is read, with the
		// status in the message, for example "HTTP 500".
		if (status != HttpURLConnection.HTTP_OK) {
			throw new PaymentException(PaymentException.ErrorType.SERVER_ERROR, "HTTP " + status);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads in 4 KB chunks until the end of the stream.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
