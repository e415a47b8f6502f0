// Stand-in for the share API, which can't be had here: a small HTTP server on 127.0.0.1 (a free
// port) for the calls of ShareTracker and Garlador.sendEvent. It keeps shares by their share id,
// gives each a new id, hands them back, keeps uploads and events, and answers a Hawk header whose
// ts is off by more than a minute with 401 and WWW-Authenticate: Hawk ts="<now>".
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ApiServer implements HttpHandler {
    private static final Pattern TS = Pattern.compile("^Hawk .*ts=\"([0-9]+)\"");

    final Map<String, JsonObject> shares = new ConcurrentHashMap<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher ts = TS.matcher(auth == null ? "" : auth);
        long now = System.currentTimeMillis() / 1000;
        if (!ts.find() || Math.abs(Long.parseLong(ts.group(1)) - now) > 60) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Hawk ts=\"" + now + "\", error=\"Stale timestamp\"");
            reply(exchange, 401, "");
            return;
        }
        byte[] body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/shares")) {
            JsonObject share = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            share.addProperty("saved", true);
            shares.put(share.getAsJsonObject("referral_code").get("share_id").getAsString(), share);
            reply(exchange, 201, "{\"data\":{\"id\":\"" + shares.size() + "\"}}");
        } else if (method.equals("GET") && path.equals("/shares")) {
            JsonArray found = new JsonArray();
            String query = exchange.getRequestURI().getQuery();
            for (String id : (query == null ? "" : query).split("&")) {
                JsonObject share = shares.get(id.replaceFirst("^id=", ""));
                if (share != null) {
                    found.add(share);
                }
            }
            reply(exchange, 200, found.toString());
        } else if (method.equals("PUT") && path.matches("/shares/[^/]+/media")) {
            uploads.put(path.split("/")[2], body);
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && path.equals("/events")) {
            events.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            reply(exchange, 201, "{}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
