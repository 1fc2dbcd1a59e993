// KiteStub: a stand-in for the broker's Kite Connect server, which can't be reached here, so that the
// program's live mode can be tried and tested. JDK only; run as `java stubs/KiteStub.java PORT`,
// listening on 127.0.0.1. It keeps last prices and an order book in memory and works them itself:
// MARKET fills at once at the last price, LIMIT when the price reaches it, SL-M when the price crosses
// its trigger; an SL-M whose trigger is already on the wrong side is REJECTED. Nothing else moves the
// market, so a last price is set through a route of its own: POST /ltp with i and last_price.
// It does not check logins, margins or market hours.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class KiteStub {

	static Map<String, Double> lastPrices = new HashMap<>();
	// order id -> every state of that order, oldest first
	static Map<String, List<Map<String, Object>>> histories = new LinkedHashMap<>();
	static long nextOrderId = 100001;
	static SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static class KiteError extends RuntimeException {
		String type;

		KiteError(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", KiteStub::handle);
		server.start();
		System.out.println("Kite Connect stand-in listening on 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String id = route.substring(route.lastIndexOf('/') + 1);
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		int code = 200;
		String body;
		try {
			Object data;
			if (route.equals("GET /quote/ltp")) {
				// Like Kite, an unknown instrument gives empty data. Here, though, only one i
				// value is read, the last one sent, while Kite accepts several instruments in one
				// call.
				data = lastPrices.containsKey(params.get("i")) ? quote(params.get("i")) : Map.of();
			} else if (route.equals("POST /ltp")) {
				data = setLastPrice(required(params, "i"), Double.parseDouble(required(params, "last_price")));
			} else if (route.equals("GET /orders")) {
				data = histories.values().stream().map(KiteStub::latest).collect(Collectors.toList());
			} else if (route.matches("GET /orders/[^/]+")) {
				data = history(id);
			} else if (route.equals("POST /orders/regular")) {
				data = place(params);
			} else if (route.matches("PUT /orders/regular/[^/]+")) {
				data = modify(id, params);
			} else {
				code = 404;
				throw new KiteError("GeneralException", "Route not found: " + route);
			}
			body = json(Map.of("status", "success", "data", data));
		} catch (KiteError | NumberFormatException e) {
			code = code == 200 ? 400 : code;
			String type = e instanceof KiteError ? ((KiteError) e).type : "InputException";
			body = json(Map.of("status", "error", "message", String.valueOf(e.getMessage()), "error_type", type));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static Map<String, Object> quote(String instrument) {
		// instrument_token here comes from the name's hash code, not from the exchange-assigned
		// token that Kite returns.
		return Map.of(instrument, Map.of("instrument_token", Math.abs(instrument.hashCode()), "last_price",
				lastPrices.get(instrument)));
	}

	static Map<String, Object> setLastPrice(String instrument, double price) {
		lastPrices.put(instrument, price);
		for (List<Map<String, Object>> history : new ArrayList<>(histories.values())) {
			Map<String, Object> order = latest(history);
			if (instrument.equals(instrument(order))) {
				work(order, price);
			}
		}
		return quote(instrument);
	}

	static Map<String, Object> place(Map<String, String> params) {
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("order_id", String.valueOf(nextOrderId++));
		order.put("exchange", required(params, "exchange"));
		order.put("tradingsymbol", required(params, "tradingsymbol"));
		order.put("transaction_type", required(params, "transaction_type"));
		order.put("order_type", required(params, "order_type"));
		order.put("product", required(params, "product"));
		order.put("quantity", Integer.parseInt(required(params, "quantity")));
		order.put("price", Double.parseDouble(params.getOrDefault("price", "0")));
		order.put("trigger_price", Double.parseDouble(params.getOrDefault("trigger_price", "0")));
		order.put("average_price", 0.0);
		// placed_by is fixed here, whereas Kite gives the id of the user who placed the order.
		order.put("placed_by", "STUB01");
		// Kite also takes SL orders; this stub rejects them along with any other type.
		if (!order.get("transaction_type").toString().matches("BUY|SELL")
				|| !order.get("order_type").toString().matches("MARKET|LIMIT|SL-M")) {
			throw new KiteError("InputException", "Only BUY or SELL orders of type MARKET, LIMIT or SL-M are taken here");
		}
		Double lastPrice = lastPrices.get(instrument(order));
		if (lastPrice == null) {
			throw new KiteError("InputException", "No last price for " + instrument(order) + ": POST /ltp first");
		}
		if (isStopLoss(order) && isTriggerOnWrongSide(order, lastPrice)) {
			order.put("status_message", "Trigger price is on the wrong side of the last price " + lastPrice);
			record(order, "REJECTED");
		} else {
			// New orders go straight to OPEN or TRIGGER PENDING, whereas Kite's order history also
			// shows earlier states such as VALIDATION PENDING.
			record(order, isStopLoss(order) ? "TRIGGER PENDING" : "OPEN");
			work(order, lastPrice);
		}
		return Map.of("order_id", order.get("order_id"));
	}

	static Map<String, Object> modify(String orderId, Map<String, String> params) {
		Map<String, Object> order = latest(history(orderId));
		if (!order.get("status").toString().matches("OPEN|TRIGGER PENDING")) {
			throw new KiteError("OrderException", "Order cannot be modified as it is " + order.get("status"));
		}
		// Only quantity and trigger_price are applied here; a new price or order_type sent with
		// the modify is ignored, unlike Kite.
		if (params.containsKey("quantity")) {
			order.put("quantity", Integer.parseInt(params.get("quantity")));
		}
		if (params.containsKey("trigger_price")) {
			order.put("trigger_price", Double.parseDouble(params.get("trigger_price")));
		}
		double lastPrice = lastPrices.get(instrument(order));
		if (isStopLoss(order) && isTriggerOnWrongSide(order, lastPrice)) {
			throw new KiteError("InputException", "Trigger price is on the wrong side of the last price " + lastPrice);
		}
		record(order, order.get("status").toString());
		work(order, lastPrice);
		return Map.of("order_id", orderId);
	}

	// fills a working order that the last price has reached
	static void work(Map<String, Object> order, double lastPrice) {
		boolean buy = order.get("transaction_type").equals("BUY");
		double price = (Double) order.get("price");
		double trigger = (Double) order.get("trigger_price");
		boolean fills;
		if (order.get("status").equals("TRIGGER PENDING")) {
			fills = buy ? lastPrice >= trigger : lastPrice <= trigger;
		} else if (order.get("status").equals("OPEN")) {
			fills = order.get("order_type").equals("MARKET") || (buy ? lastPrice <= price : lastPrice >= price);
		} else {
			fills = false;
		}
		if (fills) {
			order.put("average_price", lastPrice);
			record(order, "COMPLETE");
		}
	}

	static boolean isStopLoss(Map<String, Object> order) {
		return order.get("order_type").equals("SL-M");
	}

	// a SELL stop-loss must trigger below the last price, a BUY one above it
	static boolean isTriggerOnWrongSide(Map<String, Object> order, double lastPrice) {
		double trigger = (Double) order.get("trigger_price");
		return order.get("transaction_type").equals("BUY") ? trigger <= lastPrice : trigger >= lastPrice;
	}

	static void record(Map<String, Object> order, String status) {
		order.put("status", status);
		order.put("exchange_timestamp", timestamp.format(new Date()));
		histories.computeIfAbsent(order.get("order_id").toString(), key -> new ArrayList<>())
				.add(new LinkedHashMap<>(order));
		System.out.println(json(order));
	}

	static List<Map<String, Object>> history(String orderId) {
		if (!histories.containsKey(orderId)) {
			throw new KiteError("OrderException", "Couldn't find that order_id: " + orderId);
		}
		return histories.get(orderId);
	}

	static Map<String, Object> latest(List<Map<String, Object>> history) {
		return new LinkedHashMap<>(history.get(history.size() - 1));
	}

	static String instrument(Map<String, Object> order) {
		return order.get("exchange") + ":" + order.get("tradingsymbol");
	}

	static String required(Map<String, String> params, String name) {
		if (!params.containsKey(name)) {
			throw new KiteError("InputException", "Missing " + name);
		}
		return params.get(name);
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static String json(Object value) {
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		}
		if (value instanceof List) {
			return ((List<?>) value).stream().map(KiteStub::json).collect(Collectors.joining(",", "[", "]"));
		}
		if (value instanceof String) {
			return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}
}
