/*
 * Drives a payment terminal host over TCP: each operation builds a BER-TLV request, sends it with
 * a two-byte big-endian length prefix, waits for one framed reply and checks that the reply echoes
 * the request's message ID, ECR number and ERN before reading the APPROVE flag. One shared
 * instance holds the current settings and the transaction data given to setTransactionData, which
 * sale, void_ and refund then send. submit opens a connection when none is up, waits for it, hands
 * the request to the communication thread and then disconnects, so each request runs on a fresh
 * socket. ConnectThread opens the socket under connectMonitor and starts CommunicationThread,
 * which wakes waiters on connectMonitor, gathers bytes into Message frames and passes the parsed
 * reply back to write through the request and response fields under IOMonitor. Listener callbacks
 * report the start and end of init only after start, and report a lost connection on socket
 * errors.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVRequest;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;
import ibox.pro.sdk.external.hardware.reader.ttk.Consts.Communication.Request;
import ibox.pro.sdk.external.hardware.reader.ttk.Consts.Communication.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

public class TtkClient implements ITtkReaderHandler
{
    public static final String LogTag = "Ttk.Client";
    /**
     * Formats the device's current time in its default time zone for the LOCAL_TIME tag that every
     * request carries; the 14-digit string is handed to putHex.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * ConnectThread holds this for the whole socket open, and waitForOpen waits on it until
     * CommunicationThread calls notifyAll.
     */
    private final Object connectMonitor = new Object();
    /**
     * Guards the request/response handoff between write and CommunicationThread.run; both sides
     * wait and notify on it.
     */
    private final Object IOMonitor = new Object();
    /**
     * Cleared by stop, so callbacks stay silent until setListener is called again.
     */
    private ReaderListener readerListener;
    private BigDecimal amount;
    private String posID;
    /**
     * The host echoes this back, and a reply with a different ERN is treated as a failure.
     */
    private int ern;
    private String transactionID;
    private String extID;
    private Context context;
    private String currencyCode;
    private String description;
    private Settings settings;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile TtkClient instance;
    /**
     * Replaced by connect and cleared by disconnect; the background threads compare themselves
     * against it to tell whether they still belong to the current connection.
     */
    private ConnectThread connectThread;
    /**
     * Set by start, and cleared once onStopInit fires or by disconnect, so connections that submit
     * opens later send neither init callback.
     */
    private volatile boolean notifyStopInit;

    /**
     * Creates the instance on the first call with double-checked locking; later calls return it
     * and ignore both arguments, so the listener can only be replaced through setListener.
     */
    public static TtkClient getInstance(final Context _context, final ReaderListener readerListener){
        if(instance == null){
            synchronized (TtkClient.class) {
                if(instance == null) {
                    instance = new TtkClient(_context, readerListener);
                }
            }
        }
        return instance;
    }

    /**
     * The context argument is not kept; settings start as a fresh Settings object, and the first
     * connection uses its host and port.
     */
    private TtkClient(final Context _context, final ReaderListener readerListener) {
        this.readerListener = readerListener;
        settings = new Settings();
    }

    /**
     * Writes to the debug log only when PaymentController.DEBUG is set.
     */
    private void log(final String message){
        if(PaymentController.DEBUG){
            Log.d(LogTag, message);
        }
    }

    /**
     * Starts opening the connection in the background and returns at once; does nothing if a
     * connection is already up. The flag set here makes the connect and communication threads send
     * onStartInit and onStopInit to the listener.
     */
    @Override
    public synchronized void start(){
        if(!isConnected()){
            log("start");
            notifyStopInit = true;
            connect(settings.getHost(), settings.getPort());
        }
    }

    /**
     * Drops the listener before tearing down, so the socket errors that closing causes in the
     * background threads report nothing; acts only when a connect thread exists.
     */
    @Override
    public synchronized void stop(){
        if(connectThread != null){
            log("stop");
            readerListener = null;
            disconnect();
        }
    }

    /**
     * Counts as connected only once CommunicationThread has been created, which ConnectThread does
     * after the socket connects, so a socket that is open but not yet handed over still reads as
     * not connected.
     */
    @Override
    public boolean isConnected(){
        return connectThread != null && connectThread.communicationThread != null && connectThread.clientSocket != null && connectThread.clientSocket.isConnected();
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.readerListener = listener;
    }

    /**
     * Authenticates the new settings with the host through a SERVICE request with subfunction 45
     * and a fixed ERN of 999; the request goes to the host and port already held, not to those in
     * the argument. The new settings are kept only when the reply echoes SRV, the new POS ID and
     * 999 and carries APPROVE "Y". Returns false for a non-Settings argument, no reply, a mismatch
     * or any exception.
     */
    @Override
    public boolean setSettings(final ISettings settings) {
        try {
            if(settings instanceof Settings) {
                log("apply settings");
                final Settings s = ((Settings) settings);
                final BerTLVParseResult result = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(Request.Tag.MESSAGE_ID).putString(Operation.SERVICE.getCode()))
                        .putTag(new BerTLVTag(Request.Tag.SRV_SUBFUNC).putBCD(45L))
                        .putTag(new BerTLVTag(Request.Tag.AUTHORISATION).putString(s.getEmail() + ":" + s.getPassword()))
                        .putTag(new BerTLVTag(Request.Tag.ECR_NUM).putString(s.getPosID()))
                        .putTag(new BerTLVTag(Request.Tag.ERN).putString(String.valueOf(999)))
                        .putTag(new BerTLVTag(Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xC2, 0x00}))
                        .putTag(new BerTLVTag(Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );
                if(result != null){
                    final BerTLVTag operation = result.find(Response.Tag.MESSAGE_ID);
                    final BerTLVTag merchant = result.find(Response.Tag.ECR_NUM);
                    final BerTLVTag term = result.find(Response.Tag.ERN);
                    final BerTLVTag success = result.find(Response.Tag.APPROVE);
                    // If any of the four tags is missing, the reply is not accepted and false is
                    // returned.
                    if(operation != null && merchant != null && term != null && success != null) {
                        final boolean ok = Operation.SERVICE.getCode().equalsIgnoreCase(operation.getString())
                                && s.getPosID().equalsIgnoreCase(merchant.getString())
                                && String.valueOf(999).equalsIgnoreCase(term.getString())
                                && success.getString().equalsIgnoreCase("Y");
                        if (ok) {
                            this.settings = s;
                        }
                        return ok;
                    }
                    disconnect();
                }
            } else log("invalid settings");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }

    /**
     * Stores the data that sale, void_ and refund send, so it must be called before each of them;
     * nothing is checked here, and a null posID can make their echo check throw and end in a
     * failed result.
     */
    @Override
    public void setTransactionData(final String posID, final int ern, final String transactionID, final String extID, final BigDecimal amount, final String currencyCode, final String description) {
        log("setTransactionData " + posID + ", " + ern + ", " + transactionID + ", " + extID + ", " + amount + ", " + currencyCode + ", " + description);
        this.posID = posID;
        this.ern = ern;
        this.transactionID = transactionID;
        this.extID = extID;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.description = description;
    }

    /**
     * Sends a purchase (PUR) for the stored amount, currency and description, adding EXT_ID only
     * when extID is set. Returns null when no reply comes back, so callers can tell a lost
     * exchange from a declined one.
     */
    @Override
    public PaymentOperationResult sale() {
        try {
            log("sale " + amount);
            final BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Request.Tag.MESSAGE_ID).putString(Operation.TR_PURCHASE.getCode()))
                    .putTag(new BerTLVTag(Request.Tag.ECR_NUM).putString(String.valueOf(this.posID)))
                    .putTag(new BerTLVTag(Request.Tag.ERN).putString(String.valueOf(this.ern)))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_AMOUNT).putAmount(this.amount))
                    .putTag(new BerTLVTag(Request.Tag.CURRENCY).putString(this.currencyCode))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xC2, 0x00}))
                    .putTag(new BerTLVTag(Request.Tag.ORDER_DETAILS).putString(this.description))
                    .putTag(new BerTLVTag(Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            if (extID != null) {
                request.putTag(new BerTLVTag(Request.Tag.EXT_ID).putString(extID));
            }
            final BerTLVParseResult result = submit(request);
            if(result == null){
                return null;
            }
            final BerTLVTag operation = result.find(Response.Tag.MESSAGE_ID);
            final BerTLVTag merchant = result.find(Response.Tag.ECR_NUM);
            final BerTLVTag term = result.find(Response.Tag.ERN);
            final BerTLVTag success = result.find(Response.Tag.APPROVE);
            // The reply must echo the message ID, POS ID and ERN; if any of them is missing or
            // differs, or an exception is thrown, the result is a failure with no message.
            if(operation != null && merchant != null && term != null) {
                final boolean ok = Operation.TR_PURCHASE.getCode().equalsIgnoreCase(operation.getString())
                        && this.posID.equalsIgnoreCase(merchant.getString())
                        && String.valueOf(this.ern).equalsIgnoreCase(term.getString());
                if (ok) {
                    // A matching reply with APPROVE "Y" succeeds and carries the host's RRN; any
                    // other APPROVE value, or none, fails with the host's error code and text.
                    return success != null && success.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult()
                            .setRrn(getRrn(result)).setSuccess(true) : (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                            .setErrorMsg(getErrorMessage(result));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Cancels the transaction whose RRN is stored as transactionID by sending VOI with the same
     * tags as sale plus RRN; the result is handled as in sale.
     */
    @Override
    public PaymentOperationResult void_() {
        try {
            log("void " + transactionID + "; " + amount);
            final BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Request.Tag.MESSAGE_ID).putString(Operation.TR_VOID.getCode()))
                    .putTag(new BerTLVTag(Request.Tag.ECR_NUM).putString(String.valueOf(this.posID)))
                    .putTag(new BerTLVTag(Request.Tag.ERN).putString(String.valueOf(this.ern)))
                    .putTag(new BerTLVTag(Request.Tag.RRN).putString(this.transactionID))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_AMOUNT).putAmount(this.amount))
                    .putTag(new BerTLVTag(Request.Tag.CURRENCY).putString(this.currencyCode))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xC2, 0x00}))
                    .putTag(new BerTLVTag(Request.Tag.ORDER_DETAILS).putString(this.description))
                    .putTag(new BerTLVTag(Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            if(extID != null){
                request.putTag(new BerTLVTag(Request.Tag.EXT_ID).putString(extID));
            }
            final BerTLVParseResult result = submit(request);
            if(result == null){
                return null;
            }
            final BerTLVTag operation = result.find(Response.Tag.MESSAGE_ID);
            final BerTLVTag merchant = result.find(Response.Tag.ECR_NUM);
            final BerTLVTag term = result.find(Response.Tag.ERN);
            final BerTLVTag success = result.find(Response.Tag.APPROVE);
            if(operation != null && merchant != null && term != null) {
                final boolean ok = Operation.TR_VOID.getCode().equalsIgnoreCase(operation.getString())
                        && this.posID.equalsIgnoreCase(merchant.getString())
                        && String.valueOf(this.ern).equalsIgnoreCase(term.getString());
                if (ok) {
                    return success != null && success.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult().setRrn(getRrn(result)).setSuccess(true) : (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorMsg(getErrorMessage(result));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Returns money against the transaction with the stored RRN by sending REF; the tags and the
     * result handling are the same as in void_.
     */
    @Override
    public PaymentOperationResult refund() {
        try {
            log("refund " + transactionID + "; " + amount);
            final BerTLVRequest request = new BerTLVRequest()
                    .putTag(new BerTLVTag(Request.Tag.MESSAGE_ID).putString(Operation.TR_REFUND.getCode()))
                    .putTag(new BerTLVTag(Request.Tag.ECR_NUM).putString(String.valueOf(this.posID)))
                    .putTag(new BerTLVTag(Request.Tag.ERN).putString(String.valueOf(this.ern)))
                    .putTag(new BerTLVTag(Request.Tag.RRN).putString(this.transactionID))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_AMOUNT).putAmount(this.amount))
                    .putTag(new BerTLVTag(Request.Tag.CURRENCY).putString(this.currencyCode))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xC2, 0x00}))
                    .putTag(new BerTLVTag(Request.Tag.ORDER_DETAILS).putString(this.description))
                    .putTag(new BerTLVTag(Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())));
            if(extID != null){
                request.putTag(new BerTLVTag(Request.Tag.EXT_ID).putString(extID));
            }
            final BerTLVParseResult result = submit(request);
            if(result == null){
                return null;
            }
            final BerTLVTag operation = result.find(Response.Tag.MESSAGE_ID);
            final BerTLVTag merchant = result.find(Response.Tag.ECR_NUM);
            final BerTLVTag term = result.find(Response.Tag.ERN);
            final BerTLVTag success = result.find(Response.Tag.APPROVE);
            if(operation != null && merchant != null && term != null) {
                final boolean ok = Operation.TR_REFUND.getCode().equalsIgnoreCase(operation.getString())
                        && this.posID.equalsIgnoreCase(merchant.getString())
                        && String.valueOf(this.ern).equalsIgnoreCase(term.getString());
                if (ok) {
                    return success != null && success.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult().setRrn(getRrn(result)).setSuccess(true) : (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorMsg(getErrorMessage(result));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Runs a SERVICE request with subfunction 32 and a fixed ERN of 998 for the given POS ID
     * rather than the stored one. Returns null when no reply comes back, a failure with the host's
     * error text when the echo tags are missing or do not match, and a failure with no message on
     * an exception.
     */
    @Override
    public Result settlement(final String posID) {
        try {
            log("settlement");
            final BerTLVParseResult result = submit(new BerTLVRequest()
                    .putTag(new BerTLVTag(Request.Tag.MESSAGE_ID).putString(Operation.SERVICE.getCode()))
                    .putTag(new BerTLVTag(Request.Tag.SRV_SUBFUNC).putBCD(32L))
                    .putTag(new BerTLVTag(Request.Tag.ERN).putString(String.valueOf(998)))
                    .putTag(new BerTLVTag(Request.Tag.ECR_NUM).putString(posID))
                    .putTag(new BerTLVTag(Request.Tag.TRAN_MODE).putArray(new byte[]{(byte) 0xC2, 0x00}))
                    .putTag(new BerTLVTag(Request.Tag.LOCAL_TIME).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
            );
            if(result != null){
                final BerTLVTag operation = result.find(Response.Tag.MESSAGE_ID);
                final BerTLVTag merchant = result.find(Response.Tag.ECR_NUM);
                final BerTLVTag term = result.find(Response.Tag.ERN);
                final BerTLVTag success = result.find(Response.Tag.APPROVE);
                if(operation != null && merchant != null && term != null && success != null) {
                    final boolean ok = Operation.SERVICE.getCode().equalsIgnoreCase(operation.getString())
                            && posID.equalsIgnoreCase(merchant.getString())
                            && String.valueOf(998).equalsIgnoreCase(term.getString())
                            && success.getString().equalsIgnoreCase("Y");

                    final Result response = new Result().setSuccess(ok);
                    return ok ? response.setSuccess(true) : response.setErrorMsg(getErrorMessage(result));
                } else {
                    return new Result().setSuccess(false).setErrorMsg(getErrorMessage(result));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result().setSuccess(false);
        }
        return null;
    }

    /**
     * Waits at most 3 seconds for CommunicationThread's notifyAll while a connect is under way,
     * then returns the connection state. Because ConnectThread holds connectMonitor while it opens
     * the socket, entering this block can itself wait until that attempt ends, which can take up
     * to its 3 second timeout.
     */
    private boolean waitForOpen(){
        synchronized (connectMonitor) {
            // The state is checked under the lock, so a connection that finished before the lock
            // was taken skips the wait instead of missing the notify.
            if (connectThread != null && !isConnected()) {
                try {
                    connectMonitor.wait(3000);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            return isConnected();
        }
    }

    /**
     * Starts a new ConnectThread, first retiring any existing one.
     */
    private void connect(final String host, final int port){
        log(String.format(Locale.ENGLISH, "connect %s:%d", host, port));
        if(connectThread != null){
            final ConnectThread previous = connectThread;
            // Cleared before the old thread is stopped, so the old threads' error paths, which
            // check whether they are still current before calling disconnect, leave the new
            // connection alone.
            connectThread = null;
            previous.stopClient();
            if(previous.communicationThread != null){
                previous.communicationThread.interrupt();
            }
        }
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * Closes the socket and interrupts the reader; closing also ends a blocked read. Resetting
     * notifyStopInit means that connections opened later by submit send no init callbacks.
     */
    private void disconnect(){
        if(connectThread != null){
            log("disconnect");
            connectThread.stopClient();
            if(connectThread.communicationThread != null){
                connectThread.communicationThread.interrupt();
            }
            connectThread = null;
            notifyStopInit = false;
        }
    }

    /**
     * Sends one request and returns the parsed reply, or null if no connection comes up within
     * waitForOpen's wait or no reply arrives in time. Connects first when needed and disconnects
     * once the write attempt returns, so each call uses its own connection.
     */
    private BerTLVParseResult submit(final BerTLVRequest request) {
        log("submit " + request);
        if (!isConnected()) {
            connect(settings.getHost(), settings.getPort());
        }
        if (isConnected() || waitForOpen()) {
            try {
                // write blocks until the reply is parsed or OPERATION_TIMEOUT passes.
                return connectThread.communicationThread.write(request);
            } finally {
                disconnect();
            }
        }
        return null;
    }

    /**
     * Joins the ERROR_CODE string and the ERROR_MESSAGE bytes, decoded as cp1251 (Windows
     * Cyrillic), with a space: code "05" and message "X" give "05 X". If only one is present that
     * one is returned, and if neither is, null. A decoding error leaves the message part out.
     */
    private String getErrorMessage(final BerTLVParseResult response){
        final String errorCode = response.find(Response.Tag.ERROR_CODE) != null ? response.find(Response.Tag.ERROR_CODE).getString() : null;
        String errorMessage = null;
        if(response.find(Response.Tag.ERROR_MESSAGE) != null){
            final byte[] messageBinary = response.find(Response.Tag.ERROR_MESSAGE).getArray();
            if(messageBinary != null && messageBinary.length > 0){
                try {
                    errorMessage = Charset.forName("cp1251").decode(ByteBuffer.wrap(messageBinary)).toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        if(errorCode == null){
            return errorMessage;
        } else if(errorMessage == null){
            return errorCode;
        } else return errorCode + " " + errorMessage;
    }

    /**
     * Returns the RRN tag as a string, or null when the reply has none.
     */
    private String getRrn(final BerTLVParseResult response){
        final BerTLVTag rrn = response.find(Response.Tag.RRN);
        return rrn != null ? rrn.getString() : null;
    }

    /**
     * Three-letter message IDs sent in MESSAGE_ID and compared, ignoring case, with the echoed ID;
     * the flag marks purchase, refund, void, journal and RDN as financial.
     */
    private enum Operation {
        TR_PURCHASE("PUR", true),
        TR_REFUND("REF", true),
        TR_VOID("VOI", true),
        JOURNAL("JRN", true),
        RDN("RDN", true),
        SERVICE("SRV", false),
        INFORM("INF", false),
        DIALOG("DLG", false),
        ABORT("ABR", false);

        private String code;
        private boolean financial;

        /**
         * Exact, case-sensitive lookup over all values; an unknown or null code gives null.
         */
        public static Operation FromCode(final String code){
            for(final Operation o : Operation.values()){
                if(o.getCode().equals(code)){
                    return o;
                }
            }
            return null;
        }

        Operation(final String code, final boolean financial){
            this.code = code;
            this.financial = financial;
        }

        public String getCode() {
            return code;
        }

        public boolean isFinancial() {
            return financial;
        }
    }

    /**
     * Opens one socket in the background and, when that works, starts the CommunicationThread that
     * owns its streams.
     */
    private class ConnectThread extends Thread {
        private final String host;
        private final int port;
        private Socket clientSocket;
        private CommunicationThread communicationThread;

        public ConnectThread(final String host, final int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Holds connectMonitor for the whole open, so waitForOpen cannot enter until this attempt
         * has finished or failed.
         */
        @Override
        public void run() {
            synchronized (connectMonitor) {
                try {
                    log("open socket " + host + ":" + port);
                    clientSocket = new Socket();
                    // Reads give up after 3 seconds, which lets CommunicationThread check for
                    // interrupts; the connect itself also times out after 3 seconds.
                    clientSocket.setSoTimeout(3000);
                    clientSocket.connect(new InetSocketAddress(this.host, this.port), 3000);
                    log("socket ok");
                    if(readerListener != null && notifyStopInit){
                        readerListener.onStartInit();
                    }
                    // Assigned before the monitor is released, so isConnected already holds when
                    // waitForOpen next checks.
                    communicationThread = new CommunicationThread(clientSocket);
                    communicationThread.start();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Only the current connection reports the failure and disconnects; a thread
                    // that connect has already replaced stays silent.
                    if(connectThread == this) {
                        if(readerListener != null) {
                            readerListener.onConnectionChanged(false);
                        }
                        disconnect();
                    }
                }
            }
        }

        /**
         * Interrupts this thread and closes its socket; closing is what ends a connect or read
         * still blocked on the network.
         */
        public void stopClient(){
            try{
                interrupt();
                if(clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads replies for one socket and hands each parsed frame to write through the request and
     * response fields under IOMonitor.
     */
    private class CommunicationThread extends Thread {
        private Socket clientSocket;
        private InputStream input;
        private OutputStream output;

        private BerTLVRequest request;
        private BerTLVParseResult response;

        /**
         * Getting the streams can throw, and ConnectThread treats that as a failed connect.
         */
        public CommunicationThread(final Socket clientSocket) throws IOException {
            this.clientSocket = clientSocket;
            input = this.clientSocket.getInputStream();
            output = this.clientSocket.getOutputStream();
        }

        @Override
        public void run() {
            log("communication started");
            // Wakes submit's waitForOpen, since isConnected now holds.
            synchronized (connectMonitor){
                connectMonitor.notifyAll();
            }
            // Reports the end of init once, then clears the flag so that later connections do not
            // repeat it.
            if(readerListener != null && notifyStopInit) {
                readerListener.onStopInit(true, null);
                notifyStopInit = false;
            }
            final byte[] data = new byte[1024];
            int count;
            // bytes received past the end of the previous message
            byte[] leftover = null;
            Message message = null;
            while (!Thread.currentThread().isInterrupted()){
                try {
                    // Stays idle until write sets a request, so nothing is read before the first
                    // write; an interrupt also ends this wait.
                    synchronized (IOMonitor) {
                        while (request == null) {
                            IOMonitor.wait();
                        }
                    }
                    // The read blocks until data, the end of the stream or the 3 second socket
                    // timeout; after a timeout an interrupt is taken as the sleeps below take it.
                    try {
                        count = input.read(data);
                    } catch (SocketTimeoutException e) {
                        if (Thread.interrupted()) throw new InterruptedException();
                        continue;
                    }
                    // a host that closes the connection gives no reply
                    if (count < 0) throw new EOFException("connection closed by the host");
                    if (count > 0) {
                        final byte[] current = ArrayUtils.subarray(data, 0, count);
                        log("<< " + new String(current) + " [" + Utils.byteArrayToHexString(current).trim() + "]");
                        // A new frame starts with any bytes left over from the last one; put
                        // returns what still lies beyond this frame, or null.
                        if(message == null){
                            message = new Message();
                            if(leftover != null){
                                leftover = message.put(leftover);
                            }
                        }
                        // Bytes past the end of this frame are kept for the next one.
                        final byte[] ans = message.put(current);
                        if(ans != null){
                            if(leftover == null) {
                                leftover = ans;
                            } else if(leftover.length > 0){
                                leftover = ArrayUtils.addAll(leftover, ans);
                            }
                        }
                        // The frame is parsed without its two length bytes, and storing response
                        // under IOMonitor wakes write; an unfinished frame instead pauses for
                        // BYTE_TIMEOUT before the rest is read.
                        if(message.isFinished()){
                            final BerTLVParseResult result = BerTLVTag.Parse(message.getContent());
                            synchronized (IOMonitor) {
                                response = result;
                                IOMonitor.notifyAll();
                            }
                            message = null;
                        } else Thread.sleep(Consts.Connection.BYTE_TIMEOUT);
                    }
                }catch (InterruptedException ex){
                    // An interrupt from disconnect ends the thread without a report; clearing the
                    // fields and notifying lets a waiting write return null at once.
                    synchronized (IOMonitor) {
                        request = null;
                        response = null;
                        IOMonitor.notifyAll();
                    }
                    return;
                }catch (Exception ex){
                    // Any other error, such as end of stream or a closed socket, reports the
                    // connection as lost and wakes write with no reply; it calls disconnect only
                    // if this is still the current reader.
                    synchronized (IOMonitor) {
                        ex.printStackTrace();
                        if (readerListener != null) {
                            readerListener.onConnectionChanged(false);
                        }
                        request = null;
                        response = null;
                        IOMonitor.notifyAll();
                        if (connectThread != null && connectThread.communicationThread == this) {
                            disconnect();
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Sends one framed request and waits up to OPERATION_TIMEOUT for run to supply the reply;
         * wait releases IOMonitor, and that is what lets run store the response. Returns null and
         * disconnects on a timeout or any error.
         */
        public BerTLVParseResult write(final BerTLVRequest request){
            synchronized (IOMonitor) {
                try {
                    this.request = request;
                    this.response = null;
                    final byte[] message = buildRequest(request);
                    log(">> " + new String(message) + " [" + Utils.byteArrayToHexString(message).trim() + "]");
                    output.write(message);
                    // Wakes run if it is waiting for a request.
                    IOMonitor.notifyAll();
                    if (response == null) {
                        IOMonitor.wait(Consts.OPERATION_TIMEOUT);
                    }
                    if (response == null) {
                        disconnect();
                    }
                    return response;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    disconnect();
                }
                return null;
            }
        }

        // prefixes the payload with its length as a big-endian 2-byte value
        private byte[] buildRequest(final BerTLVRequest request){
            final byte[] data = request.value();
            // Example: a 300-byte payload gets the prefix 0x01 0x2C, giving 302 bytes in all.
            return ByteBuffer.allocate(data.length + 2).order(ByteOrder.BIG_ENDIAN).putShort((short)data.length).put(data).array();
        }
    }

    // accumulates a length-prefixed frame; the first two bytes hold the payload length
    private class Message {
        /**
         * Stays -1 until two bytes have arrived and the length can be decoded.
         */
        int length = -1;
        byte[] content;

        /**
         * Appends a chunk and returns the bytes past the end of the frame, or null. Example:
         * prefix 0x00 0x05 with 9 bytes received gives length 5; content is cut to 7 bytes and the
         * last 2 are returned. Chunks offered after the frame is finished are not taken.
         */
        byte[] put(final byte[] part){
            if(!isFinished()) {
                content = ArrayUtils.addAll(content, part);
                if (length == -1 && content != null && content.length > 1) {
                    length = decodeLength(Utils.byteArrayToHexString(ArrayUtils.subarray(content, 0, 2)));
                }
                if (length >= 0 && content.length > length + 2) {
                    final byte[] result = ArrayUtils.subarray(content, length + 2, content.length);
                    content = ArrayUtils.subarray(content, 0, length + 2);
                    return result;
                }
            }
            return null;
        }

        /**
         * Reads the two prefix bytes as a signed big-endian short after a round trip through hex
         * text; 0x00 0x05 gives 5.
         */
        int decodeLength(final String hex){
            return ByteBuffer.wrap(Utils.hexStringToByteArray(hex)).order(ByteOrder.BIG_ENDIAN).getShort();
        }

        boolean isFinished(){
            // A frame counts as finished only once its length is known and all of its bytes are
            // present.
            return content != null && length >= 0 && content.length - 2 == length;
        }

        /**
         * Returns the payload without its two length bytes, or null until the frame is finished.
         */
        byte[] getContent(){
            return isFinished()? ArrayUtils.subarray(content, 2, content.length) : null;
        }
    }
}
