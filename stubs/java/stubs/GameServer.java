/*
 * Stand-in for the game's server, which is outside this machine. A small HTTP server on
 * localhost that answers the SDK's requests as {"result":{"code":0,...}}: the first-open report,
 * the sns login (a code or refresh-token exchange), the order status and the order cancel.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    public static final int PORT = 18723;

    private final HttpServer server;
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelledOrders = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> lastQueries = new ConcurrentHashMap<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public GameServer start() {
        server.start();
        System.out.println("game server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The query of the last request to that path, or null. */
    public Map<String, String> lastQuery(String path) {
        return lastQueries.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        lastQueries.put(path, query);
        System.out.println("game server stand-in: " + path + " " + query.keySet());
        String result;
        switch (path) {
            case "/v4/report/android/first_open":
                result = has(query, "adTraceAid") && has(query, "deviceId") ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"missing device\"}";
                break;
            case "/v4/login/sns":
                result = snsLogin(query.getOrDefault("code", ""));
                break;
            case "/v4/order/status":
                String orderId = query.getOrDefault("orderId", "");
                result = "{\"code\":0,\"orderId\":\"" + orderId + "\",\"status\":\""
                        + (cancelledOrders.contains(orderId) ? "cancelled" : "paid") + "\"}";
                break;
            case "/v4/order/cancel":
                cancelledOrders.add(query.getOrDefault("orderId", ""));
                result = "{\"code\":0,\"orderId\":\"" + query.getOrDefault("orderId", "") + "\"}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "wx.v2:CODE" logs in with a WeChat code; "wx.refresh:TOKEN" with a token this server issued. */
    private String snsLogin(String code) {
        String user;
        if (code.startsWith("wx.v2:") && code.length() > 6) {
            user = code.substring(6);
        } else if (code.startsWith("wx.refresh:") && refreshTokens.remove(code.substring(11))) {
            user = code.substring(11).replaceFirst("^rt-[0-9]+-", "");
        } else {
            return "{\"code\":2,\"msg\":\"invalid code\"}";
        }
        String token = "rt-" + System.nanoTime() + "-" + user;
        refreshTokens.add(token);
        return "{\"code\":0,\"refreshToken\":\"" + token + "\",\"snsName\":\"wx_" + user
                + "\",\"snsPic\":\"http:\\/\\/localhost\\/avatar\\/" + user + "\",\"sex\":" + (user.length() % 2 + 1) + "}";
    }

    private static boolean has(Map<String, String> query, String key) {
        return !query.getOrDefault(key, "").isEmpty();
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
