/*
 * Lists the saved cards for the stored session token. On view creation it wires the add and
 * other-user buttons, then starts a CardTask for the cards request and adds one button per
 * returned card when the answer arrives. Each card button reports request code 3 with that card's
 * JSON text. Add reports 6 with a fresh result and no card, and other-user reports 4, asking for
 * the login screen. Back here cancels the whole payment instead of stepping back.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's saved cards from the server: pick one (3), add a card (6) or log in as another user
 * (4). Back cancels the payment (9).
 */
public class CardFragment extends CardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_list");
		view("card_add").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(6, new Intent().putExtra("result", newResult(args())).putExtra("card_info", (String) null));
			}
		});
		view("card_other_user").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(4, new Intent().putExtra("show_login", true).putExtra("from_second", true));
			}
		});
		loadCards();
		return root;
	}

	private void loadCards() {
		CardsRequest request = new CardsRequest();
		request.setToken(SessionStore.getInstance(getActivity()).getToken());
		new CardTask(getActivity()) {
			@Override
			protected void onPostRun(JSONObject data) {
				// The answer can arrive after the fragment has left its activity, in which case
				// nothing is drawn.
				if (getActivity() == null) {
					return;
				}
				LinearLayout list = (LinearLayout) view("card_list");
				JSONArray cards = data.optJSONArray("cards");
				// A missing "cards" array leaves the list empty and raises no error.
				for (int i = 0; cards != null && i < cards.length(); i++) {
					final JSONObject card = cards.optJSONObject(i);
					Button item = new Button(getActivity());
					item.setText(card.optString("number") + "  " + card.optString("holder"));
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							report(3, new Intent().putExtra("card", card.toString()));
						}
					});
					list.addView(item);
				}
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				if (getActivity() != null) {
					toast(e.getMessage());
				}
			}
		}.execute(request);
	}

	@Override
	protected void onBack() {
		cancel();
	}
}
