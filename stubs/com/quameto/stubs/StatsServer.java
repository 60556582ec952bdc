package com.quameto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the game's stats server that SendStat posts to (http://stats.example/stat).
 * Per game and preset it counts the "deal" posts as attempts and the "win" posts as solved,
 * keeps the fewest moves of a win and the solution posted with it, and answers with the
 * JSON keys min-moves, solved, attempted and solution.
 */
public class StatsServer implements HttpHandler {

	static class Deal {
		int attempted, solved, minMoves;
		String solution = "";
	}

	HttpServer server;
	Map<String, Deal> deals = new HashMap<String, Deal>();

	public StatsServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/stat", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream is = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			body.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}

		String answer;
		synchronized (deals) {
			String key = form.get("game") + "/" + form.get("preset");
			Deal deal = deals.get(key);
			if (deal == null) {
				deal = new Deal();
				deals.put(key, deal);
			}
			if ("deal".equals(form.get("stage")))
				deal.attempted++;
			if ("win".equals(form.get("stage"))) {
				deal.solved++;
				int moves = Integer.parseInt(form.get("moves"));
				if (deal.solved == 1 || moves < deal.minMoves) {
					deal.minMoves = moves;
					deal.solution = form.containsKey("solution") ? form.get("solution") : "";
				}
			}
			try {
				answer = new JSONObject().put("min-moves", deal.minMoves).put("solved", deal.solved)
						.put("attempted", deal.attempted).put("solution", deal.solution).toString();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		byte[] out = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
