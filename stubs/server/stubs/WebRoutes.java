package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stands in for the web pay page ("pay"), the MOL card check ("mol") and the channel icons
 * ("icons/<file>") of the payment server (test scope).
 */
public class WebRoutes {

	/** The MOL channels' app secret in channels.json. */
	static final String MOL_SECRET = "mol-secret";

	public static void register(final PaymentServer server) {
		// Pay and Cancel both lead to the return URL; only a test's markPaid makes the order paid.
		server.route("pay", p -> {
			if (p.containsKey("path")) {
				return "<html><body>Back to the app.</body></html>";
			}
			String back = server.url() + "pay/return?tradeNo=" + URLEncoder.encode(String.valueOf(p.get("tradeNo")), "UTF-8");
			return "<html><body><p>Pay " + escape(p.get("productName")) + "</p>"
					+ "<a id=\"pay\" href=\"" + back + "&amp;result=pay\">Pay</a> "
					+ "<a id=\"cancel\" href=\"" + back + "&amp;result=cancel\">Cancel</a></body></html>";
		});
		// mref_id is the trace's serial number, "SN<cyOrderId>-<channelId>"
		server.route("mol", p -> {
			String ref = String.valueOf(p.get("mref_id"));
			String pin = p.containsKey("cardno") ? p.get("cardno") : p.get("pin_no");
			boolean signed = md5(p.get("merchantid") + ref + MOL_SECRET).equals(p.get("signature"));
			String cyOrderId = ref.startsWith("SN") && ref.lastIndexOf('-') > 2 ? ref.substring(2, ref.lastIndexOf('-')) : "";
			if (!signed || pin == null || pin.isEmpty() || !server.isPaid(cyOrderId)) {
				return PaymentServer.obj("reason_code", signed ? "1" : "2").toString();
			}
			JSONObject order = server.order(cyOrderId);
			return PaymentServer.obj("reason_code", "0", "amount", String.valueOf(order.get("amount")),
					"serial_no", String.valueOf(p.get("serial_no")), "pin_no", pin, "mref_id", ref,
					"merchantid", p.get("merchantid"), "orderid", "MOL" + cyOrderId, "channel", p.get("channel"),
					"transdatetime", "2026-01-01 00:00:00", "cus_id", p.get("cus_id"), "gameid", p.get("gameid"),
					"signature", md5(p.get("merchantid") + ref + MOL_SECRET), "cardno", pin).toString();
		});
		// a small PNG of one colour per file name, sent one char per byte
		server.route("icons", p -> {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(String.valueOf(p.get("path")).hashCode() & 0xffffff));
			g.fillRect(0, 0, 48, 48);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		});
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
