package com.prinevia.sdk;

import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A GET request to the payment server: the server's address, the request's path and its
 * parameters. The address is the environment's, unless the setting "prinevia.server" names
 * another. The signature is the MD5 of the parameters sorted by name ("name=value&" each, the
 * sign itself left out), followed by the app secret.
 */
public class BaseRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String SERVER_SETTING = "prinevia.server";

	private static String serverUrl;

	private String sign;

	public static void init() {
		serverUrl = System.getProperty(SERVER_SETTING, PrineVia.getInstance().getEnvironment().getServerUrl());
		if (!serverUrl.endsWith("/")) {
			serverUrl += "/";
		}
	}

	public static String getServerUrl() {
		if (serverUrl == null) {
			init();
		}
		return serverUrl;
	}

	/** The server's address followed by the request's path. */
	public String getBaseUrl() {
		return getServerUrl() + getPath();
	}

	protected String getPath() {
		return "";
	}

	/** The request's own parameters; the sign is added by toUrl. */
	public List<NameValuePair> getHttpParams() {
		return new ArrayList<NameValuePair>();
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

	/** The signature of this request's parameters; the caller sets it with setSign. */
	public String buildSign(String appSecret) {
		return signOf(getHttpParams(), appSecret);
	}

	public String sign(String appSecret) {
		return buildSign(appSecret);
	}

	public static String signOf(List<NameValuePair> params, String appSecret) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (NameValuePair pair : params) {
			if (pair.getName() != null && pair.getValue() != null && !"sign".equals(pair.getName())) {
				sorted.put(pair.getName(), pair.getValue());
			}
		}
		StringBuilder message = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			message.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		message.append(appSecret);
		return Utils.md5(message.toString());
	}

	public String toUrl() {
		List<NameValuePair> params = new ArrayList<NameValuePair>(getHttpParams());
		if (sign != null) {
			params.add(new BasicNameValuePair("sign", sign));
		}
		StringBuilder url = new StringBuilder(getBaseUrl());
		char separator = url.indexOf("?") < 0 ? '?' : '&';
		for (NameValuePair pair : params) {
			if (pair.getName() == null || pair.getValue() == null) {
				continue;
			}
			url.append(separator).append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
			separator = '&';
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
