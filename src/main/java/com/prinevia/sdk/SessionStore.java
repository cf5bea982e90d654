package com.prinevia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in user and the payment session, kept in the app's SharedPreferences: user id, user
 * name, token (access key), session, gateway URL and the last channel paid through.
 */
public class SessionStore {

	private static SessionStore instance;

	private final Context context;
	private final SharedPreferences prefs;

	private SessionStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com_prinevia_session", Context.MODE_PRIVATE);
	}

	public synchronized static SessionStore getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new SessionStore(app);
		}
		return instance;
	}

	private String get(String key) {
		return prefs.getString(key, null);
	}

	private void set(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getUserId() {
		return get("uid");
	}

	public void setUid(String uid) {
		set("uid", uid);
	}

	public String getUserName() {
		return get("userName");
	}

	public void setUserName(String userName) {
		set("userName", userName);
	}

	public String getToken() {
		return get("accessKey");
	}

	public void setAccessKey(String accessKey) {
		set("accessKey", accessKey);
	}

	public String getSession() {
		return get("session");
	}

	public void setSession(String session) {
		set("session", session);
	}

	public String getGatewayUrl() {
		return get("gatewayUrl");
	}

	public void setGatewayUrl(String gatewayUrl) {
		set("gatewayUrl", gatewayUrl);
	}

	public String getLastChannelId() {
		return get("lastChannelId");
	}

	/** Remembers the channel id of the last successful payment. */
	public void save(String lastChannelId) {
		set("lastChannelId", lastChannelId);
	}

	/** True while no user is signed in (no token or no user name). */
	public boolean needsLogin() {
		return TextUtils.isEmpty(getToken()) || TextUtils.isEmpty(getUserName());
	}
}
