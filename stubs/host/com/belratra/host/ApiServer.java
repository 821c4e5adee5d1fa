// Stand-in for the app's API server (api.php), which can't be had here, on the JDK's com.sun.net.httpserver.
// It answers what BelraTraService sends: a POST whose form field "data" holds {method, id, ..., data}.
// get_events / get_cams read events.json / cams.json of the data folder at each request; update_c2dm and
// update_configuration keep what each device sent. Any other path serves a file of the data folder (the pictures).
package com.belratra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

	private final HttpServer server;
	private final File dataFolder;
	// every request that reached the API, in order
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	// per device id: the registration id and the configuration it sent
	public final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	public final Map<String, JSONObject> configurations = new ConcurrentHashMap<String, JSONObject>();

	public ApiServer(int port, File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.php", this::api);
		server.createContext("/", this::file);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String data = null;
			for (String field : form.split("&"))
				if (field.startsWith("data="))
					data = URLDecoder.decode(field.substring(5), StandardCharsets.ISO_8859_1);
			JSONObject request = new JSONObject(data);
			requests.add(request);
			answer = answer(request.getString("method"), request.getString("id"), request.optJSONObject("data"));
		} catch (JSONException | RuntimeException e) {
			answer = null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		send(exchange, "application/json", ascii(answer.toString()).getBytes(StandardCharsets.ISO_8859_1));
	}

	private JSONObject answer(String method, String deviceId, JSONObject data) throws JSONException, IOException {
		switch (method) {
		case "get_events":
			return items("events.json", data.getInt("last_id"));
		case "get_cams":
			return items("cams.json", data.getInt("last_id"));
		case "update_c2dm":
			String registrationId = data.getString("registration_id");
			if (registrationId.isEmpty())
				registrations.remove(deviceId);
			else
				registrations.put(deviceId, registrationId);
			return new JSONObject().put("registration_id", registrationId);
		case "update_configuration":
			configurations.put(deviceId, data);
			return data;
		default:
			return null;
		}
	}

	// new_items: the items past lastId; all_items: the ids of every current item. A picture URL that starts
	// with "/" names a file of the data folder, served by this server.
	private JSONObject items(String fileName, int lastId) throws JSONException, IOException {
		String base = url().replace("/api.php", "");
		JSONArray items = new JSONArray(new String(Files.readAllBytes(new File(dataFolder, fileName).toPath()), StandardCharsets.UTF_8));
		JSONArray newItems = new JSONArray();
		JSONArray allItems = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			allItems.put(item.getInt("id"));
			if (item.getInt("id") <= lastId)
				continue;
			JSONArray cams = item.optJSONArray("cams");
			for (int c = 0; cams != null && c < cams.length(); c++)
				if (cams.getJSONObject(c).getString("url").startsWith("/"))
					cams.getJSONObject(c).put("url", base + cams.getJSONObject(c).getString("url"));
			newItems.put(item);
		}
		return new JSONObject().put("new_items", newItems).put("all_items", allItems);
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(dataFolder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, file.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	// The app reads the answer as ISO-8859-1: any other character goes as a JSON unicode escape.
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray())
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}
}
