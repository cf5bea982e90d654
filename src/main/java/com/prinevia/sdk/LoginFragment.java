/*
 * Checks the two fields, then sends a LoginRequest through CardTask with the button disabled. On
 * success it stores the server's user name (or the typed one if the answer has none), the token
 * and, if present, the user id. On failure it turns the button back on and shows the exception's
 * message.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Log-in screen of the card flow and of the user center: stores the user name and token in
 * SessionStore, then reports 2. Back goes back (8) when opened from the card list
 * ("from_second"), else cancels (9).
 */
public class LoginFragment extends CardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_login");
		view("card_login").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		return root;
	}

	private void login() {
		final String userName = text("card_user_name");
		String password = text("card_password");
		// If either field is empty, a toast is shown and no request is sent.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			toast(string("card_fill_all"));
			return;
		}
		LoginRequest request = new LoginRequest();
		request.setUserName(userName);
		request.setPassword(password);
		// The button stays disabled while the task runs, so a second tap cannot send a second
		// login; only onFailedRun turns it back on.
		view("card_login").setEnabled(false);
		new CardTask(getActivity()) {
			@Override
			protected void onPostRun(JSONObject data) {
				SessionStore session = SessionStore.getInstance(getContext());
				session.setUserName(data.optString("userName", userName));
				session.setAccessKey(data.optString("token"));
				// The uid is saved only when the answer has userId, so an answer without it keeps
				// the uid stored before.
				if (data.has("userId")) {
					session.setUid(data.optString("userId"));
				}
				report(2, new Intent());
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				// Skips the UI update when the fragment is no longer attached to an activity.
				if (getActivity() != null) {
					view("card_login").setEnabled(true);
					toast(e.getMessage());
				}
			}
		}.execute(request);
	}

	@Override
	protected void onBack() {
		if (args().getBoolean("from_second")) {
			super.onBack();
		} else {
			cancel();
		}
	}
}
