package com.prinevia.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose parameters are kept by name, in the order they were set; send() GETs it and
 * returns the server's JSON answer.
 */
public abstract class ParamsRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	protected void put(String name, Object value) {
		params.put(name, value == null ? null : String.valueOf(value));
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	public JSONObject send() throws IOException, JSONException, PaymentException {
		return new JSONObject(HttpHelper.getInstance().get(toUrl()));
	}
}
