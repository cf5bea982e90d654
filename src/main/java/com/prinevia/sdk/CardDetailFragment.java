/*
 * Shows one saved card taken from the "card" argument, a JSON string. Its button reports request
 * code 5 with a fresh result built from the arguments, plus the same card string, unchanged.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved card (number, holder, expiry); its button pays with it (5).
 */
public class CardDetailFragment extends CardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_step");
		final String card = args().getString("card");
		try {
			JSONObject json = new JSONObject(card);
			((TextView) view("card_text")).setText(string("card_detail", json.optString("number"),
					json.optString("holder"), json.optString("expiry")));
		} catch (JSONException e) {
			// If the card string is not valid JSON, the text stays empty, but the button still
			// passes the raw string on.
			e.printStackTrace();
		}
		Button use = (Button) view("card_button");
		use.setText(string("card_use"));
		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(5, new Intent().putExtra("result", newResult(args())).putExtra("card_info", card));
			}
		});
		return root;
	}
}
