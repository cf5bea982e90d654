/*
 * Collects a new card's details from four text fields. When all of them are filled, it reports
 * request code 5 with the incoming result and the fields as a JSON string under "card_info".
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new card's number, holder, expiry and CVV; with every field filled in, its button goes on to
 * the confirmation (5).
 */
public class CardInfoFragment extends CardStepFragment {

	/**
	 * Each name is both the JSON key and the suffix of the input's id; for example, "cvv" reads
	 * the view card_cvv.
	 */
	private static final String[] FIELDS = { "number", "holder", "expiry", "cvv" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_info");
		view("card_next").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		return root;
	}

	private void next() {
		JSONObject card = new JSONObject();
		try {
			for (String field : FIELDS) {
				String value = text("card_" + field);
				// The first field that is empty after trimming stops the step with a toast, and
				// nothing is reported.
				if (TextUtils.isEmpty(value)) {
					toast(string("card_fill_all"));
					return;
				}
				card.put(field, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		report(5, new Intent().putExtra("result", (Serializable) args().getSerializable("result"))
				.putExtra("card_info", card.toString()));
	}
}
