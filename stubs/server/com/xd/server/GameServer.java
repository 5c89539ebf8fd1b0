/*
 * Stand-in for the game service, for the tests: JSON over HTTP on 127.0.0.1, accounts in memory by
 * access token. Billing always answers unpaid.
 */
package com.xd.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    // Each account holds "guest" and every field posted for it; play_logs are appended.
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next())
                    : new JSONObject();
            JSONObject account = accounts.get(body.optString("access_token"));
            switch (path) {
                case "/v1/fcm/get_server_time":
                    answer.put("timestamp", System.currentTimeMillis() / 1000);
                    break;
                case "/v1/user/login":
                    String token = UUID.randomUUID().toString();
                    accounts.put(token, new JSONObject().put("guest", "GUEST".equals(body.getString("type"))));
                    answer.put("access_token", token);
                    break;
                case "/v1/pay":
                    answer.put("paid", false);
                    break;
                default:
                    if (null == account) {
                        status = 401;
                        answer.put("error", "unknown access_token");
                        break;
                    }
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if ("play_logs".equals(key)) {
                            JSONArray logs = body.getJSONArray(key);
                            for (int i = 0; i < logs.length(); i++) {
                                account.append(key, logs.get(i));
                            }
                        } else {
                            account.put(key, body.get(key));
                        }
                    }
                    if ("/v1/user/bind".equals(path)) {
                        account.put("guest", false);
                    }
                    answer.put("ok", true);
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
