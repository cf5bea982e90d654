/*
 * A charge first needs a valid sign, a known token and a preordered cyOrderId. A saved card must
 * be in that user's list. A new card needs 12 to 19 digits once spaces are dropped, a holder, an
 * MM/YY expiry and a 3 or 4 digit cvv. The real amount and currency are taken from the stored
 * order.
 */
package stubs;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment-server routes of the credit card channel (stand-in, test scope): "cards" lists a logged-in
 * user's saved cards (data/cards.json, by user name); "charge" charges an order to a saved card or
 * to a new card's fields. A charge answers unpaid (STATUS_PROCESSING) unless the test called
 * markPaid; bad input is refused.
 */
public class CardRoutes {

	public static void register(final PaymentServer server) {
		final JSONObject cards = load();
		server.route("cards", params -> {
			JSONObject account = server.accountByToken(params.get("token"));
			if (account == null) {
				return PaymentServer.fail("Please log in");
			}
			return PaymentServer.ok(new JSONObject().put("cards", cardsOf(cards, account)));
		});
		server.route("charge", params -> {
			JSONObject account = server.accountByToken(params.get("token"));
			String cyOrderId = params.get("cyOrderId");
			JSONObject order = cyOrderId == null ? null : server.order(cyOrderId);
			if (!server.checkSign(params) || account == null || order == null) {
				return PaymentServer.fail("Unknown user or order");
			}
			if (params.get("cardId") != null ? !hasCard(cardsOf(cards, account), params.get("cardId")) : !validCard(params)) {
				return PaymentServer.fail("The card was declined");
			}
			boolean paid = server.isPaid(cyOrderId);
			JSONObject data = new JSONObject();
			data.put("cyOrderId", cyOrderId);
			data.put("paymentState", paid ? "STATUS_FULL" : "STATUS_PROCESSING");
			data.put("realAmount", order.optDouble("amount", 0));
			data.put("realCurrency", order.optString("currency"));
			return PaymentServer.ok(data);
		});
	}

	private static JSONArray cardsOf(JSONObject cards, JSONObject account) {
		JSONArray list = cards.optJSONArray(account.optString("userName"));
		return list != null ? list : new JSONArray();
	}

	private static boolean hasCard(JSONArray list, String id) {
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.optJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean validCard(Map<String, String> p) {
		return p.get("number") != null && p.get("number").replace(" ", "").matches("\\d{12,19}")
				&& p.get("holder") != null && !p.get("holder").trim().isEmpty()
				&& p.get("expiry") != null && p.get("expiry").matches("(0[1-9]|1[0-2])/\\d{2}")
				&& p.get("cvv") != null && p.get("cvv").matches("\\d{3,4}");
	}

	private static JSONObject load() {
		try (InputStream in = CardRoutes.class.getResourceAsStream("/cards.json")) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new IllegalStateException("cards.json", e);
		}
	}
}
