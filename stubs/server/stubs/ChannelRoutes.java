package stubs;

import org.json.JSONObject;

/**
 * Payment-server routes of the SMS channels (stand-in, test scope): "prepay" answers the SMS that
 * pays the requested price; the user is asked to confirm first (confirmType "1").
 */
public class ChannelRoutes {

	public static final String SHORT_CODE = "17001";

	public static void register(PaymentServer server) {
		server.route("prepay", params -> {
			String price = params.get("price");
			if (params.get("channelId") == null || price == null || !(Double.parseDouble(price) > 0)) {
				return PaymentServer.fail("channelId and a price are needed");
			}
			JSONObject data = new JSONObject();
			data.put("confirmType", "1");
			data.put("number", SHORT_CODE);
			data.put("content", "PAY " + params.get("channelCode"));
			data.put("info", "One SMS to " + SHORT_CODE + " costs " + price + " plus your operator's fee.");
			return PaymentServer.ok(data);
		});
	}
}
