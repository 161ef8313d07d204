/*
 * Stand-in for the marking-code API that models/ApiCrpt.java calls: cdn/info (lists this server as
 * the one CDN host), cdn/health/check and codes/check, each refused without a known X-API-KEY. The
 * verdict on a code (its cis: the part before a GS) comes from the codes held in marking-data.json (sold, blocked, expiry date);
 * a code it does not hold is "not found", and one not shaped 01<GTIN>21<serial> is not valid. A code listed under
 * "emergency" gets the service's emergency reply, status 203.
 */
package ru.norvilio.norvilio.kassakafe.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class MarkingServer {
    public static final Path DATA = Path.of("stubs/servers/ru/norvilio/norvilio/kassakafe/servers/marking-data.json");
    private static final String API = "/api/v4/true-api/";

    private final HttpServer server;
    private final JsonObject data;

    public MarkingServer(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(API.length());
        JsonObject reply = new JsonObject();
        int status = 200;
        reply.addProperty("code", 0);
        reply.addProperty("description", "ok");
        String key = exchange.getRequestHeaders().getFirst("X-API-KEY");
        if (key == null || !data.getAsJsonArray("apiKeys").contains(JsonParser.parseString('"' + key + '"'))) {
            status = 401;
            reply.addProperty("code", 401);
            reply.addProperty("description", "unknown API key");
        } else if (call.equals("GET cdn/info")) {
            JsonObject host = new JsonObject();
            host.addProperty("host", url());
            JsonArray hosts = new JsonArray();
            hosts.add(host);
            reply.add("hosts", hosts);
        } else if (call.equals("GET cdn/health/check")) {
            reply.addProperty("avgTimeMs", 1);
        } else if (call.equals("POST codes/check")) {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray codes = new JsonArray();
            for (JsonElement cis : request.getAsJsonArray("codes")) {
                codes.add(check(cis.getAsString()));
                if (data.getAsJsonArray("emergency").contains(new JsonPrimitive(cis.getAsString().split("\u001d")[0]))) status = 203;
            }
            reply.addProperty("reqId", UUID.randomUUID().toString());
            reply.addProperty("reqTimestamp", System.currentTimeMillis());
            reply.add("codes", codes);
        } else {
            status = 404;
            reply.addProperty("code", 404);
            reply.addProperty("description", "no such call: " + call);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject check(String code) {
        String cis = code.split("\u001d")[0]; // the code as scanned: the crypto tail after a GS is not part of the cis
        JsonObject held = null;
        for (JsonElement c : data.getAsJsonArray("codes")) if (c.getAsJsonObject().get("cis").getAsString().equals(cis)) held = c.getAsJsonObject();
        // A code counts as valid here by its 01/21 shape alone, and its crypto tail after the GS
        // is never checked, while the marking service verifies that tail.
        boolean valid = cis.matches("01\\d{14}21.+");
        boolean found = held != null;
        boolean sold = found && held.has("sold") && held.get("sold").getAsBoolean();
        JsonObject info = new JsonObject();
        info.addProperty("cis", cis);
        info.addProperty("valid", valid);
        info.addProperty("found", found);
        // Here utilised and verified only copy found, and grayZone is always false, whereas the
        // marking service reports each of these for the code itself.
        info.addProperty("utilised", found);
        info.addProperty("verified", found);
        info.addProperty("sold", sold);
        info.addProperty("isBlocked", found && held.has("blocked") && held.get("blocked").getAsBoolean());
        info.addProperty("realizable", found && !sold);
        info.addProperty("grayZone", false);
        info.addProperty("errorCode", !valid ? 1 : found ? 0 : 2);
        if (valid) info.addProperty("gtin", cis.substring(2, 16));
        info.add("groupIds", found ? held.get("groupIds") : new JsonArray());
        if (found && held.has("expireDate")) info.add("expireDate", held.get("expireDate"));
        return info;
    }
}
