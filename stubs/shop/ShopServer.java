/*
 * Stand-in for the shop server, which can't be had here. A small server on the JDK's
 * com.sun.net.httpserver, on a free loopback port, that answers LoadItemData's four MAPP calls
 * from the product list in stubs/products.tsv and the keywords in stubs/keywords.tsv, and serves
 * the item images (stubs/item.png, as application/octet-stream) and item pages that the products
 * point at.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor reads the tab-separated rows of both data files, skipping empty lines and lines
 * starting with #, then binds the server and builds url from the chosen port, so url is only
 * usable once construction has finished; call stop to shut it down. Each request is first appended
 * to requests, then dispatched by path, and any JSONException or RuntimeException is answered with
 * status 500 and the exception text. MType and MKey both page through product indexes with
 * sendPage, and only a first-page MKey search adds one click to its keyword. MKeyList returns
 * keywords sorted by click count, highest first.
 */
public class ShopServer {
	/** How many products of each category the home list shows. */
	private static final int HOME_COUNT = 3;

	/** Each product: category, title, seckill price, cost price; its id is its index. */
	private final List<String[]> products = new ArrayList<String[]>();
	/** Keyword to click count, in the data file's order. */
	private final Map<String, Integer> clicks = new LinkedHashMap<String, Integer>();
	/** Path and query of every request, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final byte[] image;
	public final String url;

	public ShopServer() throws IOException {
		for (String[] row : rows("stubs/products.tsv")) {
			products.add(row);
		}
		for (String[] row : rows("stubs/keywords.tsv")) {
			clicks.put(row[0], Integer.valueOf(row[1]));
		}
		image = Files.readAllBytes(Paths.get("stubs/item.png"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		try {
			if (path.equals("/MAPP/MHome")) {
				JSONObject home = new JSONObject();
				home.put("ItemNineList", items(category("1"), 1, HOME_COUNT));
				home.put("ItemOddsList", items(category("2"), 1, HOME_COUNT));
				home.put("ItemRemdList", items(category("3"), 1, HOME_COUNT));
				send(exchange, 200, "application/json; charset=UTF-8", home.toString());
			} else if (path.equals("/MAPP/MType")) {
				sendPage(exchange, category(params.get("T")), params);
			} else if (path.equals("/MAPP/MKey")) {
				String key = params.get("Key");
				List<Integer> found = new ArrayList<Integer>();
				for (int i = 0; i < products.size(); i++) {
					if (products.get(i)[1].contains(key)) {
						found.add(i);
					}
				}
				if (params.get("Page").equals("1")) {
					synchronized (clicks) {
						clicks.merge(key, 1, Integer::sum);
					}
				}
				sendPage(exchange, found, params);
			} else if (path.equals("/MAPP/MKeyList")) {
				List<Map.Entry<String, Integer>> keys;
				synchronized (clicks) {
					keys = new ArrayList<Map.Entry<String, Integer>>(clicks.entrySet());
				}
				keys.sort((a, b) -> b.getValue() - a.getValue());
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Integer> key : keys) {
					list.put(new JSONObject().put("KeyName", key.getKey()).put("ClickNum",
							String.valueOf(key.getValue())));
				}
				send(exchange, 200, "application/json; charset=UTF-8",
						new JSONObject().put("KeyList", list).toString());
			} else if (path.startsWith("/img/")) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, image.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(image);
				}
			} else if (path.startsWith("/item/")) {
				String[] product = products.get(Integer.parseInt(path.substring(6)));
				send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>" + product[1]
						+ "</h1><p>秒杀价：￥" + product[2] + "　原价：￥" + product[3] + "</p></body></html>");
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private List<Integer> category(String type) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i)[0].equals(type)) {
				ids.add(i);
			}
		}
		return ids;
	}

	/** Page (from 1) of Size products among ids, with RecordCount, all of ids. */
	private void sendPage(HttpExchange exchange, List<Integer> ids, Map<String, String> params)
			throws IOException, JSONException {
		JSONObject page = new JSONObject();
		page.put("RecordCount", ids.size());
		page.put("ProductItemList", items(ids, Integer.parseInt(params.get("Page")),
				Integer.parseInt(params.get("Size"))));
		send(exchange, 200, "application/json; charset=UTF-8", page.toString());
	}

	private JSONArray items(List<Integer> ids, int page, int size) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(ids.size(), page * size); i++) {
			int id = ids.get(i);
			String[] product = products.get(id);
			list.put(new JSONObject().put("ItemTitle", product[1]).put("SeckillPrice", product[2])
					.put("CostPrice", product[3]).put("ItemImgURL", url + "img/" + id + ".png")
					.put("MobileClickURL", url + "item/" + id));
		}
		return list;
	}

	private static void send(HttpExchange exchange, int status, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
