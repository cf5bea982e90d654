/*
 * Each request is parsed into a parameter map, logged under its route name and answered by the
 * registered route. The routes share the orders, paid set and token maps. So a preorder must come
 * before trace, confirm, status or charge can find its order, and a login or preorder must come
 * before any route that looks up a token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the payment server (test scope): HTTP on 127.0.0.1, port 0. Channels come from
 * channels.json ("{server}" in it becomes url()), accounts from accounts.json; prices are the
 * request's own; every order stays unpaid until a test calls markPaid. Answers are
 * {"code":0|-1,"message":...,"data":...}; requests(path) lists what each path received.
 */
public class PaymentServer {

	public static final String SECRET = "stand-in-secret";

	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
	private final AtomicInteger counter = new AtomicInteger(1000);
	/** The token of the latest log-in: the session a real server keeps for this device. */
	private volatile String signedIn;
	private HttpServer server;
	private ExecutorService executor;
	private JSONObject channels;
	private JSONArray accounts;

	public PaymentServer start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		channels = new JSONObject(load("/channels.json").replace("{server}", url()));
		accounts = new JSONObject(load("/accounts.json")).getJSONArray("accounts");
		route("preorder", this::preorder);
		route("trace", this::trace);
		route("confirm", this::confirm);
		route("status", this::status);
		route("balance", p -> {
			JSONObject account = accountByToken(p.get("token"));
			return account == null ? fail("Please log in") : ok(obj("balance", account.getInt("balance")));
		});
		route("login", p -> {
			String token = login(p.get("userName"), p.get("password"));
			if (token == null) {
				return fail("Wrong user name or password");
			}
			JSONObject account = tokens.get(token);
			return ok(obj("token", token, "userName", account.getString("userName"), "userId", account.getLong("userId")));
		});
		route("deviceinfo", p -> ok(new JSONObject()));
		route("track", p -> ok(new JSONObject()));
		CardRoutes.register(this);
		WebRoutes.register(this);
		ChannelRoutes.register(this);
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** The parameters of every request to the path, in order (a POST body under "body"). */
	public List<Map<String, String>> requests(String path) {
		List<Map<String, String>> list = received.get(path);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	public void markPaid(String cyOrderId) {
		paid.add(cyOrderId);
	}

	/** Pre-orders from now on ask the SDK to confirm each result with the server. */
	public void setNeedConfirm(boolean needConfirm) throws Exception {
		channels.put("needConfirm", needConfirm);
	}

	public boolean isPaid(String cyOrderId) {
		return paid.contains(cyOrderId);
	}

	public JSONObject order(String cyOrderId) {
		return orders.get(cyOrderId);
	}

	public JSONObject accountByToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	/** A new token for the account, or null when the name or password is wrong. */
	public String login(String userName, String password) {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.optJSONObject(i);
			if (a.optString("userName").equals(userName) && a.optString("password").equals(password)) {
				return signedIn = tokenFor(a);
			}
		}
		return null;
	}

	/** True when "sign" is the MD5 of the other parameters sorted by name ("k=v&" each) and SECRET. */
	public boolean checkSign(Map<String, String> params) {
		Map<String, String> sorted = new TreeMap<String, String>(params);
		String sign = sorted.remove("sign");
		sorted.remove("body");
		sorted.remove("path");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		return sign != null && sign.equals(md5(text.append(SECRET).toString()));
	}

	public static String ok(JSONObject data) {
		return obj("code", 0, "message", "ok", "data", data).toString();
	}

	public static String fail(String message) {
		return obj("code", -1, "message", message).toString();
	}

	/** A JSON object of the given names and values. */
	public static JSONObject obj(Object... namesAndValues) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				o.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			return o;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String preorder(Map<String, String> p) throws Exception {
		Map<String, String> signed = new LinkedHashMap<String, String>(p);
		// the SDK sets the token-pay fields after signing
		signed.keySet().removeAll(Arrays.asList("isCard", "tokenSetId", "cyToken", "tokenPay"));
		if (!checkSign(signed)) {
			return fail("Wrong sign");
		}
		double amount = p.get("amount") == null ? 0 : Double.parseDouble(p.get("amount"));
		String currency = p.get("currency");
		if (!(amount > 0) || currency == null) {
			return fail("Amount and currency are needed");
		}
		int n = counter.incrementAndGet();
		String cyOrderId = "CY" + n;
		JSONObject order = obj("cyOrderId", cyOrderId, "tradeNo", "T" + n, "session", "S" + n, "amount", amount,
				"currency", currency, "country", p.get("country"), "productName", p.get("productName"),
				"orderID", p.get("orderId"), "isCpDeal", "1".equals(p.get("isCpDeal")));
		orders.put(cyOrderId, order);
		p.put("cyOrderId", cyOrderId);

		JSONObject user = null;
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).optString("cpUserId").equals(p.get("cpUserId"))) {
				user = accounts.getJSONObject(i);
			}
		}
		String token = "";
		if (user != null) {
			token = tokenFor(user);
		} else if (signedIn != null) {
			// no account for the game's user: the session's account and key, not "" (which would log it out)
			token = signedIn;
			user = tokens.get(signedIn);
		}
		long userId = user == null ? 0 : user.getLong("userId");
		JSONObject config = obj("cyOrderId", cyOrderId, "tradeNo", "T" + n, "session", "S" + n,
				"uid", user == null ? "" : String.valueOf(userId), "accessKey", token,
				"cpDealFlag", p.get("isCpDeal") == null ? 0 : Integer.parseInt(p.get("isCpDeal")),
				"gatewayUrl", url() + "pay", "needConfirm", channels.optBoolean("needConfirm"),
				"successRetryCount", 3, "failureRetryCount", 1, "retryIntervalMs", 100);
		// needGenies is the amount times the currency's rate from "genies" in channels.json, or
		// 100 when there is none, rounded up: 65 THB with no entry gives 6500.
		double rate = channels.getJSONObject("genies").optDouble(currency, 100);
		JSONObject account = obj("id", String.valueOf(userId), "appId", p.get("appId"), "userId", userId,
				"accessToken", token, "merchantId", "stand-in-merchant", "signature", md5(userId + token + SECRET),
				"balance", user == null ? 0 : user.getInt("balance"), "needGenies", Math.ceil(amount * rate));
		JSONObject price = obj("country", p.get("country"), "currency", currency, "amount", amount);
		JSONObject info = obj("currency", currency, "amount", amount, "categories", channels.getJSONArray("categories"));
		return ok(obj("data", config, "price", price, "account", account, "paymentInfo", info));
	}

	private String trace(Map<String, String> p) throws Exception {
		JSONObject order = byTradeNo(p.get("tradeNo"));
		JSONObject channel = channel(p.get("channelCode"));
		if (!checkSign(p) || order == null || channel == null) {
			return fail("Wrong sign, trade or channel");
		}
		String cyOrderId = order.getString("cyOrderId");
		order.put("channelId", channel.getString("channelId"));
		order.put("channel", channel);
		// the wallet pays at once: only an order a test marked paid succeeds
		boolean refused = channel.getString("channelId").equals("-1") && !isPaid(cyOrderId);
		return ok(obj("success", true, "resultCode", refused ? 1 : 0, "serialNumber", "SN" + cyOrderId + "-"
				+ channel.getString("channelId"), "myId", cyOrderId, "price", order.getDouble("amount"),
				"currency", order.getString("currency"), "productSsc", "SSC" + cyOrderId));
	}

	private String confirm(Map<String, String> p) throws Exception {
		JSONObject order = byTradeNo(p.get("tradeNo"));
		if (order == null || !order.getString("session").equals(p.get("session"))) {
			return fail("Unknown trade");
		}
		boolean done = isPaid(order.getString("cyOrderId"));
		return ok(obj("success", done, "result", done ? state(order).put("order", order).put("channel", order.opt("channel")) : null));
	}

	private String status(Map<String, String> p) throws Exception {
		JSONObject order = order(String.valueOf(p.get("orderId")));
		if (order == null || (p.containsKey("sign") && !checkSign(p))) {
			return fail("Unknown order or wrong sign");
		}
		return ok(state(order));
	}

	private JSONObject state(JSONObject order) throws Exception {
		String cyOrderId = order.getString("cyOrderId");
		if (!isPaid(cyOrderId)) {
			return obj("cyOrderId", cyOrderId, "paymentState", "UNPAID", "confirmed", false);
		}
		return obj("cyOrderId", cyOrderId, "paymentState", "STATUS_FULL", "confirmed", true,
				"realAmount", order.getDouble("amount"), "realCurrency", order.getString("currency"), "rate", 1.0);
	}

	private JSONObject byTradeNo(String tradeNo) {
		for (JSONObject order : orders.values()) {
			if (order.optString("tradeNo").equals(tradeNo)) {
				return order;
			}
		}
		return null;
	}

	private JSONObject channel(String channelCode) {
		JSONArray categories = channels.optJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONArray list = categories.optJSONObject(i).optJSONArray("channels");
			for (int j = 0; j < list.length(); j++) {
				if (list.optJSONObject(j).optString("channelCode").equals(channelCode)) {
					return list.optJSONObject(j);
				}
			}
		}
		return null;
	}

	private String tokenFor(JSONObject account) {
		String token = "TK" + counter.incrementAndGet();
		tokens.put(token, account);
		return token;
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			if ("POST".equals(ex.getRequestMethod())) {
				params.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			// A path that is not registered as a whole goes to the route named by its first
			// segment, so "x/y" is handled by "x" with "path"="x/y" added; checkSign drops that
			// entry again.
			String name = routes.containsKey(path) || path.indexOf('/') < 0 ? path : path.substring(0, path.indexOf('/'));
			if (!name.equals(path)) {
				params.put("path", path);
			}
			received.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(params);
			Route route = routes.get(name);
			String answer = route == null ? null : route.handle(params);
			// JSON and HTML go out as UTF-8; any other answer is binary, one char per byte
			boolean text = answer != null && (answer.startsWith("<") || answer.startsWith("{"));
			byte[] body = answer == null ? new byte[0] : answer.getBytes(text ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			ex.getResponseHeaders().set("Content-Type", answer == null || !text ? "application/octet-stream"
					: answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
			// A length of -1 sends no body, so an unknown route answers 404 with nothing in it.
			ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static String load(String name) {
		try (InputStream in = PaymentServer.class.getResourceAsStream(name)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
