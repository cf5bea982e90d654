/*
 * Holds the device fields as public values set by the caller. toString serializes them into one
 * JSON object, and the request path is "deviceinfo" under the server address.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device report that DeviceInfoTask posts to the server's "deviceinfo" as JSON.
 */
public class DeviceInfo extends BaseRequest {

	private static final long serialVersionUID = 1L;

	public String appId;
	public String deviceId;
	public String macAddress;
	public String imei;
	public String osVersion;
	public String countryIso;
	public String networkType;
	public String screenSize;
	public String density;
	public String deviceModel;
	public String timeZone;
	public long timestamp;
	public String mccmnc;

	@Override
	protected String getPath() {
		return "deviceinfo";
	}

	@Override
	public String toString() {
		// JSONObject.put drops a key whose value is null, so an unset field is absent rather than
		// null; timestamp is always present.
		try {
			return new JSONObject().put("appId", appId).put("deviceId", deviceId).put("macAddress", macAddress)
					.put("imei", imei).put("osVersion", osVersion).put("countryIso", countryIso)
					.put("networkType", networkType).put("screenSize", screenSize).put("density", density)
					.put("deviceModel", deviceModel).put("timeZone", timeZone).put("timestamp", timestamp)
					.put("mccmnc", mccmnc).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
