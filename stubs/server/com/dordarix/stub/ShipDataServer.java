/*
 * Stand-in for the ship-data REST server that VivServiceClient talks to, which can't be had here: a
 * small working replacement. Users, logins, shells, paid ships, favourites and user activities live
 * in memory; the ships with their owners and call logs, the help text and the first account come from
 * ship-data.json beside this folder. It serves HTTPS on 127.0.0.1:8001 and is started in-process by
 * the tests and by the start.
 */
package com.dordarix.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShipDataServer {
	public static final int PORT = 8001;
	public static final int PAGE_SIZE = 5;
	public static final int SEARCH_COST = 2;
	public static final int DETAILS_COST = 1;
	private static final String AUTH_COOKIE = ".ASPXAUTH";
	private static final char[] TLS_PASSWORD = "stubpass".toCharArray();

	/** One user's record and what the server keeps for it. */
	public static class Account {
		/** Id, Name, DisplayName, Level, PhoneNumber: what GET /api/user answers. */
		public final ObjectNode user;
		public String password;
		public String cloudPushId;
		public int shells;
		public final Set<String> paidShips = new HashSet<String>();
		/** Ship id to NotificationRegistered and UserLastCallTime. */
		public final Map<String, ObjectNode> favorites = new LinkedHashMap<String, ObjectNode>();
		/** The bodies of POST /api/useractivity, in the order they came. */
		public final List<JsonNode> activities = new ArrayList<JsonNode>();

		Account(ObjectNode user, String password, int shells) {
			this.user = user;
			this.password = password;
			this.shells = shells;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private HttpsServer server;

	public ShipDataServer() throws IOException {
		data = mapper.readTree(new File("stubs/server/ship-data.json"));
		for (JsonNode a : data.get("accounts")) {
			addAccount(a);
		}
	}

	/** Serves HTTPS with the key that the build makes in target/stub-tls.p12. */
	public void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
			keys.load(in, TLS_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, TLS_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public Account account(String name) {
		return accounts.get(name);
	}

	private Account addAccount(JsonNode a) {
		ObjectNode user = mapper.createObjectNode();
		user.put("Id", "u" + (accounts.size() + 1));
		for (String field : new String[] { "Name", "DisplayName", "Level", "PhoneNumber" }) {
			user.put(field, a.path(field).asText(field.equals("Level") ? "1" : ""));
		}
		Account account = new Account(user, a.path("Password").asText(), data.get("startShells").asInt());
		accounts.put(user.get("Name").asText(), account);
		return account;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().split("/");
			String resource = path.length > 2 ? path[2].toLowerCase() : "";
			String id = path.length > 3 ? path[3] : null;
			String method = ex.getRequestMethod();
			JsonNode body = mapper.readTree(ex.getRequestBody().readAllBytes());
			if (resource.equals("account") && method.equals("POST")) {
				login(ex, body);
			} else if (resource.equals("user") && method.equals("POST")) {
				register(ex, body);
			} else if (resource.equals("help") && method.equals("GET")) {
				send(ex, 200, data.get("help"));
			} else {
				Account account = sessions.get(cookie(ex));
				if (account == null) {
					send(ex, 401, "请先登录");
				} else {
					serve(ex, account, method, resource, id, body);
				}
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		}
	}

	private void login(HttpExchange ex, JsonNode body) throws IOException {
		Account account = accounts.get(body.path("Name").asText());
		if (account == null || !account.password.equals(body.path("Password").asText())) {
			send(ex, 200, "false");
			return;
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, account);
		ex.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + token + "; path=/");
		send(ex, 200, "true");
	}

	private void register(HttpExchange ex, JsonNode body) throws IOException {
		if (accounts.containsKey(body.path("Name").asText())) {
			send(ex, 409, "该手机号已注册");
			return;
		}
		addAccount(body);
		send(ex, 204, null);
	}

	private void serve(HttpExchange ex, Account account, String method, String resource, String id, JsonNode body)
			throws IOException {
		switch (method + " " + resource) {
			case "GET user":
				send(ex, 200, account.user);
				return;
			case "PUT user":
				if (body.has("Password")) {
					if (!account.password.equals(body.path("OldPassword").asText())) {
						send(ex, 403, "原密码错误");
						return;
					}
					account.password = body.get("Password").asText();
				}
				if (body.has("CloudPushId")) {
					account.cloudPushId = body.get("CloudPushId").asText();
				}
				send(ex, 204, null);
				return;
			case "GET shell":
				send(ex, 200, String.valueOf(account.shells));
				return;
			case "GET ship":
				if (id == null) {
					searchShips(ex, account, query(ex));
				} else {
					shipDetails(ex, account, id);
				}
				return;
			case "GET favoriteship":
				ArrayNode favorites = mapper.createArrayNode();
				for (Map.Entry<String, ObjectNode> f : account.favorites.entrySet()) {
					favorites.add(shipFor(account, findShip(f.getKey())).setAll(f.getValue()));
				}
				send(ex, 200, favorites);
				return;
			case "POST favoriteship":
				if (findShip(body.path("ShipId").asText()) == null) {
					send(ex, 404, "船舶不存在");
					return;
				}
				account.favorites.put(body.get("ShipId").asText(), mapper.createObjectNode());
				// fall through: a new favourite takes its flag and call time like an update
			case "PUT favoriteship":
				ObjectNode favorite = account.favorites.get(body.path("ShipId").asText());
				if (favorite == null) {
					send(ex, 404, "未收藏该船舶");
					return;
				}
				favorite.put("NotificationRegistered", body.path("NotificationRegistered").asBoolean());
				if (body.hasNonNull("LastCallTime")) {
					String time = body.get("LastCallTime").asText();
					favorite.put("UserLastCallTime", time.length() == 10 ? time + "T00:00:00" : time.replace(' ', 'T'));
				}
				send(ex, 204, null);
				return;
			case "DELETE favoriteship":
				account.favorites.remove(id);
				send(ex, 204, null);
				return;
			case "POST useractivity":
				account.activities.add(body);
				send(ex, 204, null);
				return;
			default:
				send(ex, 404, "Not found");
		}
	}

	private void searchShips(HttpExchange ex, Account account, Map<String, String> q) throws IOException {
		int page = Integer.parseInt(q.getOrDefault("page", "0"));
		if (page == 0 && !charge(ex, account, SEARCH_COST)) {
			return;
		}
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode ship : data.get("ships")) {
			if (matches(ship, q)) {
				found.add(ship);
			}
		}
		ArrayNode result = mapper.createArrayNode();
		for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
			result.add(shipFor(account, found.get(i)));
		}
		send(ex, 200, result);
	}

	/** The app sends the same text as name and ownerName: either one matching is enough. */
	private static boolean matches(JsonNode ship, Map<String, String> q) {
		String name = q.get("name");
		String owner = q.get("ownername");
		if (name != null || owner != null) {
			boolean found = name != null && ship.get("Name").asText().contains(name);
			for (JsonNode o : ship.get("ShipOwners")) {
				found |= owner != null && o.get("ShipOwnerName").asText().contains(owner);
			}
			if (!found) {
				return false;
			}
		}
		double capacity = ship.get("Capacity").asDouble();
		return ship.get("LoadType").asText().contains(q.getOrDefault("loadtype", ""))
				&& ship.get("HomePort").asText().contains(q.getOrDefault("port", ""))
				&& capacity >= Double.parseDouble(q.getOrDefault("capacitylowerboundary", "-1"))
				&& capacity <= Double.parseDouble(q.getOrDefault("capacityupperboundary", "1e9"));
	}

	private void shipDetails(HttpExchange ex, Account account, String id) throws IOException {
		JsonNode ship = findShip(id);
		if (ship == null) {
			send(ex, 404, "船舶不存在");
		} else if (account.paidShips.contains(id) || charge(ex, account, DETAILS_COST)) {
			account.paidShips.add(id);
			send(ex, 200, shipFor(account, ship));
		}
	}

	private boolean charge(HttpExchange ex, Account account, int cost) throws IOException {
		if (account.shells < cost) {
			send(ex, 402, "贝壳不足");
			return false;
		}
		account.shells -= cost;
		return true;
	}

	private JsonNode findShip(String id) {
		for (JsonNode ship : data.get("ships")) {
			if (ship.get("ShipId").asText().equals(id)) {
				return ship;
			}
		}
		return null;
	}

	private ObjectNode shipFor(Account account, JsonNode ship) {
		ObjectNode copy = ship.deepCopy();
		copy.put("IsPaid", account.paidShips.contains(ship.get("ShipId").asText()));
		return copy;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0].toLowerCase(), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv[0].equals(AUTH_COOKIE) && kv.length > 1) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private void send(HttpExchange ex, int code, Object body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		boolean json = body instanceof JsonNode;
		byte[] bytes = (json ? mapper.writeValueAsString(body) : body.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
