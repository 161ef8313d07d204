/*
 * Turns each server operation into one request and one parsed reply. The nested classes group the
 * operations by server group, and each method flattens its arguments into alternating name/value
 * pairs for call. call opens an authenticated connection through open, encodes the pairs with
 * text, posts them, and hands the reply JSON to a result constructor. The base URL is read on
 * every request, and so is the static requestType, which setRequestType may change from any
 * thread. GetImage reuses the same connection set-up for images, and the small result classes at
 * the end read extra fields from the reply JSON.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APICreateLinkedCardResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIPrepareResult;
import ibox.pro.sdk.external.entities.APIReadLinkedCardsResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.AbstractEntity;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the payment server. Every call is a POST to the base URL plus "Group/Method", signed
 * in with HTTP Basic auth from the session's e-mail and password. The arguments go as form fields,
 * URL-encoded or multipart (see setRequestType; byte arrays always go multipart), and the JSON
 * reply is parsed into the SDK's result entities. A null result means the server could not be
 * reached or its reply could not be read. The base URL is the System property URL_PROPERTY.
 */
public class APIClient {

    /**
     * baseUrl looks up this key on every request and nothing caches the result, so changing the
     * property at runtime affects the next call.
     */
    public static final String URL_PROPERTY = "kassakafe.payment";
    /**
     * Used only when the property is unset. Method names are appended straight to it, so any base
     * URL must end in a slash: base plus "Account/Auth" gives the endpoint.
     */
    private static final String DEFAULT_URL = "https://payment.example/api/";
    /**
     * Milliseconds, so 30 seconds. It is applied to both connect and read on every connection,
     * including GetImage's connections to other hosts.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Volatile, so a value set on one thread is seen by requests started on another. call reads it
     * once per request, so a body already being built keeps its format.
     */
    private static volatile PaymentController.RequestType requestType = PaymentController.RequestType.URLENCODED;

    /**
     * This matters only for requests whose values are all text, because any byte array switches a
     * request to multipart whatever is set here.
     */
    static void setRequestType(PaymentController.RequestType type) {
        requestType = type;
    }

    /**
     * Filled by a result constructor reference such as APIAuthResult::new. A JSONException it
     * throws is caught in call and turns the result into null.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * GetImage also uses this value to resolve relative image URIs and to decide which hosts get
     * credentials.
     */
    private static String baseUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    /**
     * Only configures the connection; nothing is sent until the body is written or the response
     * code is asked for. The login is the e-mail alone, or "email:instance" when an instance is
     * set, and ":password" is appended to it. For example, e-mail "a@b", instance "7" and password
     * "x" encode the text "a@b:7:x".
     */
    private static HttpURLConnection open(SessionData sd, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        String login = sd.getInstance() == null ? sd.getEmail() : sd.getEmail() + ":" + sd.getInstance();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + sd.getPassword()).getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    /**
     * Values are sent as text: dates as "yyyy-MM-dd'T'HH:mm:ss", input types by their number,
     * other enums by name, maps and reader info as JSON, lists of dates comma-separated. Null
     * values are left out.
     */
    private static String text(Object value) {
        // A new formatter is made for each value because SimpleDateFormat is not thread-safe. It
        // uses the JVM's default time zone and writes no zone suffix.
        if (value instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format((Date) value);
        // This check must come before the general Enum case. Otherwise an input type would be sent
        // by its constant name instead of its numeric value.
        if (value instanceof PaymentController.PaymentInputType)
            return String.valueOf(((PaymentController.PaymentInputType) value).getValue());
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        // toPlainString avoids exponent notation: new BigDecimal("1E+2") is sent as "100", not
        // "1E+2".
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        // The reader details go as one JSON object built from the map its values() returns.
        if (value instanceof ReaderInfo)
            return new JSONObject(((ReaderInfo) value).values()).toString();
        // A JSONObject argument such as auxData is not a Map, so it skips this branch and reaches
        // String.valueOf, whose toString also yields compact JSON text.
        if (value instanceof Map)
            return new JSONObject((Map<?, ?>) value).toString();
        // Items are formatted through text itself, so a list of two dates becomes two timestamps
        // joined by a comma with no space. A null item becomes the word "null", and an empty
        // collection becomes an empty value that is still sent.
        if (value instanceof Collection) {
            StringBuilder list = new StringBuilder();
            for (Object item : (Collection<?>) value)
                list.append(list.length() == 0 ? "" : ",").append(text(item));
            return list.toString();
        }
        // This covers strings, boxed numbers, booleans ("true"/"false") and JSONObject. Doubles
        // use Double.toString, so 1e7 is sent as "1.0E7".
        return String.valueOf(value);
    }

    /**
     * The fields array holds alternating name and value entries. Any exception along the way
     * returns null: a failed connection, an unreadable or missing body, a reply that is not a JSON
     * object, or a parser error. Callers cannot tell these cases apart.
     */
    private static <T> T call(SessionData sd, String method, Parser<T> parser, Object... fields) {
        try {
            HttpURLConnection connection = open(sd, baseUrl() + method);
            connection.setDoOutput(true);
            // The format has to be decided before anything is written, because every part's
            // framing depends on it. A single byte array anywhere turns the whole body into
            // multipart.
            boolean multipart = requestType == PaymentController.RequestType.MULTIPART;
            // Starting at 1 with a step of 2 visits only the values, never the names.
            for (int i = 1; i < fields.length; i += 2)
                multipart |= fields[i] instanceof byte[];
            // The body is built in memory first, so its content is complete before the output
            // stream is opened. Images are held whole in memory as a result.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A fresh random UUID per request serves as the multipart delimiter. It is unlikely to
            // occur inside the field data.
            String boundary = UUID.randomUUID().toString();
            for (int i = 0; i < fields.length; i += 2) {
                // The whole name/value pair is skipped, so the server sees no field at all rather
                // than an empty one. A null Integer page in getHistory, for example, sends no
                // "Page". Primitive booleans and ints are always sent.
                if (fields[i + 1] == null)
                    continue;
                // Byte arrays are written as they are. Every other value is turned into text and
                // encoded as UTF-8.
                byte[] value = fields[i + 1] instanceof byte[] ? (byte[]) fields[i + 1] : text(fields[i + 1]).getBytes(StandardCharsets.UTF_8);
                if (multipart) {
                    // Byte-array parts get a filename equal to their field name, so they arrive as
                    // file uploads. Text parts carry no filename, and no part carries its own
                    // Content-Type.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
                            + (fields[i + 1] instanceof byte[] ? "; filename=\"" + fields[i] + "\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(value);
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    // The '&' goes in only when the body already has content, so the first pair
                    // has none. Only the value is encoded; names go raw. URLEncoder turns "a b"
                    // into "a+b".
                    body.write(((body.size() == 0 ? "" : "&") + fields[i] + "=" + URLEncoder.encode(new String(value, StandardCharsets.UTF_8), "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter is written only for multipart. If every value was null, the
            // body is just this line.
            if (multipart)
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // The header has to be set before getOutputStream, since request headers cannot change
            // once the stream is open.
            connection.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            // Replies with status 400 or above are read from the error stream, so a JSON error
            // reply from the server still becomes a result entity. If there is no error body, the
            // read fails and the call returns null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream reply = in) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                // The reply is read in 8 KB chunks until read reports no more bytes, then decoded
                // as UTF-8 all at once.
                byte[] buffer = new byte[8192];
                for (int n; (n = reply.read(buffer)) > 0; )
                    json.write(buffer, 0, n);
                // The whole reply must be a single JSON object. An empty body or a top-level array
                // throws here, and the call returns null.
                return parser.parse(new JSONObject(json.toString("UTF-8")));
            }
        } catch (Exception e) {
            // The stack trace is printed only when the controller's DEBUG flag is on; otherwise
            // the failure leaves no trace besides the null result.
            if (PaymentController.DEBUG)
                e.printStackTrace();
            return null;
        }
    }

    /**
     * The bytes of the image file at the path, or null when there is no such file.
     */
    private static byte[] image(String path) {
        try {
            // A null path means no image. A read failure also yields null, and call then leaves
            // the "Image" field out.
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads an image the server links to (e.g. a transaction's photo or signature); the URI may be
     * absolute or relative to the base URL.
     */
    static InputStream GetImage(Context ctx, SessionData sd, String uri) {
        try {
            // A URI containing "://" is used as given; anything else is appended to the base URL,
            // so "Image/5" becomes base plus "Image/5".
            String url = uri.contains("://") ? uri : baseUrl() + uri;
            URL target = new URL(url), base = new URL(baseUrl());
            boolean ours = target.getProtocol().equalsIgnoreCase(base.getProtocol()) && target.getHost().equalsIgnoreCase(base.getHost())
                    && (target.getPort() == -1 ? target.getDefaultPort() : target.getPort()) == (base.getPort() == -1 ? base.getDefaultPort() : base.getPort());
            HttpURLConnection connection;
            if (ours) {
                // Only a URL on the server's own protocol, host and port gets the Basic auth
                // header built from the session.
                connection = open(sd, url);
            } else {
                // Other hosts are opened with the same timeouts but with no credentials.
                connection = (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
            }
            // Only status 200 yields a stream, and the caller must close it. Any other status
            // returns null without reading the body.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null;
        } catch (IOException e) {
            if (PaymentController.DEBUG)
                e.printStackTrace();
            return null;
        }
    }

    static class Account {
        static APIAuthResult AuthAccount(Context ctx, SessionData sd) {
            // These two fields are the whole request body; the account itself is identified by the
            // Basic auth header.
            return call(sd, "Account/Auth", APIAuthResult::new, "ProductCode", PaymentController.getClientProductCode(), "Version", PaymentController.VERSIONCODE);
        }
    }

    static class Payment {
        /**
         * Submit and SubmitOffline share this list, so both send the same field names in the same
         * order. The image file is read here, so a missing file just drops "Image".
         */
        private static Object[] paymentFields(String trId, String currency, String description, BigDecimal amount, BigDecimal amountCashGot,
                                              String readerType, String readerData, ReaderInfo readerInfo, Integer linkedCardId,
                                              PaymentController.PaymentInputType inputType, boolean swipeOverChip, String imagePath,
                                              String productCode, HashMap<String, String> productTextData, HashMap<String, String> productImageData,
                                              boolean singleStepEmv, JSONObject auxData, String acquirerCode, String receiptEmail,
                                              String receiptPhone, String extId, boolean suppressSignatureWaiting, boolean skipFiscalization) {
            // The boolean flags go as "true"/"false" on every request, while null arguments such
            // as an absent linkedCardId are left out.
            return new Object[]{"TransactionID", trId, "Currency", currency, "Description", description, "Amount", amount,
                    "AmountCashGot", amountCashGot, "ReaderType", readerType, "ReaderData", readerData, "ReaderInfo", readerInfo,
                    "LinkedCardID", linkedCardId, "InputType", inputType, "SwipeOverChip", swipeOverChip, "Image", image(imagePath),
                    "ProductCode", productCode, "ProductTextData", productTextData, "ProductImageData", productImageData,
                    "SingleStepEMV", singleStepEmv, "AuxData", auxData, "AcquirerCode", acquirerCode, "ReceiptEmail", receiptEmail,
                    "ReceiptPhone", receiptPhone, "ExtID", extId, "SuppressSignatureWaiting", suppressSignatureWaiting,
                    "SkipFiscalization", skipFiscalization};
        }

        static APIPaymentActionResult submit(Context ctx, SessionData sd, String trId, String currency, String description, BigDecimal amount,
                                             BigDecimal amountCashGot, String readerType, String readerData, ReaderInfo readerInfo,
                                             Integer linkedCardId, PaymentController.PaymentInputType inputType, boolean swipeOverChip,
                                             String imagePath, String productCode, HashMap<String, String> productTextData,
                                             HashMap<String, String> productImageData, boolean singleStepEmv, JSONObject auxData,
                                             String acquirerCode, String receiptEmail, String receiptPhone, String extId,
                                             boolean suppressSignatureWaiting, boolean skipFiscalization) {
            return call(sd, "Payment/Submit", APIPaymentActionResult::new, paymentFields(trId, currency, description, amount, amountCashGot,
                    readerType, readerData, readerInfo, linkedCardId, inputType, swipeOverChip, imagePath, productCode, productTextData,
                    productImageData, singleStepEmv, auxData, acquirerCode, receiptEmail, receiptPhone, extId, suppressSignatureWaiting, skipFiscalization));
        }

        static APIPaymentActionResult submitOffline(Context ctx, SessionData sd, String trId, String deferredInvoice, String currency,
                                                    String description, BigDecimal amount, BigDecimal amountCashGot, String readerType,
                                                    String readerData, ReaderInfo readerInfo, PaymentController.PaymentInputType inputType,
                                                    boolean swipeOverChip, String imagePath, String productCode,
                                                    HashMap<String, String> productTextData, HashMap<String, String> productImageData,
                                                    boolean singleStepEmv, JSONObject auxData, String acquirerCode, String receiptEmail,
                                                    String receiptPhone, String extId, boolean suppressSignatureWaiting,
                                                    boolean skipFiscalization, Date created) {
            // linkedCardId is passed as null, so an offline submit never sends "LinkedCardID". The
            // list is copied into an ArrayList because the list from Arrays.asList is fixed-size
            // and cannot take the extra fields.
            List<Object> fields = new ArrayList<>(Arrays.asList(paymentFields(trId, currency, description, amount, amountCashGot,
                    readerType, readerData, readerInfo, null, inputType, swipeOverChip, imagePath, productCode, productTextData,
                    productImageData, singleStepEmv, auxData, acquirerCode, receiptEmail, receiptPhone, extId, suppressSignatureWaiting, skipFiscalization)));
            // The extra fields are appended after the shared ones. "Created" is formatted as a
            // timestamp by text, and a null invoice or date is dropped.
            fields.addAll(Arrays.asList("Invoice", deferredInvoice, "Created", created));
            return call(sd, "Payment/SubmitOffline", APIPaymentActionResult::new, fields.toArray());
        }

        static APIPaymentActionResult reSubmitByRRN(Context ctx, SessionData sd, String rrn, String productCode,
                                                    HashMap<String, String> productTextData, HashMap<String, String> productImageData,
                                                    JSONObject auxData, String imagePath, String receiptEmail, String receiptPhone,
                                                    String extId, boolean suppressSignatureWaiting, boolean skipFiscalization) {
            // The payment is identified by its RRN alone; no card or reader data is sent, only the
            // product, receipt and fiscal options.
            return call(sd, "Payment/ReSubmitByRRN", APIPaymentActionResult::new, "RRN", rrn, "ProductCode", productCode,
                    "ProductTextData", productTextData, "ProductImageData", productImageData, "AuxData", auxData, "Image", image(imagePath),
                    "ReceiptEmail", receiptEmail, "ReceiptPhone", receiptPhone, "ExtID", extId,
                    "SuppressSignatureWaiting", suppressSignatureWaiting, "SkipFiscalization", skipFiscalization);
        }

        static APITryGetPaymentStatusResult tryGetPaymentStatus(Context ctx, SessionData sd, String trId) {
            // Status, fiscal info and fiscalize all send only "TransactionID" and parse the reply
            // with the same status result type.
            return call(sd, "Payment/Status", APITryGetPaymentStatusResult::new, "TransactionID", trId);
        }

        static APITryGetPaymentStatusResult tryGetFiscalInfo(Context ctx, SessionData sd, String trId) {
            return call(sd, "Payment/FiscalInfo", APITryGetPaymentStatusResult::new, "TransactionID", trId);
        }

        static APITryGetPaymentStatusResult fiscalize(Context ctx, SessionData sd, String trId) {
            return call(sd, "Payment/Fiscalize", APITryGetPaymentStatusResult::new, "TransactionID", trId);
        }

        static APIPrepareResult prepare(Context ctx, SessionData sd, String productHash, Map<String, String> accountNotation) {
            // The notation map is sent as a single JSON object text field.
            return call(sd, "Payment/Prepare", APIPrepareResult::new, "ProductHash", productHash, "Notation", accountNotation);
        }

        static APISendMessageResult emvConfirm(Context ctx, SessionData sd, String trId, ReaderListener.TransactionResult result, String batchData) {
            // The transaction result enum is sent by its constant name; isCritical on the reply
            // tells the caller whether a failure here matters.
            return call(sd, "Payment/EmvConfirm", APISendMessageResult::new, "TransactionID", trId, "Result", result, "BatchData", batchData);
        }

        static APIResult adjust(Context ctx, SessionData sd, String trId, String immutableAmount, String newAmount, byte[] image) {
            // When an image is given it is sent as raw bytes, which forces multipart. A null image
            // is dropped, and the request keeps the configured format.
            return call(sd, "Payment/Adjust", APIResult::new, "TransactionID", trId, "ImmutableAmount", immutableAmount, "NewAmount", newAmount, "Image", image);
        }

        static APIResult submitFiscal(Context ctx, SessionData sd, String trId, String rrn, int productCode, int receiptPhone, int fiscalData) {
            // Every int argument is sent as decimal text and is always present. This overload and
            // the next share the endpoint but send different field sets.
            return call(sd, "Payment/SubmitFiscal", APIResult::new, "TransactionID", trId, "RRN", rrn, "ProductCode", productCode,
                    "ReceiptPhone", receiptPhone, "FiscalData", fiscalData);
        }

        static APIResult submitFiscal(Context ctx, SessionData sd, String operationId, String amount, int fiscalStatus, int fiscalNumber,
                                      String receipt, String productTextData, String productImageData, Date fiscalDate) {
            // fiscalDate goes as a timestamp. The string arguments for product data are sent as
            // given, not converted from maps.
            return call(sd, "Payment/SubmitFiscal", APIResult::new, "TransactionID", operationId, "Amount", amount, "FiscalStatus", fiscalStatus,
                    "FiscalDocumentNumber", fiscalNumber, "Receipt", receipt, "ProductTextData", productTextData,
                    "ProductImageData", productImageData, "FiscalDatetime", fiscalDate);
        }
    }

    static class Schedule {
        static APIResult adjust(Context ctx, SessionData sd, int scheduleId, byte[] image) {
            // Same multipart rule as the other adjust calls: a non-null image forces multipart.
            return call(sd, "Schedule/Adjust", APIResult::new, "ScheduleID", scheduleId, "Image", image);
        }

        static APIScheduleSubmitResult submit(Context ctx, SessionData sd, double amount, String description,
                                              PaymentController.PaymentInputType inputType, String readerType, String readerData,
                                              ReaderInfo readerInfo, String receiptEmail, String receiptPhone, String imagePath,
                                              PaymentController.RegularRepeatType repeatType, Integer month, Integer quarterMonth,
                                              Integer day, Integer hour, Integer minute, Date startDate, Date endDate, Integer dayOfWeek,
                                              List<Date> arbitraryDays, Integer repeatCount, PaymentController.RegularEndType endType,
                                              String productCode, HashMap<String, String> productTextData,
                                              HashMap<String, String> productImageData, String extId) {
            // The double amount goes through String.valueOf, so 10 is sent as "10.0".
            // arbitraryDays becomes comma-joined timestamps, and every null schedule part is left
            // out.
            return call(sd, "Schedule/Submit", APIScheduleSubmitResult::new, "Amount", amount, "Description", description,
                    "InputType", inputType, "ReaderType", readerType, "ReaderData", readerData, "ReaderInfo", readerInfo,
                    "ReceiptEmail", receiptEmail, "ReceiptPhone", receiptPhone, "Image", image(imagePath),
                    "RepeatType", repeatType, "Month", month, "QuarterMonth", quarterMonth, "Day", day, "Hour", hour, "Minute", minute,
                    "StartDate", startDate, "EndDate", endDate, "DayOfWeek", dayOfWeek, "ArbitraryDays", arbitraryDays,
                    "RepeatCount", repeatCount, "EndType", endType, "ProductCode", productCode, "ProductTextData", productTextData,
                    "ProductImageData", productImageData, "ExtID", extId);
        }

        static class Step {
            static APIScheduleStepResult get(Context ctx, SessionData sd, PaymentController.RegularRepeatType repeatType, double amount,
                                             Integer month, Integer quarterMonth, Integer day, Integer hour, Integer minute,
                                             Date startDate, Date endDate, Integer dayOfWeek, List<Date> arbitraryDays,
                                             Integer repeatCount, PaymentController.RegularEndType endType) {
                // Sends the schedule parameters of submit without any card data. The reply is read
                // as computed steps, so nothing is charged.
                return call(sd, "Schedule/Steps", APIScheduleStepResult::new, "RepeatType", repeatType, "Amount", amount,
                        "Month", month, "QuarterMonth", quarterMonth, "Day", day, "Hour", hour, "Minute", minute,
                        "StartDate", startDate, "EndDate", endDate, "DayOfWeek", dayOfWeek, "ArbitraryDays", arbitraryDays,
                        "RepeatCount", repeatCount, "EndType", endType);
            }
        }
    }

    static class Reverse {
        static APIResult adjust(Context ctx, SessionData sd, String trId, String immutableAmount, String newAmount, byte[] image) {
            // Mirrors Payment.adjust against the reverse group, with the same fields and image
            // handling.
            return call(sd, "Reverse/Adjust", APIResult::new, "TransactionID", trId, "ImmutableAmount", immutableAmount, "NewAmount", newAmount, "Image", image);
        }

        static APIPaymentActionResult submit(Context ctx, SessionData sd, String trId, String readerType, String readerData,
                                             ReaderInfo readerInfo, boolean doubleAuth, PaymentController.PaymentInputType inputType,
                                             String action, boolean partial, BigDecimal amount, JSONObject auxData, String receiptEmail,
                                             String receiptPhone, String extId, boolean suppressSignatureWaiting, boolean skipFiscalization) {
            // Here the action is a plain string, sent as is; submitOrphan takes an enum instead.
            return call(sd, "Reverse/Submit", APIPaymentActionResult::new, "TransactionID", trId, "ReaderType", readerType,
                    "ReaderData", readerData, "ReaderInfo", readerInfo, "DoubleAuth", doubleAuth, "InputType", inputType,
                    "Action", action, "Partial", partial, "Amount", amount, "AuxData", auxData, "ReceiptEmail", receiptEmail,
                    "ReceiptPhone", receiptPhone, "ExtID", extId, "SuppressSignatureWaiting", suppressSignatureWaiting,
                    "SkipFiscalization", skipFiscalization);
        }

        static APIPaymentActionResult submitCNP(Context ctx, SessionData sd, String trId, String action, boolean partial, BigDecimal amount,
                                                JSONObject auxData, String receiptEmail, String receiptPhone, String extId,
                                                boolean suppressSignatureWaiting, boolean skipFiscalization) {
            // CNP requests carry no reader type, reader data or reader info, only the transaction
            // and the amount options.
            return call(sd, "Reverse/SubmitCNP", APIPaymentActionResult::new, "TransactionID", trId, "Action", action, "Partial", partial,
                    "Amount", amount, "AuxData", auxData, "ReceiptEmail", receiptEmail, "ReceiptPhone", receiptPhone, "ExtID", extId,
                    "SuppressSignatureWaiting", suppressSignatureWaiting, "SkipFiscalization", skipFiscalization);
        }

        static APIPaymentActionResult submitOrphan(Context ctx, SessionData sd, String readerType, String readerData, ReaderInfo readerInfo,
                                                   boolean doubleAuth, PaymentController.PaymentInputType inputType,
                                                   PaymentController.ReverseAction action, BigDecimal amount, String acquirerCode,
                                                   JSONObject auxData, String receiptEmail, String receiptPhone, String extId,
                                                   boolean suppressSignatureWaiting, boolean skipFiscalization) {
            // The ternary avoids calling getValue on a null action; a null action leaves the
            // "Action" field out.
            return call(sd, "Reverse/SubmitOrphan", APIPaymentActionResult::new, "ReaderType", readerType, "ReaderData", readerData,
                    "ReaderInfo", readerInfo, "DoubleAuth", doubleAuth, "InputType", inputType, "Action", action == null ? null : action.getValue(),
                    "Amount", amount, "AcquirerCode", acquirerCode, "AuxData", auxData, "ReceiptEmail", receiptEmail,
                    "ReceiptPhone", receiptPhone, "ExtID", extId, "SuppressSignatureWaiting", suppressSignatureWaiting,
                    "SkipFiscalization", skipFiscalization);
        }
    }

    static class Report {
        static APIGetHistoryResult getHistory(Context ctx, SessionData sd, int days, Integer page) {
            // Days is always sent, while a null page is left out.
            return call(sd, "Report/History", APIGetHistoryResult::new, "Days", days, "Page", page);
        }

        static APIGetHistoryResult getTransactionByID(Context ctx, SessionData sd, String trId) {
            // This lookup and the three below differ only in endpoint and key field, and all parse
            // into the same history result.
            return call(sd, "Report/ByID", APIGetHistoryResult::new, "TransactionID", trId);
        }

        static APIGetHistoryResult getTransactionByInvoice(Context ctx, SessionData sd, String invoice) {
            return call(sd, "Report/ByInvoice", APIGetHistoryResult::new, "Invoice", invoice);
        }

        static APIGetHistoryResult getTransactionByRRN(Context ctx, SessionData sd, String rrn) {
            return call(sd, "Report/ByRRN", APIGetHistoryResult::new, "RRN", rrn);
        }

        static APIGetHistoryResult getTransactionByExtID(Context ctx, SessionData sd, String extId) {
            return call(sd, "Report/ByExtID", APIGetHistoryResult::new, "ExtID", extId);
        }
    }

    static class Notification {
        /**
         * Each attachment goes as a file part named by its map key.
         */
        static APIResult sendEmail(Context ctx, SessionData sd, String operationId, String amount, String extId, Map<String, byte[]> attachments) {
            // The three fixed fields come first; any of them that is null is left out.
            List<Object> fields = new ArrayList<>(Arrays.asList("TransactionID", operationId, "Amount", amount, "ExtID", extId));
            // A null map sends no attachments. Any attachment with non-null bytes forces
            // multipart, an attachment whose bytes are null is dropped, and a key equal to a fixed
            // name such as "Amount" adds a second field with that name.
            if (attachments != null)
                for (Map.Entry<String, byte[]> attachment : attachments.entrySet())
                    fields.addAll(Arrays.asList(attachment.getKey(), attachment.getValue()));
            return call(sd, "Notification/SendEmail", APIResult::new, fields.toArray());
        }
    }

    static class LinkedCard {
        static APICreateLinkedCardResult Create(Context ctx, SessionData sd, int posId, String readerType, String readerData,
                                                ReaderInfo readerInfo, PaymentController.PaymentInputType inputType, String acquirerCode) {
            // posId is a primitive int and is always sent; reader data is sent the same way as for
            // payments.
            return call(sd, "LinkedCard/Create", APICreateLinkedCardResult::new, "PosID", posId, "ReaderType", readerType,
                    "ReaderData", readerData, "ReaderInfo", readerInfo, "InputType", inputType, "AcquirerCode", acquirerCode);
        }

        static APIResult Delete(Context ctx, SessionData sd, int id) {
            // Sends only the card's numeric ID.
            return call(sd, "LinkedCard/Delete", APIResult::new, "ID", id);
        }

        static APIReadLinkedCardsResult Read(Context ctx, SessionData sd, int posId) {
            // Asks for the linked cards of the given POS ID.
            return call(sd, "LinkedCard/Read", APIReadLinkedCardsResult::new, "PosID", posId);
        }
    }

    static class Balance {
        static APIPaymentActionResult inquiry(Context ctx, SessionData sd, Integer posId, String readerType, String readerData,
                                              ReaderInfo readerInfo, PaymentController.PaymentInputType inputType, String acquirerCode) {
            // Here posId is an Integer, so a null value leaves "PosID" out.
            return call(sd, "Balance/Inquiry", APIPaymentActionResult::new, "PosID", posId, "ReaderType", readerType,
                    "ReaderData", readerData, "ReaderInfo", readerInfo, "InputType", inputType, "AcquirerCode", acquirerCode);
        }
    }

    static class GiftCard {
        static APIPaymentActionResult activate(Context ctx, SessionData sd, Integer posId, boolean active, double amount, String readerType,
                                               String readerData, ReaderInfo readerInfo, PaymentController.PaymentInputType inputType,
                                               String acquirerCode) {
            // Active is always sent as "true" or "false", and amount as double text.
            return call(sd, "GiftCard/Activate", APIPaymentActionResult::new, "PosID", posId, "Active", active, "Amount", amount,
                    "ReaderType", readerType, "ReaderData", readerData, "ReaderInfo", readerInfo, "InputType", inputType,
                    "AcquirerCode", acquirerCode);
        }
    }

    /**
     * Reply to the EMV confirmation. "Critical" tells whether a failed confirmation must fail the
     * payment; it is null when the server leaves it out.
     */
    static class APISendMessageResult extends APIPaymentActionResult {
        /**
         * Adds nothing to the parent's parsing; the extra flag is read on demand from the stored
         * JSON.
         */
        APISendMessageResult(JSONObject source) throws JSONException {
            super(source);
        }

        Boolean isCritical() {
            // The has and isNull checks map an absent key or a JSON null to null. Any other value
            // goes through optBoolean, which gives true only for true or the text "true".
            return getJSON().has("Critical") && !getJSON().isNull("Critical") ? (Boolean) getJSON().optBoolean("Critical") : null;
        }
    }

    /**
     * Wraps one element of the "Steps" array in the reply.
     */
    static class ScheduleStep extends AbstractEntity {
        ScheduleStep(JSONObject json) {
            super(json);
        }

        Date getDateTry() {
            try {
                // Parsed with the same pattern text uses for sending. A missing, null or malformed
                // "DateTry" returns null instead of throwing.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(getJSON().getString("DateTry"));
            } catch (Exception e) {
                return null;
            }
        }

        double getAmount() {
            // Read through AbstractEntity.getDouble with 0 passed as the fallback.
            return getDouble("Amount", 0);
        }
    }

    /**
     * The payment dates the server computed for a schedule, and their total amount.
     */
    static class APIScheduleStepResult extends APIResult {
        APIScheduleStepResult(JSONObject source) throws JSONException {
            super(source);
        }

        List<ScheduleStep> getSteps() {
            // A new list is built on every call, so changing it does not affect the entity.
            List<ScheduleStep> steps = new ArrayList<>();
            JSONArray json = getJSON().optJSONArray("Steps");
            // The null check inside the loop condition makes a missing "Steps" array give an empty
            // list. An element that is not an object becomes a step wrapping null.
            for (int i = 0; json != null && i < json.length(); i++)
                steps.add(new ScheduleStep(json.optJSONObject(i)));
            return steps;
        }

        double getAmount() {
            // The total is read from the reply's top-level "Amount" with 0 as the fallback,
            // separate from each step's own amount.
            return getDouble("Amount", 0);
        }
    }

    static class APIScheduleSubmitResult extends APIPaymentActionResult {
        APIScheduleSubmitResult(JSONObject source) throws JSONException {
            super(source);
        }

        ScheduleItem getSchedule() {
            try {
                // A missing "Schedule" key or a value that is not an object throws JSONException,
                // which is turned into null below.
                return new ScheduleItem(getJSON().getJSONObject("Schedule"));
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
