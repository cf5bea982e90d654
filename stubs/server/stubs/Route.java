package stubs;

import java.util.Map;

/**
 * One path of the payment server stand-in: the request's parameters (a POST body under "body")
 * in, the answer out (JSON; text starting with "<" is sent as HTML).
 */
public interface Route {
	String handle(Map<String, String> params) throws Exception;
}
