/*
 * Stand-in for the card payment server behind the vendored SDK's ibox.pro.sdk.external.APIClient:
 * POST /api/<Group>/<Method> with form fields (URL-encoded or multipart) and HTTP Basic auth,
 * replies {"Result": {"Error": {"Code", "Message"}, ...}}. It checks logins against the accounts in
 * payment-data.json and keeps in memory, per account, what it is sent: transactions (id, amount,
 * amount left, card mask, state), reversals, linked cards, gift card balances, schedules, images
 * and e-mail notifications; history and look-ups answer from that record.
 */
package ru.norvilio.norvilio.kassakafe.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServer {
    public static final Path DATA = Path.of("stubs/servers/ru/norvilio/norvilio/kassakafe/servers/payment-data.json");

    static final int BAD_LOGIN = 1, INVALID = 2, NOT_FOUND = 3, AMOUNT_ABOVE_LEFT = 4, NOT_ALLOWED = 5, DECLINED = 6;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern TRACK = Pattern.compile("(\\d{12,19})[=D](\\d{4})");

    private final HttpServer server;
    private final JsonArray accounts;
    /** Per account e-mail: transactions by ID, in the order recorded. */
    private final Map<String, Map<String, JsonObject>> transactions = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> linkedCards = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> schedules = new HashMap<>();
    /** Chip payments sent in two steps, waiting for their EMV confirmation. */
    private final List<String> awaitingConfirmation = new ArrayList<>();
    /** Gift card balances by PAN. */
    private final Map<String, BigDecimal> giftCards = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** E-mail notifications sent: transaction ID, address, attachment names. */
    private final List<JsonObject> emails = new ArrayList<>();
    private long counter;

    /** Refuses a call with an error code and message. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public PaymentServer(Path dataFile, int port) throws IOException {
        accounts = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject().getAsJsonArray("Accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base URL the SDK is pointed at (System property kassakafe.payment). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject result;
        int status = 200;
        try {
            JsonObject account = login(exchange.getRequestHeaders().getFirst("Authorization"));
            if (method.startsWith("Image/")) {
                byte[] image = images.get(method.substring("Image/".length()));
                exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
                if (image != null) exchange.getResponseBody().write(image);
                exchange.close();
                return;
            }
            result = route(method, account, form(exchange));
        } catch (Refused refused) {
            result = error(refused.code, refused.getMessage());
            status = refused.code == BAD_LOGIN ? 401 : 200;
        } catch (RuntimeException bad) {
            result = error(INVALID, String.valueOf(bad));
        }
        JsonObject reply = new JsonObject();
        reply.add("Result", result);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject login(String authorization) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":");
            for (JsonElement account : accounts)
                if (account.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(login[0])
                        && account.getAsJsonObject().get("Password").getAsString().equals(login[login.length - 1]))
                    return account.getAsJsonObject();
        }
        throw new Refused(BAD_LOGIN, "Wrong e-mail or password");
    }

    /** Form fields, URL-encoded or multipart, by name; file parts keep their bytes. */
    private static Map<String, byte[]> form(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
                if (head >= 0 && name.find())
                    fields.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private JsonObject route(String method, JsonObject account, Map<String, byte[]> in) {
        String email = account.get("Email").getAsString();
        Map<String, JsonObject> own = transactions.computeIfAbsent(email, key -> new LinkedHashMap<>());
        JsonObject result = error(0, "");
        switch (method) {
            case "Account/Auth":
                result.add("Account", account.get("Account").deepCopy());
                result.add("ProductsDesc", account.get("ProductsDesc").deepCopy());
                return result;
            case "Payment/Submit":
            case "Payment/SubmitOffline":
                return payment(account, own, in, result);
            case "Payment/EmvConfirm": {
                JsonObject transaction = find(own, text(in, "TransactionID"));
                awaitingConfirmation.remove(transaction.get("ID").getAsString());
                if (!"APPROVED".equals(text(in, "Result")))
                    close(transaction, 0);
                return result;
            }
            case "Payment/ReSubmitByRRN": {
                JsonObject transaction = one(own, "RRN", text(in, "RRN"));
                for (String field : new String[]{"ReceiptEmail", "ReceiptPhone", "ExtID"})
                    if (text(in, field) != null) transaction.addProperty(field, text(in, field));
                result.add("Transaction", transaction);
                return result;
            }
            case "Payment/Status":
            case "Payment/FiscalInfo":
                result.add("Transaction", find(own, text(in, "TransactionID")));
                return result;
            case "Payment/Fiscalize": {
                JsonObject transaction = find(own, text(in, "TransactionID"));
                if (!transaction.has("FiscalInfo")) {
                    JsonObject fiscal = new JsonObject();
                    fiscal.addProperty("FiscalStatus", 1);
                    transaction.add("FiscalInfo", fiscal);
                }
                result.add("Transaction", transaction);
                return result;
            }
            case "Payment/SubmitFiscal": {
                JsonObject transaction = find(own, text(in, "TransactionID"));
                JsonObject fiscal = new JsonObject();
                fiscal.addProperty("FiscalStatus", text(in, "FiscalStatus") == null ? 2 : Integer.parseInt(text(in, "FiscalStatus")));
                for (String field : new String[]{"FiscalDocumentNumber", "FiscalDatetime", "RRN", "FiscalData"})
                    if (text(in, field) != null) fiscal.addProperty(field, text(in, field));
                transaction.add("FiscalInfo", fiscal);
                return result;
            }
            case "Payment/Prepare": {
                JsonArray prepared = new JsonArray();
                for (JsonElement product : account.getAsJsonArray("ProductsDesc"))
                    if (product.getAsJsonObject().get("Code").getAsString().equals(text(in, "ProductHash"))) {
                        for (Map.Entry<String, JsonElement> notation : JsonParser.parseString(text(in, "Notation")).getAsJsonObject().entrySet()) {
                            JsonObject field = new JsonObject();
                            field.addProperty("Code", notation.getKey());
                            field.add("Value", notation.getValue());
                            prepared.add(field);
                        }
                        result.add("PreparedFields", prepared);
                        return result;
                    }
                throw new Refused(NOT_FOUND, "Product not found");
            }
            case "Payment/Adjust":
            case "Reverse/Adjust": {
                JsonObject transaction = find(own, text(in, "TransactionID"));
                if (text(in, "NewAmount") != null) {
                    transaction.addProperty("Amount", amount(in, "NewAmount"));
                    transaction.addProperty("AmountEff", amount(in, "NewAmount"));
                }
                image(transaction, transaction.get("ID").getAsString() + "S", in.get("Image"), "Signature");
                return result;
            }
            case "Reverse/Submit":
            case "Reverse/SubmitCNP":
                return reverse(account, own, find(own, text(in, "TransactionID")), in, result);
            case "Reverse/SubmitOrphan":
                return reverse(account, own, null, in, result);
            case "Report/History": {
                LocalDateTime from = LocalDate.now().minusDays(Integer.parseInt(text(in, "Days")) - 1).atStartOfDay();
                return history(own, result, "Date", null, from);
            }
            case "Report/ByID":
                return history(own, result, "ID", text(in, "TransactionID"), null);
            case "Report/ByInvoice":
                return history(own, result, "Invoice", text(in, "Invoice"), null);
            case "Report/ByRRN":
                return history(own, result, "RRN", text(in, "RRN"), null);
            case "Report/ByExtID":
                return history(own, result, "ExtID", text(in, "ExtID"), null);
            // The notification is only recorded in the emails list, with the address and the names
            // of the extra form fields as attachments; nothing is delivered, unlike a real e-mail
            // notification, which sends the message.
            case "Notification/SendEmail": {
                JsonObject transaction = find(own, text(in, "TransactionID"));
                if (!transaction.has("ReceiptEmail"))
                    throw new Refused(INVALID, "The transaction has no receipt e-mail");
                JsonObject sent = new JsonObject();
                sent.addProperty("TransactionID", transaction.get("ID").getAsString());
                sent.add("Email", transaction.get("ReceiptEmail"));
                JsonArray attachments = new JsonArray();
                for (String name : in.keySet())
                    if (!List.of("TransactionID", "Amount", "ExtID").contains(name)) attachments.add(name);
                sent.add("Attachments", attachments);
                emails.add(sent);
                return result;
            }
            case "LinkedCard/Create": {
                JsonObject card = card(in);
                card.remove("PAN");
                JsonObject linked = new JsonObject();
                linked.addProperty("ID", (int) ++counter);
                for (String field : new String[]{"PANMasked", "PANEnding", "BIN"})
                    linked.add(field, card.get(field));
                linked.add("Card", card);
                linkedCards.computeIfAbsent(email, key -> new LinkedHashMap<>()).put((int) counter, linked);
                JsonArray created = new JsonArray();
                created.add(linked);
                result.add("LinkedCards", created);
                return result;
            }
            case "LinkedCard/Delete":
                if (linkedCards.computeIfAbsent(email, key -> new LinkedHashMap<>()).remove(Integer.parseInt(text(in, "ID"))) == null)
                    throw new Refused(NOT_FOUND, "Linked card not found");
                return result;
            case "LinkedCard/Read": {
                JsonArray cards = new JsonArray();
                linkedCards.computeIfAbsent(email, key -> new LinkedHashMap<>()).values().forEach(cards::add);
                result.add("LinkedCards", cards);
                return result;
            }
            case "Balance/Inquiry": {
                JsonObject card = card(in);
                BigDecimal balance = giftCards.get(card.remove("PAN").getAsString());
                if (balance == null)
                    throw new Refused(NOT_ALLOWED, "No balance is kept for this card");
                JsonObject inquiry = transaction(account, "Balance", BigDecimal.ZERO);
                inquiry.addProperty("Balance", balance);
                inquiry.add("Card", card);
                result.add("Transaction", inquiry);
                return result;
            }
            case "GiftCard/Activate": {
                JsonObject card = card(in);
                String pan = card.remove("PAN").getAsString();
                boolean activate = Boolean.parseBoolean(text(in, "Active"));
                if (activate == giftCards.containsKey(pan))
                    throw new Refused(NOT_ALLOWED, activate ? "The gift card is already active" : "The gift card is not active");
                // Balances change only on activation and deactivation: a payment made with a gift
                // card leaves its stored balance as it was, where spending from a real gift card
                // lowers it.
                BigDecimal amount = activate ? amount(in, "Amount") : giftCards.remove(pan);
                if (activate) giftCards.put(pan, amount);
                JsonObject activation = transaction(account, activate ? "GiftCardActivation" : "GiftCardDeactivation", amount);
                activation.add("Card", card);
                activation.addProperty("Balance", activate ? amount : BigDecimal.ZERO);
                own.put(activation.get("ID").getAsString(), activation);
                result.add("Transaction", activation);
                return result;
            }
            case "Schedule/Steps":
                return steps(in, result);
            // The schedule and its step dates are only stored and nothing is ever charged on those
            // dates, whereas a recurring payment service takes each step's amount when its date
            // comes.
            case "Schedule/Submit": {
                JsonObject schedule = new JsonObject();
                schedule.addProperty("ID", (int) ++counter);
                schedule.addProperty("Description", text(in, "Description"));
                schedule.add("Steps", steps(in, error(0, "")).get("Steps"));
                if (text(in, "ReaderData") != null) {
                    JsonObject card = card(in);
                    card.remove("PAN");
                    schedule.add("Card", card);
                }
                schedules.computeIfAbsent(email, key -> new LinkedHashMap<>()).put((int) counter, schedule);
                result.add("Schedule", schedule);
                return result;
            }
            case "Schedule/Adjust": {
                JsonObject schedule = schedules.computeIfAbsent(email, key -> new LinkedHashMap<>()).get(Integer.parseInt(text(in, "ScheduleID")));
                if (schedule == null)
                    throw new Refused(NOT_FOUND, "Schedule not found");
                image(schedule, "Schedule" + schedule.get("ID").getAsString(), in.get("Image"), "Signature");
                return result;
            }
            default:
                throw new Refused(NOT_FOUND, "Unknown method " + method);
        }
    }

    /**
     * A card payment needs readable card data whose card has not expired; chip data must carry the
     * same amount. Chip payments are answered with the authorisation response code for the card
     * (8A "00"); sent in two steps, they stay in process until their EMV confirmation.
     */
    private JsonObject payment(JsonObject account, Map<String, JsonObject> own, Map<String, byte[]> in, JsonObject result) {
        BigDecimal amount = amount(in, "Amount");
        if (amount.signum() <= 0)
            throw new Refused(INVALID, "Amount must be above zero");
        Currency currency = Currency.getInstance(text(in, "Currency"));
        int inputType = Integer.parseInt(text(in, "InputType"));
        boolean chip = inputType == 3 || inputType == 4;
        JsonObject transaction = transaction(account, "Payment", amount);
        if (text(in, "TransactionID") != null) transaction.addProperty("ID", text(in, "TransactionID"));
        if (text(in, "Created") != null) transaction.addProperty("Date", text(in, "Created"));
        for (String field : new String[]{"Invoice", "Description", "ExtID", "ReceiptEmail", "ReceiptPhone"})
            if (text(in, field) != null) transaction.addProperty(field, text(in, field));
        if (text(in, "AuxData") != null) transaction.add("AuxData", JsonParser.parseString(text(in, "AuxData")));
        transaction.addProperty("CurrencyID", String.valueOf(currency.getNumericCode()));
        transaction.addProperty("InputType", inputType);
        for (String can : new String[]{"CanCancel", "CanReturn", "CanCancelCNP", "CanReturnCNP", "CanReturnPartial", "CanReturnCNPpartial"})
            transaction.addProperty(can, true);
        String id = transaction.get("ID").getAsString();
        image(transaction, id + "P", in.get("Image"), "Photo");
        JsonObject card = null;
        if (text(in, "LinkedCardID") != null) {
            JsonObject linked = linkedCards.computeIfAbsent(account.get("Email").getAsString(), key -> new LinkedHashMap<>())
                    .get(Integer.parseInt(text(in, "LinkedCardID")));
            if (linked == null)
                throw new Refused(NOT_FOUND, "Linked card not found");
            card = linked.getAsJsonObject("Card").deepCopy();
        } else if (inputType == 2 || chip) {
            card = card(in);
            card.remove("PAN");
            if (YearMonth.parse(card.get("EXP").getAsString(), DateTimeFormatter.ofPattern("MM/yy")).isBefore(YearMonth.now())) {
                transaction.add("Card", card);
                close(transaction, 0);
                own.put(id, transaction);
                throw new Refused(DECLINED, "Card expired");
            }
        }
        if (chip) {
            // The tags are used only for the amount and the AID, TSI and TVR echoed back; the
            // card's cryptogram is never verified, as a real issuer would do before approving.
            Map<String, String> tags = tlv(text(in, "ReaderData"));
            if (new BigDecimal(tags.get("9F02")).compareTo(amount.movePointRight(currency.getDefaultFractionDigits())) != 0)
                throw new Refused(INVALID, "The amount differs from the card data");
            JsonObject emv = new JsonObject();
            emv.addProperty("AID", tags.get("4F"));
            emv.addProperty("TSI", tags.get("9B"));
            emv.addProperty("TVR", tags.get("95"));
            transaction.add("EMVData", emv);
            result.addProperty("EMVOnlineProcessingResult", "8A023030");
            if (!Boolean.parseBoolean(text(in, "SingleStepEMV")))
                awaitingConfirmation.add(id);
        }
        if (card != null) transaction.add("Card", card);
        transaction.addProperty("SignatureRequired", inputType == 2);
        own.put(id, transaction);
        result.add("Transaction", transaction);
        return result;
    }

    /**
     * Cancels or returns (part of) a recorded transaction, or with no original an orphan reversal
     * of the card read. The amount defaults to what is left and may not be above it; card data, if
     * read, must be of the card paid with. The original keeps what is left and closes at zero.
     */
    private JsonObject reverse(JsonObject account, Map<String, JsonObject> own, JsonObject original, Map<String, byte[]> in, JsonObject result) {
        if (text(in, "Action") == null)
            throw new Refused(INVALID, "Action is required");
        boolean cancel = "cancel".equalsIgnoreCase(text(in, "Action"));
        BigDecimal amount = text(in, "Amount") != null ? amount(in, "Amount") : original != null ? original.get("AmountEff").getAsBigDecimal() : null;
        if (amount == null || amount.signum() <= 0)
            throw new Refused(INVALID, "Amount must be above zero");
        JsonObject card = text(in, "ReaderData") == null ? null : card(in);
        if (card != null) card.remove("PAN");
        JsonObject reversal = transaction(account, cancel ? "Cancel" : "Return", amount);
        if (original != null) {
            if (!original.get(cancel ? "CanCancel" : "CanReturn").getAsBoolean())
                throw new Refused(NOT_ALLOWED, "The transaction cannot be " + (cancel ? "cancelled" : "returned"));
            BigDecimal left = original.get("AmountEff").getAsBigDecimal();
            if (amount.compareTo(left) > 0)
                throw new Refused(AMOUNT_ABOVE_LEFT, "The amount is above what is left of the transaction (" + left.toPlainString() + ")");
            if (card != null && original.has("Card") && !card.get("PANMasked").equals(original.getAsJsonObject("Card").get("PANMasked")))
                throw new Refused(NOT_ALLOWED, "Not the card the transaction was paid with");
            left = left.subtract(amount);
            original.addProperty("AmountEff", left);
            if (left.signum() == 0)
                close(original, 3);
            reversal.addProperty("ParentID", original.get("ID").getAsString());
            reversal.add("CurrencyID", original.get("CurrencyID"));
            if (card == null && original.has("Card")) card = original.getAsJsonObject("Card").deepCopy();
        }
        if (card != null) reversal.add("Card", card);
        if (text(in, "InputType") != null) reversal.addProperty("InputType", Integer.parseInt(text(in, "InputType")));
        for (String field : new String[]{"ExtID", "ReceiptEmail", "ReceiptPhone"})
            if (text(in, field) != null) reversal.addProperty(field, text(in, field));
        reversal.addProperty("State", 500);
        reversal.addProperty("DisplayMode", 2);
        own.put(reversal.get("ID").getAsString(), reversal);
        result.add("Transaction", reversal);
        return result;
    }

    /** Transactions whose field equals the value, or with from set, those made since then. */
    private JsonObject history(Map<String, JsonObject> own, JsonObject result, String field, String value, LocalDateTime from) {
        JsonArray found = new JsonArray(), inProcess = new JsonArray();
        for (JsonObject transaction : own.values())
            if (from != null ? !LocalDateTime.parse(transaction.get("Date").getAsString(), DATE).isBefore(from)
                    : transaction.has(field) && transaction.get(field).getAsString().equals(value))
                (awaitingConfirmation.contains(transaction.get("ID").getAsString()) ? inProcess : found).add(transaction);
        result.add("Transactions", found);
        result.add("InProcess", inProcess);
        return result;
    }

    /**
     * Payment dates of a schedule: the given dates, or from the start date (default now) one per
     * repeat period, up to the repeat count or the end date as the end type says.
     */
    private static JsonObject steps(Map<String, byte[]> in, JsonObject result) {
        String repeat = text(in, "RepeatType");
        List<LocalDateTime> dates = new ArrayList<>();
        if ("ArbitraryDates".equals(repeat)) {
            for (String date : text(in, "ArbitraryDays").split(","))
                dates.add(LocalDateTime.parse(date, DATE));
        } else {
            LocalDateTime date = text(in, "StartDate") == null ? LocalDateTime.now() : LocalDateTime.parse(text(in, "StartDate"), DATE);
            String count = "Never".equals(repeat) ? "1" : "AT_DAY".equals(text(in, "EndType")) ? null : text(in, "RepeatCount");
            LocalDateTime end = "BY_QUANTITY".equals(text(in, "EndType")) || text(in, "EndDate") == null ? null : LocalDateTime.parse(text(in, "EndDate"), DATE);
            if (count == null && end == null)
                throw new Refused(INVALID, "A repeat count or an end date is required");
            while ((count == null || dates.size() < Integer.parseInt(count)) && (end == null || !date.isAfter(end))) {
                dates.add(date);
                date = "Weekly".equals(repeat) ? date.plusWeeks(1) : "Monthly".equals(repeat) ? date.plusMonths(1)
                        : "Quarterly".equals(repeat) ? date.plusMonths(3) : date.plusYears(1);
            }
        }
        BigDecimal amount = amount(in, "Amount");
        JsonArray steps = new JsonArray();
        for (LocalDateTime date : dates) {
            JsonObject step = new JsonObject();
            step.addProperty("DateTry", date.format(DATE));
            step.addProperty("Amount", amount);
            steps.add(step);
        }
        result.add("Steps", steps);
        result.addProperty("Amount", amount.multiply(BigDecimal.valueOf(dates.size())));
        return result;
    }

    /** A new successful transaction of the account's terminal with fresh invoice, RRN and approval code. */
    private JsonObject transaction(JsonObject account, String operation, BigDecimal amount) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("ID", UUID.randomUUID().toString().toUpperCase());
        transaction.addProperty("Date", LocalDateTime.now().format(DATE));
        transaction.addProperty("Operation", operation);
        transaction.addProperty("Amount", amount);
        transaction.addProperty("AmountEff", amount);
        // Invoice, RRN and approval code all come from the one counter that also numbers linked
        // cards and schedules, so counter 7 gives Invoice 7, RRN 000000000007 and approval code
        // 000007; in real card processing the RRN and approval code come from the acquirer and
        // issuer.
        transaction.addProperty("Invoice", String.valueOf(++counter));
        transaction.addProperty("RRN", String.format("%012d", counter));
        transaction.addProperty("AcquirerApprovalCode", String.format("%06d", counter % 1000000));
        transaction.add("TerminalName", account.getAsJsonObject("Account").get("TerminalName"));
        transaction.addProperty("State", 200);
        transaction.addProperty("Substate", 411);
        transaction.addProperty("DisplayMode", 1);
        JsonObject state = new JsonObject();
        state.addProperty("Code", 0);
        state.addProperty("Message", "");
        transaction.add("Result", state);
        return transaction;
    }

    /** Nothing is left of the transaction and it can no longer be reversed. */
    private static void close(JsonObject transaction, int displayMode) {
        transaction.addProperty("AmountEff", 0);
        transaction.addProperty("DisplayMode", displayMode);
        for (String can : new String[]{"CanCancel", "CanReturn", "CanCancelCNP", "CanReturnCNP", "CanReturnPartial", "CanReturnCNPpartial"})
            transaction.addProperty(can, false);
    }

    private static JsonObject find(Map<String, JsonObject> own, String id) {
        JsonObject transaction = own.get(id);
        if (transaction == null)
            throw new Refused(NOT_FOUND, "Transaction not found");
        return transaction;
    }

    private static JsonObject one(Map<String, JsonObject> own, String field, String value) {
        for (JsonObject transaction : own.values())
            if (transaction.has(field) && transaction.get(field).getAsString().equals(value))
                return transaction;
        throw new Refused(NOT_FOUND, "Transaction not found");
    }

    /** Keeps an uploaded image (kind "Photo" or "Signature") and links the target to it. */
    private void image(JsonObject target, String key, byte[] image, String kind) {
        if (image != null) {
            images.put(key, image);
            target.addProperty("Has" + kind, true);
            target.addProperty(kind + "Url", url() + "Image/" + key);
        }
    }

    /**
     * The card of the reader data: from chip data (BER-TLV hex, input types 3 and 4) tags 5A and
     * 5F24, otherwise from track data "PAN=YYMM...". Holds the PAN, which callers drop before
     * storing it.
     */
    private static JsonObject card(Map<String, byte[]> in) {
        String data = text(in, "ReaderData");
        if (data == null)
            throw new Refused(INVALID, "Card data is required");
        String pan, expiry;
        if ("3".equals(text(in, "InputType")) || "4".equals(text(in, "InputType"))) {
            Map<String, String> tags = tlv(data);
            pan = tags.get("5A").replace("F", "");
            expiry = tags.get("5F24").substring(0, 4);
        } else {
            Matcher track = TRACK.matcher(data);
            if (!track.find())
                throw new Refused(INVALID, "Unreadable card data");
            pan = track.group(1);
            expiry = track.group(2);
        }
        JsonObject card = new JsonObject();
        card.addProperty("PAN", pan);
        // The scheme is told from the leading digits alone (4, 22, 5), not from the full BIN
        // ranges the card networks publish.
        card.addProperty("IIN", pan.startsWith("4") ? "Visa" : pan.startsWith("22") ? "MIR" : pan.startsWith("5") ? "MasterCard" : "Card");
        card.addProperty("BIN", pan.substring(0, 6));
        card.addProperty("PANEnding", pan.substring(pan.length() - 4));
        card.addProperty("PANMasked", pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4));
        card.addProperty("EXP", expiry.substring(2) + "/" + expiry.substring(0, 2));
        return card;
    }

    /** Tags of one flat level of BER-TLV hex, by tag hex. */
    private static Map<String, String> tlv(String hex) {
        hex = hex.toUpperCase();
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i < hex.length(); ) {
            int start = i;
            i += 2;
            if ((Integer.parseInt(hex.substring(start, start + 2), 16) & 0x1F) == 0x1F)
                while ((Integer.parseInt(hex.substring(i, i += 2), 16) & 0x80) != 0) ;
            String tag = hex.substring(start, i);
            int length = Integer.parseInt(hex.substring(i, i += 2), 16);
            if (length > 0x80)
                length = Integer.parseInt(hex.substring(i, i += 2 * (length & 0x7F)), 16);
            tags.put(tag, hex.substring(i, i += 2 * length));
        }
        return tags;
    }

    private static String text(Map<String, byte[]> in, String name) {
        return in.get(name) == null ? null : new String(in.get(name), StandardCharsets.UTF_8);
    }

    private static BigDecimal amount(Map<String, byte[]> in, String name) {
        if (text(in, name) == null)
            throw new Refused(INVALID, name + " is required");
        return new BigDecimal(text(in, name));
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Code", code);
        error.addProperty("Message", message);
        JsonObject result = new JsonObject();
        result.add("Error", error);
        return result;
    }

    /** Starts the stand-in on loopback, port from System property kassakafe.payment.port (0: any). */
    public static void main(String[] args) throws IOException {
        PaymentServer server = new PaymentServer(DATA, Integer.getInteger("kassakafe.payment.port", 0));
        System.out.println("payment " + server.url());
    }
}
