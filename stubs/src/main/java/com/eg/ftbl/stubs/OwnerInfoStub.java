/*
 * Stand-in for the owner-information service (a sign-in service that can't be had here). It is not
 * that service: it answers only the two POSTs that OwnerInfoMgmtAuthAdapterImpl makes, from the
 * users it is started with, and keeps nothing.
 *
 * Start: OwnerInfoStub <port> <phone:password:verifyCode:uuid[:courtUuid]> ...
 * - login (username, password, verifyCode): the user whose phone is the username, when the
 *   password or the verify code matches;
 * - find user auth (unionId, phone) with an Authorization header: the user with that phone.
 * Otherwise it answers an error code and no user.
 */
package com.eg.ftbl.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OwnerInfoStub {

	public static final String CONTEXT_PATH = "/egc-ownerinfomgmtcomponent";

	private final Map<String, String[]> usersByPhone = new HashMap<>();

	private final HttpServer server;

	public OwnerInfoStub(int port, String... users) throws IOException {
		for (String user : users) {
			String[] fields = user.split(":");
			usersByPhone.put(fields[0], fields);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT_PATH + "/api/account/loginByPasswordOrVerifycode", exchange -> {
			JSONObject body = read(exchange);
			String[] user = usersByPhone.get(body.getString("username"));
			boolean matches = user != null && (user[1].equals(body.getString("password"))
					|| !user[2].isEmpty() && user[2].equals(body.getString("verifyCode")));
			answer(exchange, matches ? user : null, "ownerinfo.login.failed");
		});
		server.createContext(CONTEXT_PATH + "/api/account/findUserAuth", exchange -> {
			JSONObject body = read(exchange);
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			String[] user = token == null ? null : usersByPhone.get(body.getString("phone"));
			answer(exchange, user, "ownerinfo.user.notfound");
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static JSONObject read(HttpExchange exchange) throws IOException {
		JSONObject body = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
		return body == null ? new JSONObject() : body;
	}

	private static void answer(HttpExchange exchange, String[] user, String errorCode) throws IOException {
		JSONObject response = new JSONObject();
		if (user == null) {
			response.put("code", errorCode);
		} else {
			JSONObject data = new JSONObject();
			data.put("uuid", user[3]);
			data.put("courtUuid", user.length > 4 ? user[4] : null);
			response.put("code", "00000");
			response.put("data", data);
		}
		byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		OwnerInfoStub stub = new OwnerInfoStub(Integer.parseInt(args[0]), users);
		System.out.println("owner-information stand-in on 127.0.0.1:" + stub.getPort() + CONTEXT_PATH);
	}
}
