package ru.norvilio.norvilio.kassakafe.views;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.CodeSend;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;
import ru.norvilio.norvilio.kassakafe.servers.StandIns;

/** For tests: cafe 7's till registered with the backend stand-in, its catalogue loaded, shift 1 open, the cashier logged in. */
final class Till {
    static MainActivity open(Context ctx) throws Exception {
        return open(ctx, "");
    }

    /** The same with more of the settings the backend gives (JSON keys of Cafe, each after a comma). */
    static MainActivity open(Context ctx, String settings) throws Exception {
        Cafe cafe = new Gson().fromJson("{\"idcafe\":\"7\",\"name\":\"1\",\"namecafe\":\"Кафе\",\"ctype\":\"0\",\"token\":\"-\",\"sklad\":3,"
                + "\"body\":\"till-e\",\"stat\":true" + settings + "}", Cafe.class);
        cafe.saveToBase(ctx);
        Smena smena = new Smena();
        smena.setNumSmena(1); smena.setOpenDate("2026-01-05 09:00:00"); smena.setCloseDate("0");
        smena.saveToBase(ctx);
        Numerator numerator = new Numerator().getFromBase(ctx);
        numerator.setSmena(1); numerator.setPersonal(5); numerator.setKassirId(5);
        numerator.saveToBase(ctx);
        MainActivity activity = AppRun.start();
        // registration as the backend takes it (md5 of the day and of the password), then the catalogue
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        JsonObject ask = new JsonObject();
        ask.addProperty("idcafe", "7"); ask.addProperty("phone", "+79990000007"); ask.addProperty("body", "till-e");
        ask.addProperty("token", md5(day + new BigInteger(1, MessageDigest.getInstance("MD5").digest("sever-7".getBytes())).toString(16)));
        activity.cafe.setToken(post("regCafe", ask).getAsJsonObject().get("token").getAsString());
        activity.cafe.saveToBase(ctx);
        new Gson().fromJson(post("getCafe", JsonParser.parseString("\"7\"")), DataResive.class).saveToBase(ctx);
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.5);
        return activity;
    }

    /** The seeded receipt printer, listening here: what it is sent comes into the buffer as its text. */
    static StringBuffer printer(Context ctx) throws IOException {
        ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Equipment receiptPrinter = Equipment.Companion.getFromBaseListByInterf(0, ctx).get(0);
        receiptPrinter.setPort(String.valueOf(printer.getLocalPort()));
        receiptPrinter.saveToBase(ctx);
        StringBuffer paper = new StringBuffer();
        Thread listener = new Thread(() -> {
            try {
                while (true) try (Socket job = printer.accept()) {
                    paper.append(new String(job.getInputStream().readAllBytes(), Charset.forName("cp866")));
                }
            } catch (IOException closed) {
            }
        });
        listener.setDaemon(true);
        listener.start();
        return paper;
    }

    /** The stock the backend holds for a product (its getProd reply). */
    static int stock(Context ctx, int idprod) throws Exception {
        JsonObject ask = new JsonObject();
        ask.add("code", new Gson().toJsonTree(CodeSend.Companion.getTokenCafe(ctx)));
        for (JsonElement s : post("getProd", ask).getAsJsonArray())
            if (s.getAsJsonObject().get("idprod").getAsInt() == idprod) return s.getAsJsonObject().get("closecol").getAsInt();
        throw new AssertionError("no stock of " + idprod);
    }

    /** What the on-screen keyboard hands over when a person types text and confirms. */
    static void type(MainActivity activity, String text) {
        activity.inputText = text;
        activity.onFragmentInteraction("keyboard edited");
        AppRun.settle(0.1);
    }

    /** Waits until the backend's stock of a product is no longer what it was. */
    static void awaitStock(Context ctx, int idprod, int before) {
        await(() -> {
            try { return stock(ctx, idprod) != before; } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) AppRun.settle(0.1);
    }

    static JsonElement post(String method, JsonElement body) throws Exception {
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandIns.backend.url() + "api/" + method))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(reply.body());
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
