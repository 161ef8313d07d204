/*
 * Stand-in for the app's backend: the server behind utils.NorvilioApi (every call POST /api/<method>
 * with a JSON body), plus the buyer's side of an SBP payment (/sbp/pay/<qr id>: GET = scanned,
 * POST = paid). It loads cafes, staff, equipment and catalogue from backend-data.json and keeps
 * everything it is sent in memory, so later replies reflect the uploads. The app version it reports is the data
 * file's "ver" unless System property kassakafe.version names another; it serves the update package (a small
 * empty archive) at media/app/kassa.apk.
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
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves a JSON-over-HTTP backend on the loopback address. Each /api/ call is parsed, routed by
 * the rest of its path and answered with 200, or with the status a Refused carries, or with 400
 * for any other runtime error. All state is the parsed data object, changed in place: cafes gain
 * devices, receipts, orders, stock moves, messages and documents. Every call except getDemo,
 * getCafe, updateCafe and regCafe must carry an object whose daily token matches the cafe's token,
 * which regCafe creates. Stock, shift totals and missing receipts are recomputed from the stored
 * lists on every request.
 */
public class BackendServer {
    /**
     * Default data file; the constructor takes the path to load as an argument.
     */
    public static final Path DATA = Path.of("stubs/servers/ru/norvilio/norvilio/kassakafe/servers/backend-data.json");

    private final HttpServer server;
    /**
     * The whole parsed data file; uploads are written into its cafe objects and never back to
     * disk, so they last only while the server runs.
     */
    private final JsonObject data;
    /**
     * QR records keyed by the random UUID that ends the pay URL; api and buyerPays both touch it
     * and are both synchronized on this instance.
     */
    private final Map<String, JsonObject> qrs = new HashMap<>();

    /** Thrown by a route to refuse the call with an HTTP status. */
    static class Refused extends RuntimeException {
        /**
         * HTTP status sent back, with the message as the reply's status field.
         */
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public BackendServer(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        // Port 0 binds a free port; url() reports the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // HttpServer matches contexts by path prefix, so every /api/<name> reaches api.
        server.createContext("/api/", this::api);
        server.createContext("/sbp/pay/", this::buyerPays);
        server.createContext("/media/app/kassa.apk", this::updatePackage);
        server.start();
    }

    /**
     * Reads the bound port, so the URL is right even when the server was created with port 0.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Synchronized because every route reads and writes the shared data and qrs.
     */
    private synchronized void api(HttpExchange exchange) throws IOException {
        // For "/api/getSett" this gives "getSett"; a deeper path such as "/api/a/b" gives "a/b",
        // which no route knows.
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (!exchange.getRequestMethod().equals("POST")) throw new Refused(405, "POST only");
            // Malformed JSON throws a JsonSyntaxException, a RuntimeException, and so becomes a
            // 400.
            JsonElement in = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, route(method, in));
        } catch (Refused refused) {
            send(exchange, refused.status, answer(refused.getMessage()));
        } catch (RuntimeException bad) {
            send(exchange, 400, answer(String.valueOf(bad)));
        }
    }

    /**
     * The first three calls need no token; every later one first passes checked, which refuses
     * with 401.
     */
    private JsonElement route(String method, JsonElement in) {
        switch (method) {
            // An empty id makes cafe() pick the demo cafe.
            case "getDemo": return catalogue(cafe(""));
            // The body is a bare JSON string holding the cafe id, such as "12".
            case "getCafe": case "updateCafe": return catalogue(cafe(in.getAsString()));
            case "regCafe": return register(in.getAsJsonObject());
        }
        JsonObject body = in.getAsJsonObject();
        // These three send the token fields at the top level of the body; the others nest them
        // under "code".
        boolean bareCode = method.equals("getSett") || method.equals("checkUpdate") || method.equals("getDocSeller");
        // A missing "code" member gives null here, which checked answers with 401.
        JsonObject code = bareCode ? body : body.getAsJsonObject("code");
        JsonObject cafe = checked(code);
        // The device is keyed by the code's "body" string and is created on first sight.
        JsonObject device = device(cafe, str(code, "body"));
        JsonObject cat = cafe.getAsJsonObject("catalogue");
        switch (method) {
            // Records the cafe version this device has now fetched, which checkUpdate compares
            // against.
            case "getSett": device.addProperty("seen", cafe.get("version").getAsInt()); return settings(cafe);
            // Example: cafe version 3 and device seen 2, or never seen, gives upd "True"; seen 3
            // gives "False".
            case "checkUpdate": return answer("OK", device.has("seen") && device.get("seen").getAsInt() == cafe.get("version").getAsInt() ? "False" : "True");
            case "getProd": store(cafe, device, body); return stock(cafe);
            // sendKassa and openSmena store the same way; only sendKassa also gets stock and
            // clients in the reply.
            case "sendKassa": return storeAndReply(cafe, device, body, true);
            case "openSmena": return storeAndReply(cafe, device, body, false);
            case "resendOrders": store(cafe, device, body); return answer("OK");
            case "checkKassa": return missingReceipts(cafe, device, body.get("num").getAsInt());
            // Replaces any kkm this device sent before.
            case "sendKkm": device.add("kkm", body.get("kkm")); return answer("OK");
            case "getDocSeller": {
                JsonObject doc = new JsonObject();
                doc.add("seller", cat.get("seller"));
                doc.add("sellerprice", cat.get("sellerprice"));
                // zakazes holds the price lines stored by sendZakaz.
                doc.add("zakazes", list(cafe, "zakazes"));
                return doc;
            }
            // find refuses with 404 when the seller sid is not in the catalogue.
            case "sendSeller": find(cat.getAsJsonArray("seller"), "sid", body.getAsJsonObject("seller").get("sid"));
                // Each price line adds its col to incoming stock; an unknown prodid stops with
                // 404, but lines booked before it stay booked.
                for (JsonElement price : body.getAsJsonArray("sellerPrices")) move(cafe, price, "prodid", "in");
                list(cafe, "docs").add(body);
                return answer("OK");
            case "sendZakaz": for (JsonElement price : body.getAsJsonArray("sellerPrices")) list(cafe, "zakazes").add(price);
                return answer("OK");
            // The moover must exist; each line is booked as outgoing under its pid.
            case "sendMoover": find(cat.getAsJsonArray("moover"), "mid", body.getAsJsonObject("moover").get("mid"));
                for (JsonElement item : body.getAsJsonArray("moovItems")) move(cafe, item, "pid", "out");
                return answer("OK");
            case "sendWriteOffs": for (JsonElement w : body.getAsJsonArray("writeOffs")) move(cafe, w, "idprod", "out");
                return answer("OK");
            case "sendInventars": {
                // a count replaces the stock: the difference is booked as an incoming move
                JsonArray held = stock(cafe);
                for (JsonElement count : body.getAsJsonArray("inventars")) {
                    JsonObject line = count.getAsJsonObject();
                    int close = 0;
                    // idprod is compared with JsonElement.equals against the numeric ids stock()
                    // writes, so an id sent as a string leaves close at 0.
                    for (JsonElement s : held) if (s.getAsJsonObject().get("idprod").equals(line.get("idprod"))) close = s.getAsJsonObject().get("closecol").getAsInt();
                    line.addProperty("delta", line.get("col").getAsInt() - close);
                    move(cafe, line, "idprod", "in", "delta");
                }
                return answer("OK");
            }
            case "getOrders": return creditOrders(cafe, body.getAsJsonArray("payPlans"), false);
            // Entering plans removes them from the catalogue, after which getOrders refuses them
            // with 404.
            case "entryPayPlans": return creditOrders(cafe, body.getAsJsonArray("payPlans"), true);
            case "sendAddBarcode": {
                JsonObject barcode = body.getAsJsonObject("barcode");
                // The option named by the barcode must exist; any entry with the same code is
                // removed first, so one code maps to one option.
                find(cat.getAsJsonArray("prices"), "optid", barcode.get("opt"));
                removeCode(cat, str(barcode, "code"));
                cat.getAsJsonArray("codes").add(barcode);
                return answer("OK");
            }
            case "sendDelBarcode":
                if (!removeCode(cat, str(body.getAsJsonObject("barcode"), "code"))) throw new Refused(404, "unknown barcode");
                return answer("OK");
            // The query is logged in reports; KNOWN means the code is already in the catalogue.
            case "sendFindBarcode": list(cafe, "reports").add(body);
                return answer(hasCode(cat, str(body, "barcode")) ? "KNOWN" : "OK");
            case "sendQueryProduct": return newProduct(cat, body);
            // The product id is compared with JsonElement.equals, so its JSON type must match the
            // catalogue's.
            case "sendPosition": item(cat, body.get("prodid")).add("pos", body.get("pos"));
                return answer("OK");
            // The price row is found by comparing as strings; the new price is the body's cena.
            case "sendPrice": find(cat.getAsJsonArray("prices"), "optid", body.get("priceid")).add("price", body.get("cena"));
                return answer("OK");
            case "creationSbpQr": case "statusSbpQr": case "revocationSbpQr": case "cancelSbpQr":
                // The reply is a bare JSON string: the pay URL on creation, otherwise the QR
                // state.
                return new JsonPrimitive(sbp(method, cafe, body));
        }
        // Reached only after the token check, so an unknown call with a valid code still creates
        // its device entry.
        throw new Refused(404, "no such call: " + method);
    }

    // ---------------------------------------------------------------- cafes, tokens, registration

    private JsonObject cafe(String idcafe) {
        for (JsonElement c : data.getAsJsonArray("cafes")) {
            JsonObject cafe = c.getAsJsonObject();
            // a till in demo mode has no cafe id of its own and talks as the demo cafe
            if (str(cafe, "idcafe").equals(idcafe) || idcafe.isEmpty() && cafe.has("demo")) {
                // Versions start at 1 the first time a cafe is looked up; store raises them.
                if (!cafe.has("version")) cafe.addProperty("version", 1);
                return cafe;
            }
        }
        throw new Refused(404, "unknown cafe " + idcafe);
    }

    /** The cafe named by a CodeSend whose token is md5(yyyyMMdd + issued token) for a day around today. */
    private JsonObject checked(JsonObject code) {
        if (code == null) throw new Refused(401, "no code");
        JsonObject cafe = cafe(str(code, "idcafe"));
        // A cafe that has never had a till registered has no token and refuses every call.
        String secret = str(cafe, "token");
        // Today's, yesterday's and tomorrow's digests are all accepted, so a till whose date
        // differs from the server's by one day still passes.
        if (secret.isEmpty() || !daily(secret).equals(str(code, "token")) && !daily(secret, -1).equals(str(code, "token"))
                && !daily(secret, 1).equals(str(code, "token"))) throw new Refused(401, "bad token");
        return cafe;
    }

    private JsonObject register(JsonObject ask) {
        JsonObject cafe = cafe(str(ask, "idcafe"));
        // the till sends md5(yyyyMMdd + md5 of the password, hex without leading zeros)
        String password = new BigInteger(1, md5(str(cafe, "password"))).toString(16);
        String token = str(ask, "token");
        // The phone must match exactly as well as the token.
        if (!str(cafe, "phone").equals(str(ask, "phone"))
                || !daily(password).equals(token) && !daily(password, -1).equals(token) && !daily(password, 1).equals(token))
            throw new Refused(403, "registration refused");
        // The token is made once per cafe and then handed to every device that registers later.
        if (str(cafe, "token").isEmpty()) cafe.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        // Registering also names the device, creating it if new.
        device(cafe, str(ask, "body")).addProperty("name", str(ask, "name"));
        JsonObject reply = new JsonObject();
        reply.add("token", cafe.get("token"));
        return reply;
    }

    /**
     * The optional shift moves the day, so daily(s, -1) is yesterday's digest; the day is taken in
     * the server's default time zone.
     */
    private static String daily(String secret, int... shift) {
        LocalDate day = LocalDate.now().plusDays(shift.length > 0 ? shift[0] : 0);
        // BASIC_ISO_DATE writes the day as eight digits with no separators; %032x pads to 32
        // lowercase hex digits, and the comparison is exact, so case matters.
        return String.format("%032x", new BigInteger(1, md5(day.format(DateTimeFormatter.BASIC_ISO_DATE) + secret)));
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Wraps the checked NoSuchAlgorithmException.
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject device(JsonObject cafe, String body) {
        // Re-adding the same object below is harmless; it only attaches a new map the first time.
        JsonObject devices = cafe.has("devices") ? cafe.getAsJsonObject("devices") : new JsonObject();
        cafe.add("devices", devices);
        if (!devices.has(body)) devices.add(body, new JsonObject());
        return devices.getAsJsonObject(body);
    }

    // ---------------------------------------------------------------- settings and catalogue

    private JsonObject catalogue(JsonObject cafe) {
        // Copied so the fields added below never enter the stored catalogue.
        JsonObject reply = cafe.getAsJsonObject("catalogue").deepCopy();
        // The cafe id must be numeric; parseInt otherwise fails and the call gets 400.
        reply.addProperty("id", Integer.parseInt(str(cafe, "idcafe")));
        reply.add("name", cafe.getAsJsonObject("settings").get("namecafe"));
        reply.add("ipcook", cafe.get("ipcook"));
        reply.add("stat", cafe.get("stat"));
        reply.add("crpt", cafe.get("crpt"));
        // The System property, when set, takes precedence over the data file's ver.
        reply.addProperty("ver", System.getProperty("kassakafe.version", data.get("ver").getAsString()));
        return reply;
    }

    /** The cafe's settings with the numerators and totals of its current shift, from the receipts received. */
    private JsonObject settings(JsonObject cafe) {
        JsonObject reply = cafe.getAsJsonObject("settings").deepCopy();
        int smena = 0;
        // The current shift is the highest smena of any stored receipt from any device, or 0 with
        // none.
        for (JsonElement k : list(cafe, "kassas")) smena = Math.max(smena, k.getAsJsonObject().get("smena").getAsInt());
        // Slots 2·tip and 2·tip+1 hold count and sum for tip 0 to 6; the empty pair is tip 5,
        // shift open and close, which is not totalled; slots 14 to 17 take the card and discount
        // parts of tip 1.
        String[] keys = {"colvnes", "sumvnes", "colkas", "sumkas", "colrashod", "sumrashod", "colviplat", "sumviplat",
                "colback", "sumback", "", "", "colkred", "sumkred", "colbez", "sumbez", "colskid", "sumskid"};
        int[] totals = new int[keys.length];
        int numchek = 0;
        // Defaults for a shift with no open or close receipt; the last such receipt in list order
        // wins.
        reply.addProperty("odate", "");
        reply.addProperty("cdate", "1900-01-01 00:00:00");
        for (JsonElement k : list(cafe, "kassas")) {
            JsonObject kassa = k.getAsJsonObject();
            if (kassa.get("smena").getAsInt() != smena) continue;
            int tip = kassa.get("tip").getAsInt();
            int cash = kassa.get("sumNal").getAsInt(), card = kassa.get("sumBeznal").getAsInt();
            numchek = Math.max(numchek, kassa.get("num").getAsInt());
            if (tip == 5) reply.addProperty(str(kassa, "comment").contains("закрыта") ? "cdate" : "odate", str(kassa, "date"));
            if (tip < 0 || tip > 6 || tip == 5) continue;
            // Example: tip 1 with cash 100, card 50 and discount 10 adds one receipt and 100 to
            // kas, one and 50 to bez, and one and 10 to skid; with cash 0 only the card and
            // discount counts move.
            if (tip != 1 || cash > 0) {
                totals[2 * tip]++;
                // Tip 6 sums sumKredit, tip 4 sums cash plus card, every other tip its cash.
                totals[2 * tip + 1] += tip == 6 ? kassa.get("sumKredit").getAsInt() : tip == 4 ? cash + card : cash;
            }
            if (tip == 1 && card > 0) { totals[14]++; totals[15] += card; }
            if (tip == 1 && kassa.get("sumSkidka").getAsInt() > 0) { totals[16]++; totals[17] += kassa.get("sumSkidka").getAsInt(); }
        }
        for (int i = 0; i < keys.length; i++) if (!keys[i].isEmpty()) reply.addProperty(keys[i], totals[i]);
        // Cash on hand: deposits plus cash sales minus expenses, payouts and returns. Example:
        // 1000 + 500 − 200 − 0 − 50 = 1250.
        reply.addProperty("csumm", totals[1] + totals[3] - totals[5] - totals[7] - totals[9]);
        int orders = 0, inet = 0, lastOrder = 0;
        for (Map.Entry<String, JsonElement> o : map(cafe, "orders").entrySet()) {
            if (o.getValue().getAsJsonObject().get("smena").getAsInt() != smena) continue;
            orders++;
            if (o.getValue().getAsJsonObject().get("inet").getAsInt() > 0) inet++;
            // Keys ending in a dash and digits give the order number, such as "A-17" → 17; the
            // regex is greedy, so "3-12-7" → 7; other keys are skipped.
            if (o.getKey().matches(".*-\\d+")) lastOrder = Math.max(lastOrder, Integer.parseInt(o.getKey().replaceAll(".*-", "")));
        }
        reply.addProperty("colord", orders);
        reply.addProperty("colinet", inet);
        reply.addProperty("smena", smena);
        reply.addProperty("order", lastOrder);
        reply.addProperty("numchek", numchek);
        // numvnes and numrash reuse the counts of tips 0 and 2.
        reply.addProperty("numvnes", totals[0]);
        reply.addProperty("numrash", totals[4]);
        // Set by the last upload whose smenas named an idKassir.
        reply.addProperty("kassir", cafe.has("kassir") ? cafe.get("kassir").getAsInt() : 0);
        return reply;
    }

    // ---------------------------------------------------------------- orders, receipts, stock

    /** Keeps an upload (SendOrders): receipts by device, shift and number; orders by id with their lines. */
    private void store(JsonObject cafe, JsonObject device, JsonObject upload) {
        // Found by object identity in the cafe's devices.
        String body = deviceId(cafe, device);
        for (JsonElement k : array(upload, "kassas")) {
            JsonObject kassa = k.getAsJsonObject();
            // Stamped before the comparison below, so stored receipts carry the device too.
            kassa.addProperty("device", body);
            JsonArray kassas = list(cafe, "kassas");
            // Resending a receipt with the same device, shift and number replaces it; the loop
            // runs backwards so removals skip nothing, and equals is type-sensitive, so 3 and "3"
            // differ.
            for (int i = kassas.size() - 1; i >= 0; i--) {
                JsonObject held = kassas.get(i).getAsJsonObject();
                if (str(held, "device").equals(body) && held.get("smena").equals(kassa.get("smena")) && held.get("num").equals(kassa.get("num"))) kassas.remove(i);
            }
            kassas.add(kassa);
        }
        JsonObject orders = map(cafe, "orders");
        for (JsonElement o : array(upload, "orders")) {
            JsonObject order = o.getAsJsonObject();
            // Re-uploading an order clears its lines; only lines in the same or a later upload are
            // kept.
            order.add("products", new JsonArray());
            orders.add(str(order, "order"), order);
        }
        for (JsonElement line : array(upload, "products")) {
            // A line attaches to the order with its id whether stored now or earlier; a line for
            // an unknown order is dropped.
            JsonObject order = orders.getAsJsonObject(str(line.getAsJsonObject(), "order"));
            if (order != null) order.getAsJsonArray("products").add(line);
        }
        for (JsonElement c : array(upload, "chut")) {
            // Stamped with the sender so storeAndReply can leave a device's own messages out.
            c.getAsJsonObject().addProperty("device", body);
            list(cafe, "chut").add(c);
        }
        // Clients live in the settings, so getSett returns them; settings must already hold a
        // klients array.
        JsonArray klients = cafe.getAsJsonObject("settings").getAsJsonArray("klients");
        for (JsonElement k : array(upload, "klients")) {
            // a client made on the till comes with kid -1: it gets the next kid, which the sendKassa reply hands back
            if (k.getAsJsonObject().get("kid").getAsInt() < 1) {
                int kid = 0;
                // Example: the highest kid held is 7, so the new client gets 8.
                for (JsonElement held : klients) kid = Math.max(kid, held.getAsJsonObject().get("kid").getAsInt());
                k.getAsJsonObject().addProperty("kid", kid + 1);
            }
            for (int i = klients.size() - 1; i >= 0; i--) if (klients.get(i).getAsJsonObject().get("kid").equals(k.getAsJsonObject().get("kid"))) klients.remove(i);
            klients.add(k);
            // Raised once per client, so two clients add 2 and checkUpdate then reports an update
            // to every device.
            cafe.addProperty("version", cafe.get("version").getAsInt() + 1);
        }
        // These are appended with no check for repeats.
        for (String other : new String[]{"tabels", "marks"}) for (JsonElement e : array(upload, other)) list(cafe, other).add(e);
        if (upload.has("smenas") && upload.getAsJsonObject("smenas").has("idKassir")) cafe.add("kassir", upload.getAsJsonObject("smenas").get("idKassir"));
    }

    private JsonObject storeAndReply(JsonObject cafe, JsonObject device, JsonObject upload, boolean kassa) {
        // The previous cut-off is read before store replaces it; a first call uses "0".
        String since = device.has("timestamp") ? str(device, "timestamp") : "0";
        store(cafe, device, upload);
        // the new cut-off is the latest record time received, or the till's own time
        String timestamp = "";
        for (String[] key : new String[][]{{"kassas", "date"}, {"orders", "dend"}, {"chut", "date"}})
            for (JsonElement e : array(upload, key[0])) if (str(e.getAsJsonObject(), key[1]).compareTo(timestamp) > 0) timestamp = str(e.getAsJsonObject(), key[1]);
        // With no dated records, the till's own time from the code is used.
        if (timestamp.isEmpty()) timestamp = str(upload.getAsJsonObject("code"), "date");
        device.addProperty("timestamp", timestamp);
        JsonArray chut = new JsonArray();
        for (JsonElement c : list(cafe, "chut"))
            if (!str(c.getAsJsonObject(), "device").equals(deviceId(cafe, device)) && str(c.getAsJsonObject(), "date").compareTo(since) > 0) chut.add(c);
        JsonObject reply = new JsonObject();
        reply.addProperty("timestamp", timestamp);
        reply.add("chut", chut);
        // Always empty.
        reply.add("inet", new JsonArray());
        if (kassa) {
            reply.add("prodsklad", stock(cafe));
            // These are the upload's own client objects, which store gave new kids, so the till
            // learns them here.
            reply.add("klients", array(upload, "klients"));
        }
        return reply;
    }

    /** Receipt numbers below num that this till has not sent for the cafe's current shift. */
    private JsonArray missingReceipts(JsonObject cafe, JsonObject device, int num) {
        // The current shift is the highest over all devices, so a till still on an older shift
        // sees every number as missing.
        int smena = 0;
        for (JsonElement k : list(cafe, "kassas")) smena = Math.max(smena, k.getAsJsonObject().get("smena").getAsInt());
        JsonArray missing = new JsonArray();
        // Checks 0 to num−1; num 0 or below gives an empty list. Example: num 4 with receipts 0, 1
        // and 3 held → [2].
        for (int n = 0; n < num; n++) {
            boolean held = false;
            for (JsonElement k : list(cafe, "kassas")) {
                JsonObject kassa = k.getAsJsonObject();
                held |= str(kassa, "device").equals(deviceId(cafe, device)) && kassa.get("smena").getAsInt() == smena && kassa.get("num").getAsInt() == n;
            }
            if (!held) missing.add(n);
        }
        return missing;
    }

    /** Stock per product: the data file's opening count, documents received in and out, and the lines sold. */
    private JsonArray stock(JsonObject cafe) {
        JsonObject moves = map(cafe, "moves");
        JsonArray reply = new JsonArray();
        // Only products in the data file's stock are listed, and their ids must be numeric.
        for (Map.Entry<String, JsonElement> s : cafe.getAsJsonObject("stock").entrySet()) {
            JsonObject move = moves.has(s.getKey()) ? moves.getAsJsonObject(s.getKey()) : new JsonObject();
            int in = move.has("in") ? move.get("in").getAsInt() : 0;
            int out = move.has("out") ? move.get("out").getAsInt() : 0;
            // Lines of every stored order count as sold, whatever its shift.
            for (Map.Entry<String, JsonElement> o : map(cafe, "orders").entrySet())
                for (JsonElement line : o.getValue().getAsJsonObject().getAsJsonArray("products"))
                    if (str(line.getAsJsonObject(), "pid").equals(s.getKey())) out += line.getAsJsonObject().get("amount").getAsInt();
            JsonObject load = new JsonObject();
            load.addProperty("idprod", Integer.parseInt(s.getKey()));
            load.add("opencol", s.getValue());
            load.addProperty("incol", in);
            load.addProperty("outcol", out);
            // Example: open 10, in 5, out 3 → close 12.
            load.addProperty("closecol", s.getValue().getAsInt() + in - out);
            reply.add(load);
        }
        return reply;
    }

    private void move(JsonObject cafe, JsonElement line, String idKey, String direction, String... colKey) {
        String id = str(line.getAsJsonObject(), idKey);
        if (!cafe.getAsJsonObject("stock").has(id)) throw new Refused(404, "unknown product " + id);
        JsonObject moves = map(cafe, "moves");
        if (!moves.has(id)) moves.add(id, new JsonObject());
        JsonObject move = moves.getAsJsonObject(id);
        // The amount field is col unless another is named; it may be negative, as inventory deltas
        // are.
        int col = line.getAsJsonObject().get(colKey.length > 0 ? colKey[0] : "col").getAsInt();
        // Adds to the running total, so each document's amount accumulates.
        move.addProperty(direction, (move.has(direction) ? move.get(direction).getAsInt() : 0) + col);
    }

    /** Orders of the buyers on the pay plans (getOrders); entering the plans removes them (entryPayPlans). */
    private JsonElement creditOrders(JsonObject cafe, JsonArray plans, boolean enter) {
        JsonArray held = cafe.getAsJsonObject("catalogue").getAsJsonArray("payplan");
        JsonArray orders = new JsonArray();
        for (JsonElement p : plans) {
            // An unknown plan id refuses with 404; rows before it are already entered.
            JsonObject plan = find(held, "id", p.getAsJsonObject().get("id"));
            if (enter) held.remove(plan);
            else for (Map.Entry<String, JsonElement> o : map(cafe, "orders").entrySet())
                if (o.getValue().getAsJsonObject().get("klient").equals(plan.get("idpers"))) orders.add(o.getValue());
        }
        return enter ? answer("OK") : orders;
    }

    // ---------------------------------------------------------------- catalogue edits

    private static JsonObject item(JsonObject cat, JsonElement id) {
        for (JsonElement group : cat.getAsJsonArray("cafemenu"))
            for (JsonElement item : group.getAsJsonObject().getAsJsonArray("products"))
                if (item.getAsJsonObject().get("id").equals(id)) return item.getAsJsonObject();
        throw new Refused(404, "unknown product " + id);
    }

    private static boolean hasCode(JsonObject cat, String code) {
        for (JsonElement c : cat.getAsJsonArray("codes")) if (str(c.getAsJsonObject(), "code").equals(code)) return true;
        return false;
    }

    private static boolean removeCode(JsonObject cat, String code) {
        JsonArray codes = cat.getAsJsonArray("codes");
        // Only the first entry with that code is removed; JsonArray.remove(int) returns the
        // element, so a match gives true.
        for (int i = 0; i < codes.size(); i++) if (str(codes.get(i).getAsJsonObject(), "code").equals(code)) return codes.remove(i) != null;
        return false;
    }

    /** Creates a product with one option for an unknown barcode in the given group. */
    private static JsonObject newProduct(JsonObject cat, JsonObject query) {
        String barcode = str(query, "barcode");
        JsonObject group = null;
        // The last group with that category wins; the match is type-sensitive.
        for (JsonElement g : cat.getAsJsonArray("cafemenu")) if (g.getAsJsonObject().get("category_id").equals(query.get("category"))) group = g.getAsJsonObject();
        if (group == null || barcode.isEmpty() || hasCode(cat, barcode))
            return answerMessage(group == null ? "нет такой группы" : barcode.isEmpty() ? "нет штрихкода" : "штрихкод уже есть");
        // New ids are the highest in use plus one: a highest product id of 41 gives 42.
        int id = 0, optid = 0;
        for (JsonElement g : cat.getAsJsonArray("cafemenu"))
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("products")) id = Math.max(id, i.getAsJsonObject().get("id").getAsInt());
        for (JsonElement o : cat.getAsJsonArray("prices")) optid = Math.max(optid, o.getAsJsonObject().get("optid").getAsInt());
        JsonObject item = JsonParser.parseString("{\"photo\":\"\",\"pos\":0,\"sale\":\"\",\"time\":0,\"sklad\":\"z\",\"unit\":\"шт\",\"nds\":0,"
                + "\"prasch\":0,\"srasch\":0,\"make\":\"False\",\"akcis\":\"\",\"sum\":\"\"}").getAsJsonObject();
        item.addProperty("id", id + 1);
        item.addProperty("name", "Товар " + barcode);
        JsonObject option = new JsonObject();
        option.addProperty("optid", optid + 1);
        option.addProperty("pid", id + 1);
        option.addProperty("price", 0);
        option.addProperty("opt", "шт");
        option.addProperty("port", 1);
        option.addProperty("activ", 1);
        JsonObject code = new JsonObject();
        code.addProperty("opt", optid + 1);
        code.addProperty("code", barcode);
        group.getAsJsonArray("products").add(item);
        cat.getAsJsonArray("prices").add(option);
        cat.getAsJsonArray("codes").add(code);
        JsonObject reply = answerMessage("OK");
        reply.add("category", group.get("category_id"));
        reply.addProperty("nalog", Integer.parseInt(str(group, "nalog")));
        reply.add("product", item);
        reply.add("option", option);
        reply.add("code", code);
        return reply;
    }

    // ---------------------------------------------------------------- SBP QR payments

    /** One QR per order: CREATED, ON_PAYMENT once scanned, PAID on the status request after the buyer paid, then REFUNDED or REVOKED. */
    private String sbp(String method, JsonObject cafe, JsonObject query) {
        String order = str(query, "order_number");
        JsonObject qr = null;
        for (JsonObject q : qrs.values())
            if (str(q, "idcafe").equals(str(cafe, "idcafe")) && (str(q, "order").equals(order) || method.equals("cancelSbpQr") && str(q, "order").substring(1).equals(order))) qr = q;
        if (method.equals("creationSbpQr")) {
            // A new QR is allowed only when none exists or the last was revoked.
            if (qr != null && !str(qr, "state").equals("REVOKED")) throw new Refused(409, "QR exists: " + str(qr, "state"));
            String id = UUID.randomUUID().toString();
            qr = new JsonObject();
            qr.addProperty("order", order);
            qr.add("summa", query.get("order_summa"));
            qr.addProperty("state", "CREATED");
            qr.add("idcafe", cafe.get("idcafe"));
            qrs.put(id, qr);
            return url() + "sbp/pay/" + id;
        }
        if (qr == null) throw new Refused(404, "no QR for order " + order);
        String state = str(qr, "state");
        // A status request is where a paid QR becomes PAID; before that it returns CREATED or
        // ON_PAYMENT, so a refund before that request gets 409.
        if (method.equals("statusSbpQr") && qr.has("paid") && !state.equals("REFUNDED")) state = "PAID";
        else if (method.equals("revocationSbpQr")) {
            // Revoking is refused as soon as the buyer has paid, even before a status request.
            if (state.equals("PAID") || qr.has("paid")) throw new Refused(409, "paid QR can only be refunded");
            state = "REVOKED";
        } else if (method.equals("cancelSbpQr")) {
            // A refund needs PAID and an amount not above the QR's sum; a partial refund still
            // sets REFUNDED.
            if (!state.equals("PAID") || query.get("order_summa").getAsInt() > qr.get("summa").getAsInt()) throw new Refused(409, "nothing to refund");
            state = "REFUNDED";
        }
        qr.addProperty("state", state);
        return state;
    }

    private synchronized void buyerPays(HttpExchange exchange) throws IOException {
        JsonObject qr = qrs.get(exchange.getRequestURI().getPath().substring("/sbp/pay/".length()));
        // Only QRs still CREATED or ON_PAYMENT can be scanned or paid.
        if (qr == null || !str(qr, "state").equals("CREATED") && !str(qr, "state").equals("ON_PAYMENT")) {
            send(exchange, 404, answer("no payable QR"));
            return;
        }
        // POST marks the QR paid without changing its state; any other method counts as a scan.
        if (exchange.getRequestMethod().equals("POST")) qr.addProperty("paid", true);
        else qr.addProperty("state", "ON_PAYMENT");
        send(exchange, 200, answer("OK"));
    }

    private void updatePackage(HttpExchange exchange) throws IOException {
        byte[] apk = new byte[22];   // an empty zip archive: its end record only
        apk[0] = 'P'; apk[1] = 'K'; apk[2] = 5; apk[3] = 6;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        // The length is known up front, so the exact Content-Length is sent.
        exchange.sendResponseHeaders(200, apk.length);
        exchange.getResponseBody().write(apk);
        exchange.close();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static String str(JsonObject o, String key) {
        // A missing key, JSON null or a null object gives ""; an object or array value throws,
        // which becomes 400.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing key gives a new array not attached to the object, so adding to it is lost;
        // list and map attach theirs.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray list(JsonObject cafe, String key) {
        if (!cafe.has(key)) cafe.add(key, new JsonArray());
        return cafe.getAsJsonArray(key);
    }

    private static JsonObject map(JsonObject cafe, String key) {
        if (!cafe.has(key)) cafe.add(key, new JsonObject());
        return cafe.getAsJsonObject(key);
    }

    private static String deviceId(JsonObject cafe, JsonObject device) {
        // Compared by identity, so only the very object held in devices matches; otherwise "".
        for (Map.Entry<String, JsonElement> d : cafe.getAsJsonObject("devices").entrySet()) if (d.getValue() == device) return d.getKey();
        return "";
    }

    private static JsonObject find(JsonArray rows, String key, JsonElement value) {
        // Compared as strings, so 5 and "5" match here, unlike the equals checks elsewhere; a row
        // without the key throws and gives 400.
        for (JsonElement row : rows) if (row.getAsJsonObject().get(key).getAsString().equals(value.getAsString())) return row.getAsJsonObject();
        throw new Refused(404, "unknown " + key + " " + value);
    }

    private static JsonObject answer(String status, String... upd) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        // upd is "" unless a second argument is given.
        answer.addProperty("upd", upd.length > 0 ? upd[0] : "");
        return answer;
    }

    private static JsonObject answerMessage(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange after the body is written.
        exchange.close();
    }
}
