/*
 * Runs card, cash and reverse payments for an Android app through one lazily created controller.
 * Each public request is checked, turned into an operation by OperationFactory and run on its own
 * PaymentWorker thread. ReaderHelper owns the active reader back-end, which is a card reader
 * handler, a TTK terminal client or an external app reader. It receives that back-end's callbacks
 * and wakes the worker through shared monitors. Results, errors and reader events reach the
 * listener as messages through PaymentHandler. A reader must be chosen with setReaderType and
 * started with enable before card operations, and the mIsPaymentInProgress flag makes every start
 * method refuse new work while an operation is active.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APICreateLinkedCardResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIPrepareResult;
import ibox.pro.sdk.external.entities.APIReadLinkedCardsResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.Configuration;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.entities.SettlementResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.SoftposReader;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSHandler;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSMiniHandler;
import ibox.pro.sdk.external.hardware.reader.ttk.Settings;
import ibox.pro.sdk.external.hardware.reader.ttk.TtkClient;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController {

    /**
     * Written to the log when the controller is constructed, so logs show which build is running.
     */
    public final static String VERSIONCODE = "1.9.1-light";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built controller.
     */
    private static volatile PaymentController instance;

    private static String LogTag = "sdk.external";

    /**
     * Gates every printStackTrace call in this class; failures are otherwise swallowed silently.
     */
    public static boolean DEBUG = true;

    /**
     * Once mEmvRetriesCount reaches this value, run lets a swipe replace the chip, and
     * prepareReverse forces a swipe fallback for chip or NFC originals.
     */
    public static int MAX_EMV_RETRIES = 3;

    /**
     * Seconds that handleOperationResult polls the transaction history after a payment submit
     * returned nothing; at zero or below, CONNECTION_LOST_RETRIES synchronous lookups are used
     * instead.
     */
    public static int CONNECTION_LOST_TIMEOUT = 30;

    public static int CONNECTION_LOST_RETRIES = 3;

    /**
     * Holds only a weak reference to the application context so the singleton cannot keep an
     * Activity alive; getContext may therefore return null after collection or onDestroy.
     */
    private WeakReference<Context> mAppContext;

    /**
     * Final, so restoring state copies into it with assignFrom instead of replacing the object
     * that the operations already hold.
     */
    private final SessionData mSessionData;

    private ReaderHelper mReaderHelper;
    private PaymentHandler mPaymentHandler;

    /**
     * When true, processChip finishes chip results with finishSingleStep, which takes the submit
     * result and confirms in the background; when false, it uses finishEMV, which waits for the
     * confirm reply.
     */
    private volatile boolean mSingleStepEMV = true;

    /**
     * When true, failed card attempts and EMV errors start a fresh PaymentWorker for the same
     * operation through retry.
     */
    private volatile boolean mRepeatOnError = true;

    /**
     * NFC limit in minor currency units, still unscaled; null means no limit. setPaymentData
     * scales it by the currency exponent before comparing it with the amount.
     */
    private BigDecimal mNfcLimitUnscaled = null;

    /**
     * Reader address from setReaderType; for TTK it is an IPv4 host with an optional ":port", and
     * USB_MODE_KEY selects the USB link for readers that support it.
     */
    private String mBtReaderAddress;
    /**
     * Counts finished chip attempts: processChip increments it, and initPaymentSession and
     * handlePaymentFinish set it back to zero.
     */
    private int mEmvRetriesCount;
    /**
     * Volatile because the UI thread, the worker and the reader callback threads all read it;
     * reader callbacks ignore card events while it is set.
     */
    private volatile boolean mIsPaymentInProgress;

    /**
     * The worker currently running, set by the worker itself in run and cleared in its finally
     * block.
     */
    private PaymentWorker mPaymentWorker;
    /**
     * The operation being executed; reader callbacks read its accept flags and the is...() helpers
     * test its class.
     */
    private AbstractOperation mOperation;
    /**
     * Set instead of mOperation for reader-only tasks (auto-config, SoftPOS registration, PAN
     * reading), so onError can tell which task failed.
     */
    private ReaderServiceOperation mReaderServiceOperation;

    private String mReaderConfig;

    /**
     * Bound to the main looper; setReaderHandler posts reader handler creation through it when
     * called from another thread.
     */
    private final Handler mainThreadHandler;

    /**
     * A card amount must be strictly below this value, so only Double.MAX_VALUE itself or positive
     * infinity fails the check in startPayment.
     */
    private final static double MAX_READER_AMOUNT = Double.MAX_VALUE;

    /**
     * Server error code checked after a failed reverse: if the listener's onCancellationTimeout
     * agrees, the cancel is turned into a return and retried.
     */
    private static final int CANCELLATION_TIMEOUT_ERROR = 5021;

    /**
     * Decimal places kept for purchase quantities when startPayment adds up the purchase list.
     */
    private final static int QUANTITY_SCALE = 3;

    private final static int READER_RESPONSE_TIMEOUT = 30000;

    /**
     * Milliseconds retry waits after asking the user to remove the card, before starting the next
     * attempt.
     */
    private final static int EMV_RETRY_TIMEOUT = 5000;

    /**
     * XOR key used by serializeAndEncode and decodeAndDeserialize; it is applied cyclically, byte
     * i using key byte i modulo its length.
     */
    private static final byte[] MAGIC = "shemhamforash".getBytes();

    private static final boolean PARAM_SUPRESS_EMV_ERROR = false;

    /**
     * Address value that makes a USB-capable reader use its USB link instead of Bluetooth; readers
     * without USB support have it replaced by an empty string.
     */
    public static final String USB_MODE_KEY = "usb_mode";

    /**
     * Accepts only dotted IPv4 text with four octets, each 0 to 255; host names and values such as
     * 256 in an octet are rejected by applyTtkSettings.
     */
    private final static Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Static, so one product code is shared by every caller; onSaveInstanceState stores it and
     * onCreate restores it.
     */
    private static String ProductCode;

    private PaymentController() {

        // Main-looper handler made once here, so setReaderHandler can reach the main thread from
        // any caller thread.
        this.mainThreadHandler = new Handler(Looper.getMainLooper());

        Log.i(LogTag, "PaymentController created. Version: " + VERSIONCODE);

        this.mSessionData = new SessionData();
        this.mReaderHelper = new ReaderHelper();
        // PaymentHandler uses the no-argument Handler constructor, so its messages are delivered
        // on the looper of whichever thread first calls getInstance; that thread must have a
        // looper.
        this.mPaymentHandler = new PaymentHandler();
    }

    public static void setRequestType(RequestType type) {
        // Static pass-through: the request encoding is held by APIClient, not by this instance.
        APIClient.setRequestType(type);
    }

    private void interrupt() {
        // Interrupting the worker breaks its waits on paymentLock, which makes run or processChip
        // return early.
        if (this.mPaymentWorker != null)
            this.mPaymentWorker.interrupt();

        if (this.mReaderHelper != null) {
            // Wakes a reader thread blocked in onProcessOnline, which then returns whatever
            // processOnlineResult holds, often null, instead of waiting forever.
            synchronized (this.mReaderHelper.lock) {
                this.mReaderHelper.lock.notifyAll();
            }

            // Wakes a reader thread blocked in onSelectApplication while the application choice is
            // pending.
            synchronized (this.mReaderHelper.selectAppLock) {
                this.mReaderHelper.selectAppLock.notifyAll();
            }

            if (this.mReaderHelper.readerHandler != null) {
                // Tells the reader to end its own transaction so the device does not stay in a
                // card-waiting state.
                this.mReaderHelper.readerHandler.finalizeTransaction();
            }
        }

        // Cleared last so that new requests are accepted only after the wake-ups above have been
        // sent; interrupt runs from disable, on disconnection and at the start of every
        // PaymentWorker.run.
        this.mIsPaymentInProgress = false;
    }

    private void reset() {
        // Forgets the previous operation and service task so reader callbacks no longer act on
        // them; called before every new operation and by handlePaymentFinish.
        this.mOperation = null;
        this.mReaderServiceOperation = null;

        if (this.mReaderHelper != null) {
            this.mReaderHelper.configData = null;
        }
    }

    private int getPosID(Context activityContext) {
        // Prefers the account ID of the current auth result; without one, it falls back to the ID
        // that auth cached in preferences under the session e-mail, which lets deferred work run
        // without a fresh login.
        if (this.mSessionData != null) {
            if (this.mSessionData.getAuthResult() != null && this.mSessionData.getAuthResult().getAccount() != null)
                return this.mSessionData.getAuthResult().getAccount().getID();
            else if (activityContext != null)
                return Preferences.getPosId(activityContext, mSessionData.getEmail());
        }
        // Zero means no account is known; startPayment refuses deferred payments and
        // handleOperationResult refuses deferred invoices in that case.
        return 0;
    }

    private void setContext(Context context) {
        // Stores the application context, not the passed Activity, so the weak reference does not
        // outlive the Activity; null clears it.
        this.mAppContext = (context == null) ? null : new WeakReference<>(context.getApplicationContext());
    }

    private Context getContext() {
        return (this.mAppContext == null) ? null : this.mAppContext.get();
    }

    /**
     * Gets the instance via lazy initialization (created on its first request).
     *
     * @return the instance of the payment controller
     */
    public static PaymentController getInstance() {
        // Double-checked locking: the unsynchronized test keeps later calls cheap, and the second
        // test inside the lock stops two threads from each creating a controller.
        if (PaymentController.instance == null) {
            synchronized (PaymentController.class) {
                if (PaymentController.instance == null) {
                    PaymentController.instance = new PaymentController();
                }
            }
        }

        return PaymentController.instance;
    }

    public static void setClientProductCode(String productCode){
        // Overwrites the static code that every later save and restore uses.
        ProductCode=productCode;
    }

    public static String getClientProductCode(){
        return ProductCode;
    }

    /**
     * Creates or recreates the payment controller dependently on the passed state,
     * should be the same as the Activity's instance's onCreate() method arguments
     * with the approach of passing context, but context is passed as argument.
     *
     * @param context the context (usually is the passed activity)
     * @param state   the saved instance state bundle
     */
    public void onCreate(Context context, Bundle state) {
        // Context is stored first because the reader handlers created below are built with it.
        this.setContext(context);

        if (state != null) {
            // Copied into the existing SessionData with assignFrom, so anything already holding
            // mSessionData sees the restored credentials.
            SessionData sessionData = (SessionData) state.getSerializable(SaveKey.SESSION);
            if (sessionData != null)
                this.mSessionData.assignFrom(sessionData);

            // Read before the reader is rebuilt because it is passed to setReaderHandler below.
            this.mReaderConfig = state.getString(SaveKey.CONFIG);

            final String readerType = state.getString(SaveKey.READER);
            // The saved value is the enum name; valueOf throws IllegalArgumentException for a name
            // that no ReaderType has.
            if (readerType != null) {
                this.mReaderHelper.setReaderHandler(context,
                        ReaderType.valueOf(readerType),
                        state.getString(SaveKey.ADDRESS),
                        this.mReaderConfig);
            } else {
                // With no saved reader type, this stops and drops any current handlers and leaves
                // no reader selected.
                this.mReaderHelper.setReaderHandler(context, null, null, null);
            }

            // Bundle.getBoolean returns false when a key is missing, so a bundle lacking these
            // flags turns single-step EMV and repeat-on-error off.
            this.mSingleStepEMV = state.getBoolean(SaveKey.SINGLESTEP);

            this.mRepeatOnError = state.getBoolean(SaveKey.REPEAT_ON_ERROR);

            this.setClientProductCode(state.getString(SaveKey.PRODUCTCODE));

            // Null here, meaning no saved value, leaves the NFC limit unset.
            this.mNfcLimitUnscaled = (BigDecimal) state.getSerializable(SaveKey.NFC_LIMIT);
        }

        // Runs even when no state was passed, so a SoftPOS reader chosen before this call is
        // resubscribed on every onCreate; onDestroy undoes it.
        if(this.mReaderHelper.readerType== ReaderType.SOFTPOS){
            ((SoftposReader)this.mReaderHelper.extAppReaderHandler).subscribe();
        }

        // Explicit return with no effect.
        return;
    }

    /**
     * Saves the instance state to the passed bundle, including:
     * <p>
     * - logged in user data
     * - credentials
     * - last selected reader address
     * - reader type
     *
     * @param outState the state to save
     */
    public void onSaveInstanceState(Bundle outState) {
        // Stores the whole SessionData, including the password and auth result, as a Serializable
        // in the bundle.
        outState.putSerializable(SaveKey.SESSION, this.mSessionData);

        // Saved by enum name so onCreate can rebuild the reader with ReaderType.valueOf.
        outState.putString(SaveKey.READER, this.mReaderHelper.readerType == null ? null : this.mReaderHelper.readerType.name());

        // The address saved is the one in effect, which setReaderHandler may have changed, for
        // example USB_MODE_KEY replaced by an empty string.
        outState.putString(SaveKey.ADDRESS, this.mBtReaderAddress);

        outState.putString(SaveKey.CONFIG, this.mReaderConfig);

        outState.putBoolean(SaveKey.SINGLESTEP, this.mSingleStepEMV);

        outState.putBoolean(SaveKey.REPEAT_ON_ERROR, this.mRepeatOnError);

        outState.putString(SaveKey.PRODUCTCODE, this.getClientProductCode());

        outState.putSerializable(SaveKey.NFC_LIMIT, this.mNfcLimitUnscaled);
    }

    /**
     * Method should be called in the owner component's onDestroy() or in similar lifecycle method
     */
    public void onDestroy() {
        // Unsubscribes the SoftPOS reader before stopping the handlers, pairing with the subscribe
        // in onCreate.
        if(this.mReaderHelper.readerType == ReaderType.SOFTPOS){
            ((SoftposReader)this.mReaderHelper.extAppReaderHandler).unSubscribe();
        }
        // Stops every active handler; the reader objects stay assigned, so a later enable restarts
        // the same reader.
        this.mReaderHelper.stop();
        // Drops the context so the controller keeps nothing of the component being destroyed.
        this.setContext(null);
    }

    public void initPaymentSession() throws PaymentControllerException {
        // Refuses while an operation runs, because the counter below controls that operation's
        // swipe fallback.
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }
        // Resetting the counter turns swipe-over-chip off again, so the next payment starts by
        // asking for a chip.
        mEmvRetriesCount = 0;
    }

    /**
     * Resumes or starts the payment controller together with reader initialisation
     */
    public void enable() {
        // start attaches the listener and opens the reader when it is not connected; resume
        // reattaches and wakes an already connected one.
        if (!this.mReaderHelper.isConnected())
            this.mReaderHelper.start();
        else
            this.mReaderHelper.resume();
    }

    /**
     * Stops and pauses the payment controller with reader release
     */
    public void disable() {
        // Pauses the reader first so no more card callbacks arrive, then interrupts any running
        // operation.
        this.mReaderHelper.pause();
        this.interrupt();
    }

    /**
     * Gets the current reader connection state
     *
     * @return is connected or not
     */
    public boolean isConnected() {
        // False when no reader has been chosen, as well as when the chosen one reports no
        // connection.
        return this.mReaderHelper != null && this.mReaderHelper.isConnected();
    }

    /**
     * Lists the available for connection (bonded) bluetooth devices
     *
     * @param context application or activity context
     * @return the array list of bluetooth devices
     */
    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        try {
            // Returns a copy of the paired devices, not a live view; without an adapter, or when
            // any exception is thrown, an empty list is returned instead.
            if (BluetoothAdapter.getDefaultAdapter() != null
                    && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null)
                return new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        } catch (Exception ex) {
            if (PaymentController.DEBUG)
                ex.printStackTrace();
        }
        // Reached when there is no adapter, no bonded set, or after an exception.
        return new ArrayList<>();
    }

    /**
     * Sets the payment controller listener
     *
     * @param listener the listener instance
     */
    public void setPaymentControllerListener(PaymentControllerListener listener) {
        // The listener is kept on PaymentHandler; queued messages arriving while it is null are
        // dropped.
        this.mPaymentHandler.setListener(listener);
    }

    /**
     * Sets the credentials
     *
     * @param email    the e-mail
     * @param password the password
     */
    public void setCredentials(String email, String password) throws PaymentControllerException {
        // Credentials cannot change mid-operation because the running operation holds this
        // SessionData.
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }
        // Clearing also drops the previous auth result, so auth must run again before getPosID can
        // use a live account ID.
        this.mSessionData.clear();
        this.mSessionData.setEmail(email);
        this.mSessionData.setPassword(password);
        this.mSessionData.setProcessing(null, false);
    }

    /**
     * Sets the reader type (better be called after payment controller creation)
     * and initializes reader for this type
     *
     * @param readerType    the reader type
     * @param address       the address of the responsible device
     */
    public void setReaderType(Context context, ReaderType readerType, String address) throws PaymentControllerException {
        setReaderType(context, readerType, address, null);
    }

    /**
     * Sets the reader type (better be called after payment controller creation)
     * and initializes reader for this type
     *
     * @param readerType    the reader type
     * @param address       the address of the responsible device
     * @param config        the reader parameters configuration
     */
    public void setReaderType(Context context, ReaderType readerType, String address, String config) throws PaymentControllerException {
        // Refused while an operation runs, because the running worker uses the current handler.
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }
        // Kept so onSaveInstanceState can save it and onCreate can rebuild the reader with the
        // same configuration.
        this.mReaderConfig = config;
        this.mReaderHelper.setReaderHandler(context, readerType, address, config);
    }

    /**
     * Gets the reader used to communicate to the payment system backend server
     *
     * @return the reader type
     */
    public ReaderType getReaderType() {
        // Returns null unless a handler of some kind exists, so a type that created no handler
        // reports as no reader.
        return ((this.mReaderHelper != null)
                && (this.mReaderHelper.readerHandler != null || this.mReaderHelper.isTTK() || this.mReaderHelper.isExtApp())) ?
                this.mReaderHelper.readerType : null;
    }

    /**
     * Sets the single step EMV sending flag
     *
     * @param singleStepEMV the flag value
     */
    public void setSingleStepEMV(boolean singleStepEMV) {
        // Read by processChip when a chip or NFC operation finishes.
        this.mSingleStepEMV = singleStepEMV;
    }

    /**
     * Gets the single step EMV sending flag
     *
     * @return the flag value
     */
    public boolean isSingleStepEMV() {
        return this.mSingleStepEMV;
    }

    /**
     * Sets the repeat-on-error flag
     *
     * @param repeatOnError the flag value
     */
    public void setRepeatOnError(boolean repeatOnError) {
        this.mRepeatOnError = repeatOnError;
    }

    /**
     * Gets the repeat-on-error flag
     *
     * @return the flag value
     */
    public boolean isRepeatOnError() {
        return mRepeatOnError;
    }

    /**
     * Sets NFC limit in the minor currency units ("cents")
     *
     * @param nfcLimit the amount (must be positive or zero), or null to reset to default/unlimited
     */
    public void setNfcLimit(Long nfcLimit) throws PaymentControllerException {
        // Zero is accepted and, because the check in setPaymentData disables NFC when the limit is
        // less than or equal to the amount, it turns NFC off for every amount of zero or more.
        if (nfcLimit != null && nfcLimit < 0)
            throw new PaymentControllerException("NFC limit must be positive");

        // Stored in minor units; for example 150000 with a two-decimal currency is 1500.00 when
        // compared.
        this.mNfcLimitUnscaled = (nfcLimit == null) ? null : new BigDecimal(nfcLimit);
    }

    /**
     * Gets the current NFC limit in the minor currency units ("cents"), or null if the limit is not defined
     */
    public Long getNfcLimit() {
        // Drops any fraction, although setNfcLimit only stores whole minor units.
        return (this.mNfcLimitUnscaled == null) ? null : this.mNfcLimitUnscaled.toBigInteger().longValue();
    }

    /**
     * Starts payment execution according to the payment context passed
     *
     * @param context context
     * @param value payment context
     */
    public void startPayment(Context context, PaymentContext value) throws PaymentException {
        // Only one operation may run at a time; the flag is set by the worker once the card is
        // presented or the transaction starts.
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        // A zero amount passes; only negative amounts, a missing context or a missing currency are
        // rejected here.
        if (value == null || value.getAmount() < 0 || value.getCurrency() == null)
            throw new PaymentException("invalid input data");
        if (value.getMethod() == null)
            throw new PaymentException("payment method not defined");

        // Deferred payments need a reader that supports offline work (only P17), a card method and
        // a known POS ID, because the deferred invoice built later embeds that ID.
        if (value.isDeferred()) {
            if (this.getReaderType() == null || !this.getReaderType().offlineSupported())
                throw new PaymentException("Deferred authorisation is not supported for current reader type");
            else if (value.getMethod() != PaymentMethod.CARD)
                throw new PaymentException("Deferred authorisation is supported only for card payments");
            else if (this.getPosID(context) == 0)
                throw new PaymentException("Account data not found, auth required");
        }

        if (value.getMethod() == PaymentMethod.CARD) {
            // Applies only to card payments; other methods are not bounded here.
            if(value.getAmount() >= MAX_READER_AMOUNT)
                throw new PaymentException("invalid input data");
        }

        if (value.getAuxData() != null && value.getAuxData().has("Purchases")) {
            //если в теле запроса есть список покупок, он должен быть корректным
            try {
                // The purchase list must cover the payment amount: each line adds price rounded to
                // the currency exponent times quantity rounded to three places, or the line's
                // title amount, and the running total is rounded after each line. With two
                // decimals, price 10.005 becomes 10.01 and quantity 1.5 gives 15.015, rounded to
                // 15.02; an amount of 15.02 passes and 15.03 fails.
                BigDecimal amount = value.getAmountBig();
                JSONArray purchases = value.getAuxData().getJSONArray("Purchases");
                if (purchases != null && purchases.length() > 0) {
                    BigDecimal auxAmount = BigDecimal.ZERO;
                    for (int i = 0; i < purchases.length(); i++) {
                        Purchase purchase = new Purchase(purchases.getJSONObject(i));
                        if(purchase.getTitleAmount() == null)
                            auxAmount = auxAmount.add(BigDecimal.valueOf(purchase.getPrice()).setScale(value.getCurrency().getE(), RoundingMode.HALF_UP)
                                    .multiply(BigDecimal.valueOf(purchase.getQuantity()).setScale(QUANTITY_SCALE, RoundingMode.HALF_UP)));
                        else
                            auxAmount = auxAmount.add(BigDecimal.valueOf(purchase.getTitleAmount().doubleValue()).setScale(value.getCurrency().getE(), RoundingMode.HALF_UP));
                        auxAmount = auxAmount.setScale(value.getCurrency().getE(), RoundingMode.HALF_UP);
                    }
                    // Because this throw is inside the try, it is caught below and reported as the
                    // wrapping "Invalid payment data" exception.
                    if (amount.compareTo(auxAmount) > 0)
                        throw new PaymentException("invalid payment data");
                }
            } catch (Exception ex) {
                // Any JSON or purchase parsing failure, and the amount mismatch above, end here
                // with the original exception as the cause.
                throw new PaymentException("Invalid payment data", ex);
            }
        }

        // Clears the previous operation before the new one is built, so reader callbacks never mix
        // the two.
        this.reset();

        this.setContext(context);

        // The factory picks the operation class from the context type, and the is...() helpers
        // later branch on that class.
        this.mOperation = OperationFactory.getOperation(this.mSessionData, value);

        // The worker registers itself in mPaymentWorker only inside run, after any earlier worker
        // has finished.
        new PaymentWorker(this.getContext(), this.mOperation).start();
    }

    /**
     * Reverses the transaction by the given transaction ID, with the funds are or
     * are not returning back to the bank account according to the passed parameters.
     *
     * @param context context
     * @param transactionID         the ID of the transaction to reverse, or null
     * @param action                the reverse action that is performed for the funds
     * @param amount                the amount corresponding to the reverse action and transaction ID;
     *                              can be null, if a transaction ID is passed
     * @param currency              the amount currency
     * @param receiptPhone          the receipt phone
     * @param receiptEmail          the receipt e-mail
     * @deprecated use reversePayment(Context, ReversePaymentContext) instead
     */
    @Deprecated
    public void reversePayment(Context context, String transactionID, ReverseAction action,
                               Double amount, Currency currency, String receiptPhone, String receiptEmail)
            throws PaymentException {
        // Passes null auxiliary data to the eight-argument form.
        this.reversePayment(context, transactionID, action, amount, currency, null, receiptPhone, receiptEmail);
    }

    /**
     * Reverses the transaction by the given transaction ID, with the funds are or
     * are not returning back to the bank account according to the passed parameters.
     *
     * @param context context
     * @param transactionID         the ID of the transaction to reverse, or null
     * @param action                the reverse action that is performed for the funds
     * @param amount                the amount corresponding to the reverse action and transaction ID;
     *                              can be null, if a transaction ID is passed
     * @param currency              the amount currency
     * @param auxData               the auxiliary data
     * @param receiptPhone          the receipt phone
     * @param receiptEmail          the receipt e-mail
     * @deprecated use reversePayment(Context, ReversePaymentContext) instead
     */
    @Deprecated
    public void reversePayment(Context context, String transactionID, ReverseAction action,
                               Double amount, Currency currency, JSONObject auxData,
                               String receiptPhone, String receiptEmail) throws PaymentException {
        // Copies the loose parameters into a context so the context-based overload does all checks
        // and work.
        ReversePaymentContext value = new ReversePaymentContext();

        value.setTransactionID(transactionID);
        value.setAction(action);
        value.setReturnAmount(amount);
        value.setCurrency(currency);
        value.setAuxData(auxData);
        value.setReceiptPhone(receiptPhone);
        value.setReceiptEmail(receiptEmail);

        this.reversePayment(context, value);
    }

    /**
     * Reverses the transaction by the given transaction ID, with the funds are or
     * are not returning back to the bank account according to the passed context.
     *
     * @param context context
     * @param value reverse payment context
     */
    public void reversePayment(Context context, ReversePaymentContext value) throws PaymentException {
        // Same single-operation rule as startPayment.
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");
        if (value == null || value.getAction() == null)
            throw new PaymentException("invalid input data");
        // A null return amount is allowed; only zero or negative amounts are rejected.
        if (value.getReturnAmount() != null && value.getReturnAmount() <= 0)
            throw new PaymentException("invalid amount");

        this.reset();

        this.setContext(context);

        // Assigns mOperation and keeps a typed reference in one step; the cast holds as long as
        // the factory returns a ReverseOperation for a reverse context.
        ReverseOperation reverseOperation = (ReverseOperation) (this.mOperation = (AbstractOperation) OperationFactory.getOperation(this.mSessionData, value));

        if (value.getTransactionID() == null) {
            // Without a transaction ID, a synthetic transaction is built from the context, so
            // prepareReverse does not look one up on the server.
            reverseOperation.setTran2cancel(this.GetOrphanReverseTransaction(value));
        }

        // Clears any reader response left from an earlier chip exchange so it cannot answer this
        // reverse.
        this.mReaderHelper.reset();

        new PaymentWorker((Context) this.getContext(), this.mOperation).start();
    }

    /**
     * Performs the adjustment of the already registered transaction with the ID of
     * the given transaction, by means of the transaction amounts changing according
     * to the passed new amount and immutable amount.
     *
     * @param transactionID      the transaction ID for an adjustment
     * @param newAmount          the new adjusted amount
     * @param immutableAmount    the new immutable amount
     * @param imageAttach        the image to send with the request; can be null 
     * @return the adjustment result
     */
    public APIResult adjust(Context context, String transactionID, String newAmount, String immutableAmount, byte[] imageAttach) {
        // Purely a server call; it does not check or change mIsPaymentInProgress.
        return APIClient.Payment.adjust(context, mSessionData, transactionID, immutableAmount, newAmount, imageAttach);
    }

    /**
     * Performs the adjustment of the already registered regular (scheduled) payment
     * with the given scheduler ID.
     *
     * @param scheduleID            the scheduler ID for an adjustment
     * @param imageAttach           the image to send with the request; can be null
     * @return the schedule adjustment result
     */
    public APIResult adjust(Context context, int scheduleID, byte[] imageAttach) {
        return APIClient.Schedule.adjust(context, mSessionData, scheduleID, imageAttach);
    }

    /**
     * Performs the adjustment of the already registered reverse transaction
     * (Refund, Cancel or their schedule items variants) with the ID of the given transaction.
     *
     * @param transactionID      the related reverse transaction ID for an adjustment
     * @param newAmount          the new adjusted amount
     * @param immutableAmount    the new immutable amount
     * @param imageAttach        the image to send with the request; can be null
     * @return the reverse transaction adjustment result
     */
    public APIResult adjustReverse(Context context, String transactionID, String newAmount, String immutableAmount, byte[] imageAttach) {
        return APIClient.Reverse.adjust(context, mSessionData, transactionID, immutableAmount, newAmount, imageAttach);
    }

    /**
     * Gets the recent history of transactions that includes also regular schedules
     *
     * @param context       the activity context
     * @param daysToProcess the count of calendar days to retrieve data for, starting from today's date
     * @return the history report result
     */
    public APIGetHistoryResult getHistory(Context context, int daysToProcess) {
        // Null is passed for the last argument of the history request.
        return APIClient.Report.getHistory(context, this.mSessionData, daysToProcess, null);
    }

    /**
     * Gets the history transaction by the given internal ID
     *
     * @param context       the activity context
     * @param transactionID the transaction internal ID
     * @return the history report result
     */
    public APIGetHistoryResult getTransactionByID(Context context, String transactionID) {
        return APIClient.Report.getTransactionByID(context, this.mSessionData, transactionID);
    }

    /**
     * Gets the history transaction by the receipt ID
     *
     * @param context       the activity context
     * @param invoice           the receipt ID
     * @return the history report result
     */
    public APIGetHistoryResult getTransactionByInvoice(Context context, String invoice) {
        return APIClient.Report.getTransactionByInvoice(context, this.mSessionData, invoice);
    }

    /**
     * Gets the history transaction by the RRN
     *
     * @param context       the activity context
     * @param rrn           the Retrieval Reference Number
     * @return the history report result
     */
    public APIGetHistoryResult getTransactionByRRN(Context context, String rrn) {
        return APIClient.Report.getTransactionByRRN(context, this.mSessionData, rrn);
    }

    /**
     * Gets the history transaction by the External ID
     *
     * @param context       the activity context
     * @param externalID    the External ID
     * @return the history report result
     */
    public APIGetHistoryResult getTransactionByExtID(Context context, String externalID) {
        return APIClient.Report.getTransactionByExtID(context, this.mSessionData, externalID);
    }

    /**
     * Submits the fiscal data of a transaction to the backend server
     *
     * @param transactionID         the transaction ID
     * @param rrn                   the Retrieval Reference Number
     * @return the fiscal submit result
     */
    public APIResult submitFiscal(Context context, String transactionID, String rrn, int fiscalData, int receiptPhone, int paymentProductCode) {
        return APIClient.Payment.submitFiscal(context, this.mSessionData, transactionID, rrn, paymentProductCode, receiptPhone, fiscalData);
    }

    /**
     * Submits the fiscal data of a transaction to the backend server
     *
     * @param context       the activity context
     * @param operationId       the original transaction ID
     * @param fiscalDate        the fiscalization date
     * @return the fiscal submit result
     */
    public APIResult submitFiscal(Context context, String operationId, String amount, int fiscalStatus, int fiscalNumber, String receipt, String paymentProductTextData, String paymentProductImageData, Date fiscalDate) {
        return APIClient.Payment.submitFiscal(context, this.mSessionData, operationId, amount, fiscalStatus, fiscalNumber, receipt, paymentProductTextData, paymentProductImageData, fiscalDate);
    }

    /**
     * Sends an e-mail notification for a transaction
     *
     * @param context       the application context
     * @param fiscalAttach   the map of attachments with the field names and the contents, can be null
     * @return the notification result
     */
    public APIResult submitEmailNotification(Context context, String operationId, String amount, String externalId, Map<String, byte[]> fiscalAttach) {
        return APIClient.Notification.sendEmail(context, mSessionData, operationId, amount, externalId, fiscalAttach);
    }

    /**
     * Performs authentication on the server
     *
     * @param context       the activity context
     * @return the authentication result
     */
    public APIAuthResult auth(Context context) throws PaymentControllerException {

        // Logging in during an operation would replace the auth result that the running operation
        // reads.
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }

        this.setContext(context);

        // Blocking network call, so it must not run on the main thread.
        APIAuthResult authAccountResult = APIClient.Account.AuthAccount(context, mSessionData);

        if (mSessionData != null) {
            // Stored even when null or invalid, which also removes the previous account from
            // getPosID.
            this.mSessionData.setAuthResult(authAccountResult);
            // Caches the POS ID per e-mail so getPosID can still supply it without a live auth
            // result.
            if (authAccountResult != null && authAccountResult.isValid() && authAccountResult.getAccount() != null)
                Preferences.setPosId(context, mSessionData.getEmail(), authAccountResult.getAccount().getID());
        }
        try {
            // TTK and the external app receive the new credentials right away; the override flag
            // makes TTK accept them even if they look unchanged, and failures are only logged.
            if (this.mReaderHelper != null && this.mReaderHelper.isTTK())
                this.mReaderHelper.applyTtkSettings(mBtReaderAddress, true);
            if (this.mReaderHelper != null && this.mReaderHelper.isExtApp())
                this.mReaderHelper.applyExtAppSettings();
        } catch (PaymentControllerException ex) {
            if (PaymentController.DEBUG)
                ex.printStackTrace();
        }

        return authAccountResult;
    }

    /**
     * Registers a cash transaction with the backend server
     *
     * @param context application context
     * @param value transaction context
     * @return the cash payment result
     */
    public PaymentResultContext submitCash(Context context, PaymentContext value) throws ProcessingException {
        // The ID is generated here and written into the caller's context, so the caller can see
        // which transaction was registered.
        String id = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        value.setTransactionID(id);

        // Cash does not use the reader or the worker: it is a single blocking server call made on
        // the caller's thread.
        APIPaymentActionResult submitResult = APIClient.Payment.submit(context,
                mSessionData, id, value.getCurrency().name(), value.getDescription(), value.getAmountBig(), value.getAmountCashGotBig(),
                null, null, null, null, PaymentInputType.CASH, false,
                value.getImagePath(), value.getPaymentProductCode(), value.getPaymentProductTextData(), value.getPaymentProductImageData(),
                false, value.getAuxData(), value.getAcquirerCode(),
                value.getReceiptEmail(), value.getReceiptPhone(), value.getExtID(), value.isSuppressSignatureWaiting(), value.isSkipFiscalization());

        // Null means the request got no response; an invalid result carries the server's error
        // code and message.
        if (submitResult == null)
            throw new ProcessingException("Connection error");
        if (!submitResult.isValid())
            throw new ProcessingException(submitResult.getErrorCode(), submitResult.getErrorMessage());

        // A valid result without a transaction ID is still treated as a failure.
        if (submitResult.getTransaction() == null || !StringUtils.isNotEmpty(submitResult.getTransaction().getID()))
            throw new ProcessingException("Data error");

        TransactionItem transaction = submitResult.getTransaction();
        PaymentResultContext result = new PaymentResultContext();
        result.setTransactionItem(transaction);
        result.setRequiresSignature(transaction.getSignatureRequired());
        result.setTerminalName(transaction.getTerminalName());
        return result;
    }

    /**
     * Gets payment status
     *
     * @param context context
     * @param transactionID         transaction identifier
     * @return payment result
     */
    public APITryGetPaymentStatusResult tryGetPaymentStatus(Context context, String transactionID) {
        return APIClient.Payment.tryGetPaymentStatus(context, mSessionData, transactionID);
    }

    /**
     * Gets fiscalized status
     *
     * @param context context
     * @param transactionID         transaction identifier
     * @return fiscalized result
     */
    public APITryGetPaymentStatusResult tryGetFiscalInfo(Context context, String transactionID) {
        return APIClient.Payment.tryGetFiscalInfo(context, mSessionData, transactionID);
    }

    /**
     * Requests fiscalization of a transaction
     *
     * @param context         activity context
     * @param transactionID transaction inner ID
     * @return fiscalized result
     */
    public APITryGetPaymentStatusResult fiscalize(Context context, String transactionID) {
        return APIClient.Payment.fiscalize(context, mSessionData, transactionID);
    }

    /**
     * Prepare product payment
     *
     * @param context         activity context
     * @param productHash     product guid (string representation)
     * @param accountNotation account notations
     * @return prepared result (contains transaction)
     */
    public APIPrepareResult prepareProduct(Context context, String productHash, Map<String, String> accountNotation) {
        return APIClient.Payment.prepare(context, mSessionData, productHash, accountNotation);
    }

    /**
     * Submit deferred transaction
     *
     * @param context           activity context
     * @param deferredData      deferred data
     * @return payment result
     */
    public PaymentResultContext submitDeferred(Context context,
                                               String deferredData) throws PaymentException, ProcessingException {
        try {
            // Reverses serializeAndEncode: payment data arrives as a JSON string, while other
            // operations arrive as the serialized context object itself.
            Object obj = decodeAndDeserialize(deferredData);
            if(obj instanceof String) {
                try {
                    JSONObject json = new JSONObject((String) obj);
                    // A string becomes a PaymentContext only when its CLASS field names that
                    // class; any parsing failure is swallowed and leaves the string, which later
                    // ends as "invalid data".
                    if (json.has("CLASS") && (Class.forName(json.getString("CLASS")).equals(PaymentContext.class))) {
                        PaymentContext value = new PaymentContext();
                        value.fromJSON((String) obj);
                        obj = value;
                    }
                } catch (Exception ex) {
                }
            }

            APIPaymentActionResult result = null;

            if(obj instanceof PaymentContext){


                PaymentContext ctx = (PaymentContext)obj;

                // Data without a saved reader type is submitted as P17, the only type that
                // supports offline work.
                ReaderType deferredReaderType = ctx.getDeferredReaderType() == null ? ReaderType.P17 : ctx.getDeferredReaderType();

                if (!deferredReaderType.offlineSupported())
                    throw new PaymentException("invalid reader");

                // Submits the stored card data together with the invoice and creation date
                // captured when the payment was made offline.
                result = APIClient.Payment.submitOffline(context,
                        mSessionData, ctx.getTransactionID(), ctx.getDeferredInvoice(), ctx.getCurrency().name(),
                        ctx.getDescription(), ctx.getAmountBig(), ctx.getAmountCashGotBig(),
                        deferredReaderType.getType(), ctx.getReaderData(), ctx.getReaderInfo(), ctx.getInputType(), true,
                        ctx.getImagePath(), ctx.getPaymentProductCode(), ctx.getPaymentProductTextData(), ctx.getPaymentProductImageData(), true,
                        ctx.getAuxData(), ctx.getAcquirerCode(), ctx.getReceiptEmail(), ctx.getReceiptPhone(), ctx.getExtID(),
                        ctx.isSuppressSignatureWaiting(), ctx.isSkipFiscalization(), ctx.getCreated());

            } else if(obj instanceof AttachCardContext){

                AttachCardContext ctx = (AttachCardContext)obj;

                // The card is linked to the account's POS ID, from auth or from the preference
                // cache.
                int posID = this.getPosID(context);

                ReaderType deferredReaderType = ctx.getDeferredReaderType() == null ? ReaderType.P17 : ctx.getDeferredReaderType();

                if (!deferredReaderType.offlineSupported())
                    throw new PaymentException("invalid reader");

                // The linked-card call returns an APICreateLinkedCardResult, which the cast in the
                // else branch below depends on.
                result = APIClient.LinkedCard.Create(context, mSessionData, posID, deferredReaderType.getType(),
                        ctx.getReaderData(), ctx.getReaderInfo(), ctx.getInputType(), ctx.getAcquirerCode());

            }else
                throw new PaymentException("invalid data");

            // Null is a connection failure; an invalid result carries the server's code and
            // message.
            if(result == null)
                throw new ProcessingException("Connection error");

            if(!result.isValid())
                throw new ProcessingException(result.getErrorCode(), result.getErrorMessage());

            if(obj instanceof PaymentContext){
                TransactionItem transactionItem = result.getTransaction();
                PaymentResultContext sdkResult = new PaymentResultContext();
                sdkResult.setTransactionItem(transactionItem);

                if (transactionItem != null) {
                    sdkResult.setRequiresSignature(transactionItem.getSignatureRequired());
                    sdkResult.setTerminalName(transactionItem.getTerminalName());
                    sdkResult.setEmvData(transactionItem.getEMVData());
                }

                return sdkResult;
            }else {
                APICreateLinkedCardResult submitResult = (APICreateLinkedCardResult) result;
                PaymentResultContext sdkResult = new PaymentResultContext();

                // Only the first created card is reported.
                if (submitResult.getCreatedCards() != null && submitResult.getCreatedCards().size() > 0)
                    sdkResult.setAttachedCard((LinkedCard) submitResult.getCreatedCards().get(0));

                return sdkResult;
            }
        } catch (IllegalArgumentException | ClassCastException ex) {
            // Bad type casts and bad enum or argument values in the stored data end up as this
            // generic error.
            throw new PaymentException("Invalid data");
        }
    }

    /**
     * Initializes a card attach operation by binding new linked (guest) card to the internal account
     *
     * @deprecated use addLinkedCard(Context, AttachCardContext) instead
     * @param currency the currency
     */
    @Deprecated
    public void addLinkedCard(Context context, Currency currency) throws PaymentException {
        // Passes a null acquirer code, leaving the choice to the server side.
        this.addLinkedCard(context, currency, null);
    }

    /**
     * Initializes a card attach operation by binding new linked (guest) card to the internal account
     *
     * @deprecated use addLinkedCard(Context, AttachCardContext) instead
     * @param currency the currency
     * @param acquirerCode the acquirer code from the Account integration parameters list
     */
    @Deprecated
    public void addLinkedCard(Context context, Currency currency, String acquirerCode) throws PaymentException {
        // Builds the context and delegates, so every overload gets the same checks.
        this.addLinkedCard(context, new AttachCardContext().setCurrency(currency).setAcquirerCode(acquirerCode));
    }

    /**
     * Initializes a card attach operation by binding new linked (guest) card to the internal account
     *
     * @param context       context
     * @param attachCardContext attach card context
     */
    public void addLinkedCard(Context context, AttachCardContext attachCardContext) throws PaymentException {
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");

        // Unlike startPayment, deferred linking checks only the reader type here; the POS ID is
        // read later in submitDeferred.
        if (attachCardContext.isDeferred() && (this.getReaderType() == null || !this.getReaderType().offlineSupported()))
            throw new PaymentException("Deferred authorisation is not supported for current reader type");

        this.reset();

        this.setContext(context);

        this.mOperation = OperationFactory.getOperation(this.mSessionData, attachCardContext);

        // Runs on a PaymentWorker like a payment, so the result arrives through the listener, not
        // as a return value.
        new PaymentWorker((Context) this.getContext(), this.mOperation).start();
    }

    /**
     * Deletes the attached card of the internal account
     *
     * @param ID            the identifier of the linked card
     * @return the API result with the status of the operation
     */
    public APIResult removeLinkedCard(Context context, int ID) {
        // Direct blocking server call; it ignores mIsPaymentInProgress.
        return APIClient.LinkedCard.Delete(context, this.mSessionData, ID);
    }

    /**
     * Gets the attached cards associated with the internal account
     *
     * @param context       activity context
     * @return the API result with the linked cards data
     */
    public APIReadLinkedCardsResult getLinkedCards(Context context) {
        // Zero is sent when no account ID is known.
        int posID = this.getPosID(context);
        return APIClient.LinkedCard.Read(context, this.mSessionData, posID);
    }

    /**
     * Retrieve image by URI
     *
     * @param context       activity context
     * @param uri           uri
     * @return the InputStream with image bytes
     */
    public InputStream getImage(Context context, String uri) {
        return APIClient.GetImage(context, this.mSessionData, uri);
    }

    /**
     * Requests the balance inquiry operation for a bank card.
     *
     * @param context       activity context
     * @param currency the currency
     * @deprecated use balanceInquiry(Context, Currency, String) instead
     */
    @Deprecated
    public void balanceInquiry(Context context, Currency currency) throws PaymentException {
        // Passes a null acquirer code.
        this.balanceInquiry(context, currency, null);
    }

    /**
     * Requests the balance inquiry operation for a bank card. The operation can be performed only in
     * accordance with an acquirer with a specified code, or in the case when a default acquirer is
     * defined in the web system. When a supplied parameters are not valid the payment handler
     * will be notified by an error passed to its onError() method, otherwise processing will be started.
     *
     * @param context       activity context
     * @param currency the currency
     * @param acquirerCode the acquirer code from the Account integration parameters list
     */
    public void balanceInquiry(Context context, Currency currency, String acquirerCode) throws PaymentException {
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");

        this.reset();

        this.setContext(context);

        // The balance request carries no amount, only currency and acquirer.
        BalanceInquiryContext value = new BalanceInquiryContext().setCurrency(currency).setAcquirerCode(acquirerCode);

        this.mOperation = OperationFactory.getOperation(this.mSessionData, value);

        new PaymentWorker((Context) this.getContext(), this.mOperation).start();
    }

    /**
     * Starts the gift card activation operation according to the passed context.
     *
     * @param context                 activity context
     * @param value gift card activation context
     */
    public void giftCardActivate(Context context, GiftCardActivationContext value) throws PaymentException {
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");

        this.reset();

        this.setContext(context);

        this.mOperation = OperationFactory.getOperation(this.mSessionData, value);

        // Results and errors reach the listener asynchronously, like payments.
        new PaymentWorker((Context) this.getContext(), this.mOperation).start();
    }

    /**
     * Requests the settlement for terminal
     */
    public SettlementResult settlement() throws PaymentControllerException {
        // PaymentException is thrown here where the other service methods use
        // PaymentControllerException.
        if (this.isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }

        SettlementResult result = new SettlementResult();

        // Only a TTK terminal can settle; with any other reader an empty SettlementResult comes
        // back.
        if (this.mReaderHelper != null && this.mReaderHelper.isTTK()) {
            int posID = this.getPosID(this.getContext());
            // Blocking: ttkSettlement may take up to three attempts spaced three seconds apart.
            ITtkReaderHandler.Result ttkSettlementResult = this.mReaderHelper.ttkSettlement(String.valueOf(posID));
            // A null terminal result leaves the SettlementResult in its default state.
            if (ttkSettlementResult != null) {
                result.setSuccess(ttkSettlementResult.isSuccess());
                result.setErrorMessage(ttkSettlementResult.getErrorMsg());
            }
        }
        return result;
    }

    /**
     * Starts auto-configuration of the reader.
     *
     * @throws PaymentControllerException thrown, when payment is in process
     */
    public void startAutoConfig() throws PaymentControllerException {
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }

        this.reset();

        // Recorded so onError can tell which reader task failed; progress and the outcome arrive
        // through AUTOCONFIG_PROGRESS and AUTOCONFIG_FINISHED messages.
        this.mReaderServiceOperation = ReaderServiceOperation.AUTOCONFIG;

        this.mReaderHelper.autoConfig();
    }

    /**
     * Starts SoftPOS registration
     *
     * @param callback registration result callback
     */
    public void startSoftposRegistration(RegistrationCallback callback) throws PaymentControllerException {
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }

        this.reset();

        this.mReaderServiceOperation = ReaderServiceOperation.SOFTPOS_REGISTRATION;
        // The outcome is reported only through the callback, which gets onFailed(null) when no
        // SoftPOS reader is configured.
        this.mReaderHelper.requestSoftposRegistration(callback);
    }

    /**
     * Sets the specific reader params, such as device or exchange settings
     *
     * @param config        the custom config as a hash table of key-value pairs
     * @throws PaymentControllerException thrown, when payment is in process
     */
    public void setCustomReaderParams(Hashtable<String,Object> config) throws PaymentControllerException {
        if (this.isPaymentInProgress()) {
            throw new PaymentControllerException("payment is in progress");
        }

        this.reset();

        // Applied to the card reader handler and, if present, to a SoftPOS reader.
        this.mReaderHelper.setCustomReaderParams(config);
    }

    public void readerBeep(int times) {
        if (this.mReaderHelper != null) {
            // Only QPOS-family readers can beep; for others the call does nothing.
            this.mReaderHelper.beep(times);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
            // Does nothing when no card reader handler exists, for example with TTK or SoftPOS.
            this.mReaderHelper.readerHandler.setSoundEnabled(enabled);
        }
    }

    /**
     * Requests the reader to read a card's PAN only
     *
     * @throws PaymentException when the instance of payment controller is busy during an operation
     */
    public void readCardPan(Currency currency) throws PaymentException {
        if (this.isPaymentInProgress())
            throw new PaymentException("payment is already in progress");

        this.reset();

        // Recorded so onError can report a null PAN if the reader fails.
        this.mReaderServiceOperation = ReaderServiceOperation.READ_CARD_PAN;

        // The PAN arrives later through onPanReceived as a CARD_INFO_RECEIVED reader event.
        this.mReaderHelper.readCardPan(currency);
    }

    /**
     * The Mifare and NFC calls below are direct pass-throughs to the card reader handler; they do
     * nothing without one, and their results return through the Mifare and NFC message codes of
     * PaymentHandler.
     */
    public void setMifareBlockaddr(String blockaddr){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.setMifareBlockaddr(blockaddr);
        }
    }

    public void setMifareKeyValue(String mifareKeyValue){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.setMifareKeyValue(mifareKeyValue);
        }
    }

    public void setMifareLen(int temp){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.setMifareLen(temp);
        }
    }

    public void doMifareCard(String blockaddr, int len){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.doMifareCard(blockaddr,len);
        }
    }

    public String getMifareStatusMsg(){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            return this.mReaderHelper.readerHandler.getMifareStatusMsg();
        }
        // Null when no card reader handler exists.
        return null;
    }

    public void powerOnNFC(int intent,int times){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.powerOnNFC(intent,times);
        }
    }

    public void powerOffNFC(int times){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.powerOffNFC(times);
        }
    }

    public void sendApduByNFC(String apduHexStr, int timeout){
        if (this.mReaderHelper != null&&this.mReaderHelper.readerHandler != null) {
            this.mReaderHelper.readerHandler.sendApduByNFC(apduHexStr, timeout);
        }
    }

    public boolean isPaymentInProgress() {
        return this.mIsPaymentInProgress;
    }

    private boolean isPayment() {
        // The helpers below branch on the class of mOperation, which is decided by
        // OperationFactory.
        return this.mOperation instanceof PaymentOperation;
    }

    private boolean isRegularPayment() {
        return this.mOperation instanceof ScheduleOperation;
    }

    private boolean isPaymentReverse() {
        return this.mOperation instanceof ReverseOperation;
    }

    private boolean isAttach() {
        return this.mOperation instanceof AttachCardOperation;
    }

    private boolean isBalanceInquiry() {
        return this.mOperation instanceof BalanceOperation;
    }

    private boolean isServiceOperation() {
        // True while a reader-only task such as auto-config is the current job.
        return this.mReaderServiceOperation != null;
    }

    private boolean isDeferred() {
        // Requires mOperation to be set.
        return this.mOperation.isDeferred();
    }

    private void handleTransactionStarted(String transactionID) {
        // The flag is set before the STARTED message is sent, so reader card events are ignored
        // from this point on.
        this.mIsPaymentInProgress = true;
        this.mPaymentHandler.sendMessage(this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED, transactionID));
    }

    private boolean handleError(PaymentError errorCode, String errorMessage) {
        // The error is passed as an ordinal in a Bundle; PaymentHandler rebuilds it with
        // PaymentError.values(), so both sides depend on the same enum order.
        Message msg = this.mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
        Bundle data = new Bundle();
        data.putInt(PaymentHandler.ErrorOrdinal, errorCode.ordinal());
        data.putString(PaymentHandler.ErrorMessage, errorMessage);
        msg.setData(data);

        // Every reported error also ends the reader's transaction, so the device stops waiting for
        // a card or PIN.
        if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null)
            this.mReaderHelper.readerHandler.finalizeTransaction();

        // False when the message could not be queued, for example when the handler's looper has
        // quit.
        return this.mPaymentHandler.sendMessage(msg);
    }

    private String handleServerError(APIResult result) {
        StringBuilder message;

        // A missing result is reported as CONNECTION_ERROR, and null is returned instead of a
        // message.
        if (result == null) {
            this.handleError(PaymentError.CONNECTION_ERROR, null);
            return null;
        }

        // The message joins the main error text and each validation message with semicolons: "Bad
        // amount" with validations "min" and "max" gives "Bad amount;min;max;".
        message = new StringBuilder(result.getErrorMessage());

        if (result.getValidation() != null && result.getValidation().size() > 0) {
            message.append(";");

            for (APIResult.Validation vld : result.getValidation()) {
                message.append(vld.getMessage()).append(";");
            }
        }

        this.handleError(PaymentError.SERVER_ERROR, message.toString());
        // The same text is returned so schedule callers can pass it to onScheduleCreationFailed.
        return message.toString();
    }

    private void handleReaderEvent(ReaderEvent event) {
        this.handleReaderEvent(event, null);
    }

    private void handleReaderEvent(ReaderEvent event, Map<String, String> eventData) {
        // during a payment only connection changes are reported
        if (!this.isPaymentInProgress()
                || event == ReaderEvent.CONNECTED
                || event == ReaderEvent.DISCONNECTED) {
            Message message = this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, event.ordinal(), 0, eventData);
            this.mPaymentHandler.sendMessage(message);
        }
    }

    private boolean handlePaymentFinish(PaymentResultContext result) {
        // Clears the operation first, so reader callbacks that arrive after completion find no
        // active operation.
        this.reset();

        // The next payment starts with chip again instead of the swipe fallback.
        this.mEmvRetriesCount = 0;

        // Pauses the reader so it stops waiting for cards between operations.
        this.mReaderHelper.pause();

        Message message = this.mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
        Bundle data = new Bundle();
        data.putSerializable(PaymentHandler.PaymentResult, result);
        message.setData(data);

        if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null)
            this.mReaderHelper.readerHandler.finalizeTransaction();

        return this.mPaymentHandler.sendMessage(message);
    }

    private boolean handleScheduleCreationFailed(PaymentError errorCode, String errorMessage) {
        // Unlike errors and results, this and the next two listener calls run synchronously on the
        // worker thread, and their return values steer the worker.
        return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onScheduleCreationFailed(errorCode, errorMessage);
    }

    private boolean handleConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalSum) {
        return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onConfirmSchedule(steps, totalSum);
    }

    private boolean handleCancellationTimeout() {
        return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onCancellationTimeout();
    }

    private boolean handleTtkFailed(ITtkReaderHandler.PaymentOperationResult result) {
        // Nothing is reported when no listener is set, and the return is then false.
        return this.mPaymentHandler.mListener != null && this.handleError(PaymentError.TTK_FAILED, (result == null) ? null : result.getErrorMsg());
    }

    private boolean handleExtAppFailed(IExternalAppReaderHandler.PaymentOperationResult result) {
        return this.mPaymentHandler.mListener != null && this.handleError(PaymentError.EXT_APP_FAILED, (result == null) ? null : result.getErrorMsg());
    }

    private int handleSelectApplication(List<String> applications) {
        // Picks the first application whose label starts with "mir", ignoring case, without asking
        // the listener: for ["VISA", "Mir Debit"] the answer is 1.
        boolean hasMir = false;
        int currentApp = 0;

        for (String app : applications) {
            if (app.toLowerCase().startsWith("mir")) {
                hasMir = true;
                break;
            }
            currentApp++;
        }

        if (hasMir) {
            return currentApp;
        }

        // With no match the listener chooses; without a listener the first application, index 0,
        // is used.
        return this.mPaymentHandler.mListener == null ? 0 : this.mPaymentHandler.mListener.onSelectApplication(applications);
    }

    /**
     * @param obj serializable object
     * @return hex string
     */
    private String serializeAndEncode(Serializable obj) {
        // Java-serializes the object, XORs each byte with the key, and writes lower-case hex
        // without separators, the form submitDeferred expects.
        byte[] byteArray = SerializationUtils.serialize(obj);

        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) (byteArray[i] ^ MAGIC[i % MAGIC.length]);
        }

        // The hex helper may put spaces between bytes, so they are removed.
        String hex = Utils.byteArrayToHexString(byteArray).replaceAll(" ", "");

        return hex.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @param hex hex string
     * @return deserialized object
     */
    private Object decodeAndDeserialize(String hex) {
        // XOR is its own inverse, so the same loop as in serializeAndEncode recovers the
        // serialized bytes.
        byte[] byteArray = Utils.hexStringToByteArray(hex);

        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) (byteArray[i] ^ MAGIC[i % MAGIC.length]);
        }

        return SerializationUtils.deserialize(byteArray);
    }

    /**
     * Builds a stand-alone transaction record for a reverse that has no original transaction ID,
     * from the return amount, auxiliary data and action flags.
     */
    private final TransactionItem GetOrphanReverseTransaction(ReversePaymentContext value) {
        try {
            JSONObject json = new JSONObject();
            // The empty ID is set on purpose: there is no server transaction to point at.
            json.put("ID", "");
            json.put("Amount", value.getReturnAmount());
            if (value.getAuxData() != null) {
                json.put("AuxData", value.getAuxData());
            }
            if (value.getAction() == ReverseAction.CANCEL) {
                json.put("CanCancel", true);
            } else if (value.getAction() == ReverseAction.RETURN) {
                json.put("CanReturn", true);
            }

            // Without an auth result the record carries no allowed input types.
            if (this.mSessionData != null && this.mSessionData.getAuthResult() != null
                    && this.mSessionData.getAuthResult().getAccount() != null) {
                Account account = this.mSessionData.getAuthResult().getAccount();
                HashSet<PaymentInputType> inputTypes = new HashSet<>();
                for (Account.PaymentOption option : account.getPaymentOptions()) {
                    // Skips options of another acquirer when one is set. NFC options are always
                    // kept; SWIPE and CHIP are kept only when the context does not ask for NFC;
                    // every other input type is dropped. With NFC off, options SWIPE, CHIP, NFC
                    // and CASH give SWIPE, CHIP and NFC; with NFC on, only NFC.
                    if (value.getAcquirerCode() != null && !value.getAcquirerCode().equals(option.getCode())
                            || option.getInputType() != PaymentInputType.NFC && (value.getNFC()
                            || option.getInputType() != PaymentInputType.SWIPE
                            && option.getInputType() != PaymentInputType.CHIP)) {
                        continue;
                    }
                    inputTypes.add(option.getInputType());
                }
                // The input types are sent as their numeric codes, with duplicates already removed
                // by the set.
                JSONArray inputTypesJson = new JSONArray();
                for (PaymentInputType inputType : inputTypes) {
                    inputTypesJson.put(inputType.value);
                }
                json.put("ReverseCPInputTypes", inputTypesJson);
            }
            return new TransactionItem(json);
        } catch (Exception ex) {
            if (PaymentController.DEBUG)
                ex.printStackTrace();
            // On any failure null is returned, and prepareReverse then looks the transaction up by
            // ID instead.
            return null;
        }
    }

    /**
     * Turns messages from the worker and reader threads into listener calls on the handler's
     * looper thread, keeping all listener callbacks except the schedule, selection and
     * cancellation questions off the worker.
     */
    private static class PaymentHandler extends Handler {
        /**
         * The what codes below are matched in handleMessage; codes without a branch there are
         * dropped.
         */
        public static final int ERROR = 1;
        public static final int READER_EVENT = 2;
        public static final int FINISHED = 3;
        public static final int STARTED = 4;
        public static final int PIN_REQUEST = 5;
        public static final int PIN_ENTERED = 6;
        public static final int AUTOCONFIG_PROGRESS = 7;
        public static final int AUTOCONFIG_FINISHED = 8;
        public static final int CHARGE_LEVEL = 9;
        public static final int SWITCH_TO_CNP = 10;
        public static final int INJECTION_FINISHED = 11;
        public static final int EMV_CONFIG_FINISHED = 12;
        public static final int CAPK_CONFIG_FINISHED = 13;
        public static final int BARCODE_SCANNED = 14;
        public static final int CONFIG_FINISHED = 15;

        /**
         * Codes for Mifare and raw NFC results; each carries its payload in msg.obj, except
         * APDUNFC, which uses the Bundle keys below.
         */
        public static final int SEARCHMIFARECARD = 0x32;
        public static final int VERIFYMIFARECARD = 0x33;
        public static final int WRITEMIFARECARD = 0x34;
        public static final int READMIFARECARD = 0x35;
        public static final int OPERATEMIFARECARD = 0x36;
        public static final int TRANSFERMIFAREDATA = 0x37;
        public static final int FINISHMIFARECARD = 0x38;
        public static final int POWERONNFC = 0x39;
        public static final int POWEROFFNFC = 0x3A;
        public static final int APDUNFC = 0x3B;

        /**
         * Bundle keys shared by the senders in this class and handleMessage.
         */
        public static final String ErrorOrdinal = "errorOrdinal";
        public static final String ErrorMessage = "errorMessage";
        public static final String PaymentResult = "paymentResult";
        public static final String AutoconfigSuccess = "autoconfigSuccess";
        public static final String AutoconfigString = "autoconfigString";
        public static final String AutoconfigDefault = "autoconfigDefault";
        public static final String NFCresult = "NFCresult";
        public static final String NFCapdu = "NFCapdu";
        public static final String NFCapdulen = "NFCapdulen";

        /**
         * For this code, arg1 tells whether msg.obj holds a PAN hash or a plain PAN.
         */
        public static final int CARDINFORECEIVED = 0x3C;

        public static final int CARDINFORECEIVED_ARG_PAN_HASH = 0x1;
        public static final int CARDINFORECEIVED_ARG_PAN_PLAINTEXT = 0x2;

        /**
         * Written from the caller's thread and read in handleMessage; without it every message is
         * discarded.
         */
        private PaymentControllerListener mListener;

        public void setListener(PaymentControllerListener listener) {
            this.mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while no listener is set are lost; they are not queued for
            // later.
            if (this.mListener == null)
                return;

            if (msg.what == ERROR) {
                Bundle data = msg.getData();
                // The ordinal comes from handleError, which used the same enum.
                PaymentError errorCode = PaymentError.values()[data.getInt(ErrorOrdinal)];
                String errorMessage = data.getString(ErrorMessage);

                this.mListener.onError(errorCode, errorMessage);
            } else if (msg.what == READER_EVENT) {
                // arg1 holds the ReaderEvent ordinal and obj an optional map of event details.
                ReaderEvent event = ReaderEvent.values()[msg.arg1];
                @SuppressWarnings("unchecked")
                Map<String, String> eventData = (Map<String, String>) msg.obj;

                this.mListener.onReaderEvent(event, eventData);
            } else if (msg.what == FINISHED) {
                Bundle data = msg.getData();
                this.mListener.onFinished((PaymentResultContext) data.getSerializable(PaymentResult));
            } else if (msg.what == STARTED) {
                this.mListener.onTransactionStarted((String) msg.obj);
            } else if (msg.what == PIN_REQUEST) {
                this.mListener.onPinRequest();
            } else if (msg.what == PIN_ENTERED) {
                this.mListener.onPinEntered();
            } else if (msg.what == AUTOCONFIG_PROGRESS) {
                // Progress arrives boxed as a Double built by onAutoConfigProgress.
                this.mListener.onAutoConfigUpdate((Double) msg.obj);
            } else if (msg.what == AUTOCONFIG_FINISHED) {
                Bundle data = msg.getData();
                boolean state = data.getBoolean(AutoconfigSuccess);
                String configString = data.getString(AutoconfigString);
                boolean isDefault = data.getBoolean(AutoconfigDefault);
                this.mListener.onAutoConfigFinished(state, configString, isDefault);
            } else if (msg.what == CHARGE_LEVEL) {
                // Battery level arrives as a Double built by onBatteryStatus.
                this.mListener.onBatteryState((Double) msg.obj);
            } else if (msg.what == SWITCH_TO_CNP) {
                this.mListener.onSwitchedToCNP();
            } else if (msg.what == SEARCHMIFARECARD) {
                this.mListener.onSearchMifareCard((Hashtable<String, String>) msg.obj);
            } else if (msg.what == VERIFYMIFARECARD) {
                this.mListener.onVerifyMifareCard((boolean) msg.obj);
            } else if (msg.what == WRITEMIFARECARD) {
                this.mListener.onWriteMifareCard((boolean) msg.obj);
            } else if (msg.what == READMIFARECARD) {
                this.mListener.onReadMifareCard((Hashtable<String, String>) msg.obj);
            } else if (msg.what == OPERATEMIFARECARD) {
                this.mListener.onOperateMifareCard((Hashtable<String, String>) msg.obj);
            } else if (msg.what == TRANSFERMIFAREDATA) {
                this.mListener.onTransferMifareData((String) msg.obj);
            } else if (msg.what == FINISHMIFARECARD) {
                this.mListener.onFinishMifareCard((boolean) msg.obj);
            } else if (msg.what == POWERONNFC) {
                this.mListener.onReturnPowerOnNFCResult((boolean) msg.obj);
            } else if (msg.what == POWEROFFNFC) {
                this.mListener.onReturnPowerOffNFCResult((boolean) msg.obj);
            } else if (msg.what == CARDINFORECEIVED) {
                String panOrPanHash = null;

                Map<String, String> eventData = new HashMap<String, String>();

                // The hash goes under "panHash" and a plain PAN under "pan"; any other arg1 sends
                // the event with null data.
                switch (msg.arg1) {
                    case CARDINFORECEIVED_ARG_PAN_HASH:
                        panOrPanHash = (String) msg.obj;
                        eventData.put("panHash", panOrPanHash);
                        break;
                    case CARDINFORECEIVED_ARG_PAN_PLAINTEXT:
                        panOrPanHash = (String) msg.obj;
                        eventData.put("pan", panOrPanHash);
                        break;
                    default:
                        eventData = null;
                        break;
                }
                this.mListener.onReaderEvent(ReaderEvent.CARD_INFO_RECEIVED, eventData);
            } else if (msg.what == APDUNFC) {

                Bundle data = msg.getData();
                this.mListener.onReturnNFCApduResult(data.getBoolean(NFCresult), data.getString(NFCapdu), data.getInt(NFCapdulen));
            }

        }
    }

    /**
     * Runs one attempt of an operation on its own thread: it prepares schedules and reverses,
     * waits for the card through paymentLock, talks to the server and reports the outcome. A retry
     * starts a new worker for the same operation.
     */
    private class PaymentWorker extends Thread {
        private final AbstractOperation operation;
        private final Context appContext;
        /**
         * Monitor shared with the notify... methods called from reader callback threads; every
         * wait on it happens inside synchronized blocks so a wake-up cannot be lost.
         */
        private final Object paymentLock = new Object();
        /**
         * Batch data and the EMV result are filled in by notifyEmvFinished and sent to the server
         * by emvConfirm.
         */
        private String batchData;
        private ReaderListener.TransactionResult trResult;
        /**
         * Server reply to the online authorisation, kept so the finish step can use it after the
         * reader completes.
         */
        private APIPaymentActionResult emvSubmitResult;

        public PaymentWorker(Context context, AbstractOperation operation) {
            this.setName("PaymentWorker");

            this.appContext = context;
            this.operation = operation;
        }

        public void setReaderData(String data) {
            // Records the reader type and the reader info from the last successful init together
            // with the raw card data.
            this.operation.setReaderData(PaymentController.this.mReaderHelper.readerType, PaymentController.this.mReaderHelper.readerInfo, data);
        }

        public void setInputType(PaymentInputType inputType) {
            this.operation.setInputType(inputType);
        }

        private boolean isEMVConfirmValid(APIClient.APISendMessageResult EMVconfirmResult) {
            // A missing reply is invalid and a valid reply is accepted; when the server says
            // whether the error is critical, a non-critical error is accepted unless its code is
            // -1.
            if (EMVconfirmResult == null)
                return false;
            else if (EMVconfirmResult.isValid())
                return true;
            else if (EMVconfirmResult.isCritical() != null)
                return !EMVconfirmResult.isCritical() && EMVconfirmResult.getErrorCode() != -1;

            // With no criticality flag, only these specific error codes count as an accepted
            // confirmation.
            return (EMVconfirmResult.getErrorCode() == 0
                    || EMVconfirmResult.getErrorCode() == 5028
                    || EMVconfirmResult.getErrorCode() == 5006
                    || EMVconfirmResult.getErrorCode() == 5000);
        }

        private void handleEMVError() {
            // Without a reader result the generic EMV error is used; otherwise each reader result
            // is mapped to its own PaymentError.
            if (trResult == null) {
                PaymentController.this.handleError(PaymentError.EMV_ERROR, null);
            } else
                switch (trResult) {
                    case ZERO_TRAN_EMV:
                        PaymentController.this.handleError(PaymentError.EMV_ZERO_TRAN_EMV, null);
                        break;
                    case TERMINATED:
                        PaymentController.this.handleError(PaymentError.EMV_TERMINATED, null);
                        break;
                    case DECLINED:
                    case CONDITION_NOT_SATISFIED:
                        PaymentController.this.handleError(PaymentError.EMV_DECLINED, null);
                        break;
                    case CANCEL:
                        PaymentController.this.handleError(PaymentError.EMV_CANCEL, null);
                        break;
                    case CAPK_FAIL:
                    case NOT_ICC:
                    case MISSING_MANDATORY_DATA:
                    case INVALID_ICC_DATA:
                    case NO_EMV_APPS:
                        PaymentController.this.handleError(PaymentError.EMV_CARD_ERROR, null);
                        break;
                    case CARD_BLOCKED:
                    case APPLICATION_BLOCKED:
                        PaymentController.this.handleError(PaymentError.EMV_CARD_BLOCKED, null);
                        break;
                    case DEVICE_ERROR:
                        PaymentController.this.handleError(PaymentError.EMV_DEVICE_ERROR, null);
                        break;
                    case CARD_NOT_SUPPORTED:
                        PaymentController.this.handleError(PaymentError.EMV_CARD_NOT_SUPPORTED, null);
                        break;
                    case EMV_NOT_ALLOWED:
                        PaymentController.this.handleError(PaymentError.EMV_NOT_ALLOWED, null);
                        break;
                    case NFC_LIMIT_EXCEEDED:
                        PaymentController.this.handleError(PaymentError.NFC_LIMIT_EXCEEDED, null);
                        break;

                    default:
                        PaymentController.this.handleError(PaymentError.EMV_ERROR, null);
                        break;
                }

            // Retries after any EMV error when repeat-on-error is on; the card is asked to be
            // removed only for chip or NFC input.
            if (PaymentController.this.isRepeatOnError()) {
                this.retry();
            }
        }

        public void notifyEmvFinished(ReaderListener.TransactionResult trResult, String batchData) {
            synchronized (this.paymentLock) {

                // An unapproved result before any input type was chosen is recorded as a chip
                // attempt, so retry and the card-retry check treat it as a card.
                if (this.operation.getInputType() == null && trResult != ReaderListener.TransactionResult.APPROVED) {
                    this.setInputType(PaymentInputType.CHIP);
                }

                this.trResult = trResult;
                this.batchData = batchData;
                // Wakes the worker waiting in run or processChip.
                this.paymentLock.notifyAll();
            }
        }

        public void notifyCardSwiped(String cardData) {
            synchronized (this.paymentLock) {
                // Swipe data is complete on arrival, so the worker can submit without an EMV
                // exchange.
                this.setInputType(PaymentInputType.SWIPE);
                this.setReaderData(cardData);
                this.paymentLock.notifyAll();
            }
        }

        public void notifyCardInserted() {
            synchronized (this.paymentLock) {
                // Only the input type is set; the card data arrives later through onProcessOnline.
                this.setInputType(PaymentInputType.CHIP);
                this.paymentLock.notifyAll();
            }
        }

        public void notifyCardTapped() {
            synchronized (this.paymentLock) {
                this.setInputType(PaymentInputType.NFC);
                this.paymentLock.notifyAll();
            }
        }

        private boolean prepareSchedule() {
            APIClient.APIScheduleStepResult stepsResult;

            // The cast holds because run calls this only when isRegularPayment is true.
            ScheduleOperation rpo = (ScheduleOperation) this.operation;

            // Blocking server call that asks for the planned schedule steps.
            stepsResult = rpo.requestSteps(this.appContext);
            if (stepsResult == null) {
                // The listener decides whether to retry; true starts a new worker for the same
                // operation.
                if (PaymentController.this.handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null))
                    this.retry();
            } else if (stepsResult.isValid()) {
                List<APIClient.ScheduleStep> steps = stepsResult.getSteps();
                // Each step becomes a date and amount pair for the listener's confirmation
                // question.
                List<Map.Entry<Date, Double>> stepPairs = new ArrayList<>(steps.size());

                for (int i = 0; i < steps.size(); i++)
                    stepPairs.add(new AbstractMap.SimpleEntry<>(steps.get(i).getDateTry(), Double.valueOf(steps.get(i).getAmount())));

                // The listener's answer is stored, and only a confirmed schedule goes on to the
                // reader.
                rpo.setStepsConfirmed(PaymentController.this.handleConfirmSchedule(stepPairs, stepsResult.getAmount()));

                return rpo.isStepsConfirmed();
            } else {
                String message = PaymentController.this.handleServerError(stepsResult);
                if (PaymentController.this.handleScheduleCreationFailed(PaymentError.SERVER_ERROR, message))
                    this.retry();
            }
            // Failures return false so run skips the rest of the operation.
            return false;
        }

        private boolean prepareReverse() {
            APIGetHistoryResult result;

            ReverseOperation rpo = (ReverseOperation) this.operation;

            // A reverse by ID loads the original transaction; an orphan reverse already has one
            // from GetOrphanReverseTransaction.
            if (rpo.getTran2Cancel() == null) {
                result = APIClient.Report.getTransactionByID(this.appContext, PaymentController.this.mSessionData, rpo.getTransactionID());
                if (result == null || !result.isValid()) {
                    PaymentController.this.handleServerError(result);
                    return false;
                }
                // Only an unambiguous lookup counts: zero or several matches leave the original
                // unset and end in NO_SUCH_TRANSACTION.
                if (result.getTransactions() != null && result.getTransactions().size() == 1)
                    rpo.setTran2cancel((TransactionItem) result.getTransactions().get(0));
            }

            TransactionItem tran2cancel = rpo.getTran2Cancel();

            if (tran2cancel != null) {
                // A reverse may not exceed the transaction's effective amount.
                if (rpo.getAmount() > tran2cancel.getAmountEff()) {
                    PaymentController.this.handleError(PaymentError.INVALID_AMOUNT, "");
                } else {
                    boolean forceSwipe = false;

                    // active payment types which can be used
                    HashSet<PaymentInputType> activeInputTypes = rpo.getAllowedInputTypes();

                    // Input types the current reader cannot handle are removed.
                    if (PaymentController.this.mReaderHelper.readerHandler != null && !PaymentController.this.mReaderHelper.readerHandler.isEMVSupported()) {
                        activeInputTypes.remove(PaymentInputType.CHIP);
                    }

                    if (PaymentController.this.mReaderHelper.readerHandler != null && !PaymentController.this.mReaderHelper.readerHandler.isNFCSupported()) {
                        activeInputTypes.remove(PaymentInputType.NFC);
                    }
                    // so far as reverse returns card payment, but initiated by another type
                    if (tran2cancel.getCancelReturnTypes() != null
                            && (tran2cancel.getCancelReturnTypes().contains(PaymentInputType.CHIP)
                            || tran2cancel.getCancelReturnTypes().contains(PaymentInputType.NFC))) {
                        // reverse with EMV using
                        // checking for retries count to fallback
                        forceSwipe = !(PaymentController.this.mEmvRetriesCount < PaymentController.MAX_EMV_RETRIES
                                && !activeInputTypes.isEmpty());
                    }

                    // fallback only if this type then will be added
                    if (forceSwipe && !activeInputTypes.contains(PaymentInputType.SWIPE)) {
                        // Clears any chosen input type on readers that accept only one input, so
                        // the forced swipe can be picked.
                        if (!PaymentController.this.getReaderType().isMultiInputSupported()) {
                            this.setInputType(null);
                        }
                        activeInputTypes.add(PaymentInputType.SWIPE);
                    }

                    // An empty set is an error unless the reverse needs no card; one type is
                    // chosen automatically; with several, the listener picks. When only card input
                    // is allowed, the type is left for the card event to set.
                    if (activeInputTypes.size() == 0 && !rpo.isCNP()) {
                        PaymentController.this.handleError(PaymentError.INVALID_INPUT_TYPE, null);
                        return false;
                    } else if (activeInputTypes.size() == 1 && !rpo.onlyCardInputAllowed()) {
                        this.setInputType(activeInputTypes.iterator().next());
                    } else if (activeInputTypes.size() > 1 && !rpo.onlyCardInputAllowed()) {
                        if (PaymentController.this.mPaymentHandler.mListener != null) {
                            PaymentInputType selectedPaymentType = PaymentController.this.mPaymentHandler.mListener.onSelectInputType(new ArrayList<>(activeInputTypes));
                            // A choice outside the offered set is rejected as INVALID_INPUT_TYPE.
                            if (selectedPaymentType == null || !activeInputTypes.contains(selectedPaymentType)) {
                                PaymentController.this.handleError(PaymentError.INVALID_INPUT_TYPE, null);
                                return false;
                            } else {
                                this.setInputType(selectedPaymentType);
                            }
                        }
                    }
                    // Without a listener, several types leave the input type unchanged and the
                    // reverse still goes ahead.
                    return true;
                }
            } else {
                // Reached when neither the lookup nor the orphan builder produced an original
                // transaction.
                PaymentController.this.handleError(PaymentError.NO_SUCH_TRANSACTION, "");
            }
            return false;
        }

        @Override
        public void run() {
            // Stops the previous attempt, which is the calling worker when this one was started by
            // retry.
            PaymentController.this.interrupt();

            if (PaymentController.this.mPaymentWorker != null) {
                try {
                    // Waits for the previous worker to exit completely; because its finally block
                    // has then run, it cannot clear mPaymentWorker after this worker registers
                    // below.
                    PaymentController.this.mPaymentWorker.join();
                } catch (InterruptedException e) {
                    if (PaymentController.DEBUG)
                        e.printStackTrace();
                    return;
                }
            }

            // From here on, reader callbacks reach this worker.
            PaymentController.this.mPaymentWorker = this;

            try {
                // Schedules must be prepared or confirmed and reverses must find their
                // transaction; otherwise the operation ends here without reaching the reader.
                if ((!PaymentController.this.isRegularPayment() || ((ScheduleOperation) this.operation).isPrepared() || this.prepareSchedule())
                        && (!PaymentController.this.isPaymentReverse() || this.prepareReverse())) {
                    //
                    // check if the reader is required and needs to be set up
                    //
                    if (this.operation.requireReader()) {
                        //
                        // the TTK terminal performs the operation itself
                        //
                        if (PaymentController.this.mReaderHelper.isTTK()) {

                            // The terminal runs the whole card exchange itself, so the operation
                            // is marked busy at once and this thread blocks in processTtk.
                            PaymentController.this.mIsPaymentInProgress = true;

                            PaymentController.this.mReaderHelper.setPaymentData(this.operation);
                            this.processTtk();

                            return;
                        }

                        //
                        // the external app performs the operation itself
                        //
                        if (PaymentController.this.mReaderHelper.isExtApp()) {

                            // The external app also runs the card exchange itself; processExtApp
                            // blocks until it answers.
                            PaymentController.this.mIsPaymentInProgress = true;

                            PaymentController.this.mReaderHelper.setPaymentData(this.operation);
                            this.processExtApp();

                            return;
                        }

                        //
                        // currently synchronous
                        //
                        synchronized (this.paymentLock) {
                            try {
                                //
                                // put swipe over chip
                                //
                                this.operation.setAllowSwipeOwerChip(PaymentController.this.mEmvRetriesCount >= PaymentController.MAX_EMV_RETRIES);

                                //
                                // request card and wait for it
                                //
                                PaymentController.this.mReaderHelper.reset();

                                PaymentController.this.mReaderHelper.startEMVonInsert = true;

                                // Pushes the accept flags, amount and currency to the reader
                                // before it asks for a card.
                                PaymentController.this.mReaderHelper.setPaymentData(this.operation);
                                PaymentController.this.mReaderHelper.requestInsertCard();

                                // A single wait: any card event, the EMV result or an interrupt
                                // wakes it, and the test prevents waiting when the EMV result is
                                // already there.
                                if (this.trResult == null) {
                                    this.paymentLock.wait();
                                }

                            } catch (InterruptedException e) {
                                //
                                // thread was interrupted, maybe to close
                                //
                                if (PaymentController.DEBUG)
                                    e.printStackTrace();
                                // An interrupt here means the operation was cancelled; finally
                                // clears the shared state.
                                return;
                            }
                        }
                    }

                    // Set once a card has been presented, so further reader card events are
                    // ignored.
                    PaymentController.this.mIsPaymentInProgress = true;

                    // Payments get a fresh upper-case UUID; reverses keep the ID of the
                    // transaction being reversed.
                    if (!PaymentController.this.isPaymentReverse())
                        this.operation.setTransactionID(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));

                    //
                    // process result after card reading (online or whatever)
                    // or continue simple payment
                    //
                    if (this.operation.getInputType() == PaymentInputType.NFC ||
                            this.operation.getInputType() == PaymentInputType.CHIP) {

                        // Chip and NFC need the online EMV exchange with the reader; everything
                        // else is submitted directly.
                        this.processChip();

                    } else { // SWIPE, etc

                        PaymentController.this.handleTransactionStarted(this.operation.getTransactionID());

                        // A card-not-present reverse of a card transaction, or of one with no
                        // recorded input type, tells the listener that card-not-present mode is
                        // being used.
                        if (PaymentController.this.isPaymentReverse() && ((ReverseOperation) this.operation).isCNP()) {
                            TransactionItem transactionItem = ((ReverseOperation) this.operation).getTran2Cancel();
                            if (transactionItem.getInputType() == null || transactionItem.getInputType().isCard()) {
                                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.SWITCH_TO_CNP));
                            }
                        }

                        // The server call runs on this worker thread and its result goes through
                        // the common handling.
                        this.handleOperationResult(this.operation.submit(PaymentController.this.getContext()));
                    }
                }
            } catch (PaymentControllerException ex) {
                if (PaymentController.DEBUG)
                    ex.printStackTrace();
                // Failures thrown by TTK processing or preparation reach the listener as
                // INTERNAL_ERROR.
                PaymentController.this.handleError(PaymentError.INTERNAL_ERROR, ex.getMessage());
            } finally {
                // Clears the busy flag and the worker slot on every path, including early returns.
                PaymentController.this.mIsPaymentInProgress = false;
                PaymentController.this.mPaymentWorker = null;

            }
        }

        private void processChip() {
            try {

                // The chip transaction type comes from the operation and is passed to the reader
                // when EMV starts.
                IReaderHandler.ChipTransactionType chtt = this.operation.getChipTransactionType();

                //
                // process result after card reading (online or whatever)
                //
                if (this.trResult == null) {
                    boolean interrupted = false;

                    synchronized (this.paymentLock) {
                        try {
                            // Only chip needs an explicit start; for NFC the reader is already
                            // running the exchange. Starting inside the lock means reader
                            // callbacks cannot notify before the wait begins.
                            if (this.operation.getInputType() == PaymentInputType.CHIP)
                                PaymentController.this.mReaderHelper.startEMV(chtt, this.operation.getAmount(),
                                        String.valueOf(this.operation.getCurrency().getCode()), this.operation.getCurrency().getE());

                            //
                            // await card
                            //
                            while (this.operation.getReaderData() == null && this.trResult == null) {
                                // Waits in a loop until the reader hands over card data through
                                // onProcessOnline or ends the exchange.
                                this.paymentLock.wait();
                            }
                        } catch (InterruptedException e) {
                            if (PaymentController.DEBUG)
                                e.printStackTrace();
                            interrupted = true;
                        }
                    }

                    // Goes online only when card data arrived and the reader has not already
                    // finished.
                    if (!interrupted && this.operation.getReaderData() != null && this.trResult == null) {
                        // paymentLock is held while the response is handed to the reader, so the
                        // reader's next onEMVFinished call blocks until the wait below releases
                        // the lock and cannot be missed.
                        synchronized (this.paymentLock) {


                            //
                            // process online
                            // and wait for next EMV messages
                            //
                            synchronized (PaymentController.this.mReaderHelper.lock) {
                                // The server reply, or null on failure, becomes the reader's
                                // online response.
                                PaymentController.this.mReaderHelper.processOnlineResult = this.processOnline();

                                // Releases the reader thread waiting in onProcessOnline.
                                PaymentController.this.mReaderHelper.lock.notifyAll();
                            }

                            try {
                                // Waits for notifyEmvFinished after the reader has processed the
                                // online response.
                                this.paymentLock.wait();
                            } catch (InterruptedException e) {
                                if (PaymentController.DEBUG)
                                    e.printStackTrace();
                            }

                        }
                    }
                }

                //
                // process emv finish
                //
                if (!PaymentController.this.isDeferred()) {

                    // Linked cards, schedules and reverses always use the single-step finish,
                    // whatever the single-step setting says.
                    if (PaymentController.this.isSingleStepEMV() || PaymentController.this.isAttach()
                            || PaymentController.this.isRegularPayment() || PaymentController.this.isPaymentReverse()) {

                        this.finishSingleStep();

                    } else {
                        this.finishEMV();
                    }
                } else {

                    // A deferred operation makes no server call: with card data it produces the
                    // offline result, without data it is an EMV error.
                    if (this.operation.getReaderData() == null) {
                        this.handleEMVError();
                    } else {
                        this.handleOperationResult(null);
                    }
                }

            } finally {

                // Counted whatever the outcome, so repeated chip failures eventually allow swipe.
                PaymentController.this.mEmvRetriesCount++;

                // Lets card insert and tap events reach a worker again after startEMV turned them
                // off.
                PaymentController.this.mReaderHelper.startEMVonInsert = true;
            }
        }


        private String processOnline() {
            // The listener hears that the transaction started just before the card data goes to
            // the server.
            PaymentController.this.handleTransactionStarted(this.operation.getTransactionID());

            if (PaymentController.this.isDeferred()) {
                return "8A023030"; // authorisation response code "00"
            }

            //
            // use same method for another op now
            //
            this.emvSubmitResult = this.operation.submit(PaymentController.this.getContext());

            if (this.emvSubmitResult != null && this.emvSubmitResult.isValid()) {

                String processingResult =
                        this.emvSubmitResult.getProcessingResult();

                if (this.emvSubmitResult.getTransaction() != null) {

                    TransactionItem transaction = this.emvSubmitResult.getTransaction();

                    // The server's transaction ID replaces the locally made UUID, so later confirm
                    // and history calls use the server's ID.
                    this.operation.setTransactionID(transaction.getID());
                }

                // This processing result is the response the reader needs to finish the EMV
                // exchange.
                return processingResult;
            }

            // Null makes the reader finish without an online response; the finish step then
            // reports the failure.
            return null;
        }

        private APIClient.APISendMessageResult emvConfirm() {
            //
            // confirm sending issue
            //
            APIClient.APISendMessageResult newMessageResult = null;
            int retryCount = 0;

            // Up to three attempts, repeated only while no reply came back.
            while (newMessageResult == null && retryCount++ < 3) {

                newMessageResult = APIClient.Payment.emvConfirm(PaymentController.this.getContext(),
                        PaymentController.this.mSessionData, this.operation.getTransactionID(), this.trResult, this.batchData);

                // After no reply or code -1 it waits one second; a -1 reply is not null, so it
                // ends the loop after that pause: no reply, then -1, returns the -1 reply after
                // two pauses.
                if (newMessageResult == null || newMessageResult.getErrorCode() == -1) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt stops the attempts and returns whatever was received.
                        break;
                    }
                }
            }

            return newMessageResult;
        }

        private void finishEMV() {

            // The confirm is sent first, whatever happened online, so the server learns the
            // reader's final result.
            APIClient.APISendMessageResult newMessageResult = this.emvConfirm();

            if (this.emvSubmitResult == null || !this.emvSubmitResult.isValid()) {
                //
                // no valid result of the emv submit
                //
                if (this.operation.getReaderData() == null) {

                    this.handleEMVError();

                } else {
                    //
                    // have paymentInfo => CARD_TIMEOUT
                    //
                    this.handleOperationResult(this.emvSubmitResult);
                }

            } else if (this.trResult != ReaderListener.TransactionResult.APPROVED) {
                //
                // reversal
                //
                if (newMessageResult != null) {

                    PaymentController.this.handleServerError(newMessageResult);

                    if (PaymentController.this.isRepeatOnError()) {

                        this.retry();
                    }

                } else {
                    //
                    // internal error
                    //
                    this.handleEMVError();
                }
            } else {
                //
                // emv status is ok
                //
                this.handleOperationResult(newMessageResult);
            }
        }

        private void finishSingleStep() {

            // The confirm is sent on a separate thread and its reply is ignored, so the listener
            // gets the result without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    PaymentWorker.this.emvConfirm();

                }
            }, "SingleStepFinalizeThread").start();

            // Failure is reported only when neither the server nor the reader gave anything;
            // otherwise the submit result is handled, including a null one.
            if (this.emvSubmitResult == null && this.operation.getReaderData() == null) {
                this.handleEMVError();
            } else {
                this.handleOperationResult(this.emvSubmitResult);
            }
        }

        private void processTtk() throws PaymentControllerException {
            // Only payments and reverses can run on the terminal; everything else fails at once as
            // TTK_FAILED.
            if (PaymentController.this.isPayment() || PaymentController.this.isPaymentReverse()) {
                try {
                    // STARTED is sent with no transaction ID, because the terminal's reference is
                    // not known yet.
                    PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED));
                    ITtkReaderHandler.PaymentOperationResult result;
                    if (PaymentController.this.isPaymentReverse()) {
                        // A cancel becomes a void on the terminal and any other reverse a refund;
                        // each first pushes the current settings to the terminal.
                        if (((ReverseOperation) this.operation).getAction() == ReverseAction.CANCEL)
                            result = PaymentController.this.mReaderHelper.ttkVoid();
                        else
                            result = PaymentController.this.mReaderHelper.ttkRefund();
                    } else
                        result = PaymentController.this.mReaderHelper.ttkSale();
                    // A terminal approval without a non-blank RRN is a failure.
                    if (result == null || !result.isSuccess() || result.getRrn() == null || result.getRrn().trim().length() <= 0)
                        PaymentController.this.handleTtkFailed(result);
                    else {
                        // The RRN becomes the external operation ID: the server submit carries it,
                        // and handleOperationResult later requires the server transaction's RRN to
                        // match it.
                        this.operation.setExtOperationID(result.getRrn());
                        this.handleOperationResult(this.operation.submit(this.appContext));
                    }
                } catch (PaymentControllerException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // Any other failure is wrapped and ends in run as INTERNAL_ERROR.
                    throw new PaymentException(ex);
                }
            } else {
                //
                // another operation is special
                //
                PaymentController.this.handleTtkFailed(null);
            }
        }

        private void processExtApp() {
            // Linking a card is done entirely by the external app, and its answer is turned into a
            // linked-card result without a server call.
            if (PaymentController.this.isAttach()) {
                IExternalAppReaderHandler.PaymentOperationResult result = PaymentController.this.mReaderHelper.extAppCreateLinkedCard((AttachCardContext) this.operation.getOperationContext());
                if ((result == null) || !result.isSuccess()) {
                    PaymentController.this.handleExtAppFailed(result);
                } else {
                    this.handleOperationResult(APICreateLinkedCardResult.FromExtApp(result));
                }
            }else if (PaymentController.this.isPayment() || PaymentController.this.isPaymentReverse()) {
                // STARTED is sent with no transaction ID, as for the terminal path.
                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED));

                IExternalAppReaderHandler.PaymentOperationResult result = null;
                if (PaymentController.this.isPaymentReverse()) {
                    if (((ReverseOperation) this.operation).getAction() == ReverseAction.CANCEL)
                        result = PaymentController.this.mReaderHelper.extAppVoid((ReversePaymentContext) this.operation.getOperationContext());
                    else
                        result = PaymentController.this.mReaderHelper.extAppRefund((ReversePaymentContext) this.operation.getOperationContext());
                } else {
                    result = PaymentController.this.mReaderHelper.extAppSale((PaymentContext) this.operation.getOperationContext());
                }

                // Success needs the app's transaction ID, which becomes the external operation ID
                // and must later match the server transaction's ID.
                if ((result == null) || !result.isSuccess() || !StringUtils.isNotEmpty(result.getResultTranID())) {
                    PaymentController.this.handleExtAppFailed(result);
                } else {
                    this.operation.setExtOperationID(result.getResultTranID());
                    this.handleOperationResult(this.operation.submit(this.appContext));
                }
            } else {
                //
                // another operation is special
                //
                PaymentController.this.handleExtAppFailed(null);
            }
        }

        private void handleOperationResult(APIPaymentActionResult operationResult) {
            // Deferred operations never reach the server: the result holds the card hash, the
            // local ID and encoded data for submitDeferred.
            if (PaymentController.this.isDeferred()) {
                //
                // generate invoice
                //
                PaymentResultContext sdkResult = null;

                sdkResult = new PaymentResultContext();
                sdkResult.setCardHash(this.operation.getHashPan());
                sdkResult.setTranId(this.operation.getTransactionID());

                String deferredDataString = null;

                // A payment is stored as JSON text with an invoice built from the POS ID and
                // creation time; other operations are stored as the serialized context.
                if(this.operation.getOperationContext() instanceof PaymentContext){
                    try{
                        PaymentContext ctx = (PaymentContext)this.operation.getOperationContext();

                        Date created = ctx.getCreated();
                        int posID = PaymentController.this.getPosID(PaymentController.this.getContext());

                        // Both values are needed for the invoice; if either is missing the
                        // deferred payment fails with DEFERRED_FAILED.
                        if (created != null && posID > 0) {
                            ctx.setDeferredInvoice(InvoiceBuilder.build(posID, created));

                            JSONObject json = ctx.toJSON();

                            if (json != null) {
                                deferredDataString = json.toString();
                            }
                        }else
                            throw new ProcessingException("Account data not found, auth required");
                    }catch (Exception ex){
                        PaymentController.this.handleError(PaymentError.DEFERRED_FAILED, ex.getMessage());
                        return;
                    }
                }

                sdkResult.setDeferredData(PaymentController.this.serializeAndEncode(deferredDataString==null?this.operation.getOperationContext() : deferredDataString));

                PaymentController.this.handlePaymentFinish(sdkResult);
            } else {
                ReaderType activeReaderType = PaymentController.this.getReaderType();

                // True when the terminal or the external app performed the operation, which
                // changes how a lost result is looked up and reported.
                boolean isTTKPayment = this.operation.requireReader() && (activeReaderType.isTTK() || activeReaderType.isExternalApp());

                //
                // null or response is invalid => try get status
                //
                if (operationResult == null &&
                        PaymentController.this.isPayment() &&
                        !StringUtils.isEmpty(isTTKPayment ? this.operation.getExtOperationID() : this.operation.getTransactionID())) {
                    //
                    // Wait for up operationResult for CONNECTION_LOST_TIMEOUT seconds
                    //
                    if (PaymentController.CONNECTION_LOST_TIMEOUT > 0) {
                        //
                        // Asynchronously get transaction history
                        //
                        final boolean ttkOrExtApp = isTTKPayment;

                        Callable<APIGetHistoryResult> task = new Callable<APIGetHistoryResult>() {
                            @Override
                            public APIGetHistoryResult call() throws Exception {
                                APIGetHistoryResult historyResult = null;

                                do {
                                    // The terminal's reference is an RRN, so it is searched by
                                    // RRN; the external app's ID is searched as a transaction ID.
                                    if (ttkOrExtApp && activeReaderType.isTTK()) {
                                        historyResult = APIClient.Report.getTransactionByRRN(PaymentWorker.this.appContext, PaymentController.this.mSessionData, PaymentWorker.this.operation.getExtOperationID());
                                    } else {
                                        historyResult = APIClient.Report.getTransactionByID(PaymentWorker.this.appContext, PaymentController.this.mSessionData, ttkOrExtApp ? PaymentWorker.this.operation.getExtOperationID() : PaymentWorker.this.operation.getTransactionID());
                                    }

                                    // Polls every 500 ms while there is no reply or the server
                                    // still lists in-process transactions; with the default 30
                                    // seconds that is at most about 60 polls.
                                    if (historyResult == null ||
                                            (historyResult.getInProcessTransactions() != null && historyResult.getInProcessTransactions().size() != 0)) {
                                        Thread.sleep(500);
                                    } else {
                                        break;
                                    }
                                } while (true);

                                return historyResult;
                            }
                        };

                        FutureTask<APIGetHistoryResult> futureTask = null;
                        ExecutorService pool = null;

                        try {
                            futureTask = new FutureTask<>(task);
                            pool = Executors.newFixedThreadPool(1);
                            pool.execute(futureTask);
                            // On timeout or any failure the result stays null and the error path
                            // below reports it.
                            APIGetHistoryResult submitHistoryResult = futureTask.get(PaymentController.CONNECTION_LOST_TIMEOUT, TimeUnit.SECONDS);

                            if (submitHistoryResult != null) {
                                operationResult = APIPaymentActionResult.FromGetHistory(submitHistoryResult);
                            }
                        } catch (Exception e) {
                            if (PaymentController.DEBUG)
                                e.printStackTrace();
                        } finally {
                            // Stops the polling thread if it is still running, so it does not keep
                            // calling the server.
                            if (futureTask != null && !futureTask.isDone()) {
                                futureTask.cancel(true);
                            }
                            if (pool != null) {
                                pool.shutdown();
                            }
                        }
                    } else if (PaymentController.CONNECTION_LOST_RETRIES > 0) {
                        APIGetHistoryResult submitHistoryResult;

                        // Fallback when polling is turned off: a fixed number of direct lookups by
                        // local transaction ID, stopping at the first reply.
                        for (int i = 0; i < PaymentController.CONNECTION_LOST_RETRIES; i++) {
                            //
                            // Synchronous several attempts to get transaction history
                            //
                            submitHistoryResult = APIClient.Report.getTransactionByID(this.appContext, PaymentController.this.mSessionData, this.operation.getTransactionID());

                            if (submitHistoryResult != null) {
                                operationResult = APIPaymentActionResult.FromGetHistory(submitHistoryResult);
                                break;
                            }
                        }
                    }

                    //
                    // History result without transactions
                    //
                    if (operationResult != null && operationResult.getTransaction() == null) {
                        if (isTTKPayment) {
                            PaymentController.this.handleError(PaymentError.RESUBMIT_FAILED, this.operation.getExtOperationID());
                        } else {
                            PaymentController.this.handleError(PaymentError.CONNECTION_ERROR, null);
                        }
                        return;
                    }
                }

                // Confirm replies from finishEMV are judged by isEMVConfirmValid; all other
                // results must be present and valid.
                if ((operationResult instanceof APIClient.APISendMessageResult) ?
                        this.isEMVConfirmValid((APIClient.APISendMessageResult) operationResult) :
                        (operationResult != null && operationResult.isValid())) {

                    PaymentResultContext sdkResult = new PaymentResultContext();

                    if (PaymentController.this.isAttach()) {

                        APICreateLinkedCardResult submitResult = (APICreateLinkedCardResult) operationResult;

                        // Only the first created card is reported.
                        if (submitResult.getCreatedCards() != null && submitResult.getCreatedCards().size() > 0)
                            sdkResult.setAttachedCard((LinkedCard) submitResult.getCreatedCards().get(0));

                    } else if (PaymentController.this.isRegularPayment()) {
                        APIClient.APIScheduleSubmitResult scheduleResult = (APIClient.APIScheduleSubmitResult) operationResult;
                        sdkResult.setScheduleItem(scheduleResult.getSchedule());
                        // Schedules are always reported as needing a signature.
                        sdkResult.setRequiresSignature(true);
                    } else {
                        TransactionItem transactionItem = operationResult.getTransaction();

                        // A valid reply without a transaction ID is still a failure.
                        if (transactionItem == null || StringUtils.isEmpty(transactionItem.getID())) {
                            PaymentController.this.handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                            return;
                        }

                        // For terminal and app payments the server transaction must match the
                        // external reference, RRN for TTK and transaction ID for the external app,
                        // so a wrong history match is not reported as success.
                        if (this.operation.getExtOperationID() != null) {
                            String TranID = null;

                            if (PaymentController.this.mReaderHelper.isTTK())
                                TranID = transactionItem.getRRN();
                            else if (PaymentController.this.mReaderHelper.isExtApp())
                                TranID = transactionItem.getID();

                            if (!this.operation.getExtOperationID().equals(TranID)) {
                                PaymentController.this.handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                                return;
                            }
                        }

                        sdkResult.setTransactionItem(transactionItem);
                        sdkResult.setEmvData(transactionItem.getEMVData());
                        sdkResult.setTerminalName(transactionItem.getTerminalName());
                        sdkResult.setRequiresSignature(transactionItem.getSignatureRequired());
                    }

                    PaymentController.this.handlePaymentFinish(sdkResult);
                } else if (PaymentController.this.isPaymentReverse() &&
                        operationResult != null &&
                        operationResult.getErrorCode() == CANCELLATION_TIMEOUT_ERROR &&
                        PaymentController.this.handleCancellationTimeout()) {

                    ((ReverseOperation) this.operation).setAction(ReverseAction.RETURN);

                    this.retry();

                } else {

                    // Terminal and app failures report the external reference, so the payment can
                    // be traced on the device.
                    if (isTTKPayment) {
                        PaymentController.this.handleError(PaymentError.RESUBMIT_FAILED, this.operation.getExtOperationID());
                    } else {
                        PaymentController.this.handleServerError(operationResult);
                    }

                    //
                    // retry only if a card was swiped or inserted
                    //
                    if (PaymentController.this.isRepeatOnError()
                            && this.operation.getInputType() != null && this.operation.getInputType().isCard()) {
                        this.retry();
                    }
                }
            }
        }

        private void retry() {
            //
            // ask to eject the card before the next attempt
            //
            if (this.operation.getInputType() == PaymentInputType.CHIP
                    || this.operation.getInputType() == PaymentInputType.NFC) {

                PaymentController.this.mPaymentHandler.sendMessage(
                        PaymentController.this.mPaymentHandler.obtainMessage(
                                PaymentHandler.READER_EVENT,
                                ReaderEvent.EJECT_CARD.ordinal(), 0));

                try {
                    Thread.sleep(EMV_RETRY_TIMEOUT);
                } catch (InterruptedException e) {
                    if (PaymentController.DEBUG)
                        e.printStackTrace();
                    // An interrupt during the wait cancels the retry.
                    return;
                }
            }

            // The operation is reset for another attempt and run by a new worker, which waits for
            // this one to finish.
            this.operation.prepareRetry();

            (new PaymentWorker(this.appContext, this.operation)).start();
        }
    }

    /**
     * Wraps the active reader back-end and receives its callbacks, turning them into worker
     * wake-ups and listener messages; at most one of the three handler fields is set after
     * setReaderHandler runs.
     */
    private class ReaderHelper implements ReaderListener {
        /**
         * Pairs onProcessOnline on the reader thread with processChip on the worker: the reader
         * waits on it until the worker has stored processOnlineResult.
         */
        private final Object lock = new Object();
        /**
         * Used by onSelectApplication to wait for the application chosen on a helper thread.
         */
        private final Object selectAppLock = new Object();
        private IReaderHandler readerHandler;
        private ITtkReaderHandler ttkReaderHandler;
        private IExternalAppReaderHandler extAppReaderHandler;
        private ReaderType readerType;
        private ConfigData configData;
        private Configuration configuration;
        /**
         * Controls whether chip insert and NFC tap events are passed to the worker; startEMV
         * clears it, and processChip and a reconnect set it again.
         */
        private boolean startEMVonInsert = true;
        /**
         * Reader details from the last successful init, attached to card data by setReaderData.
         */
        private ReaderInfo readerInfo;
        /**
         * The online response for the reader, written by the worker under lock and read by
         * onProcessOnline.
         */
        private String processOnlineResult;

        public ReaderHelper() {
            try {
                // Built-in reader configuration; a parse failure leaves configuration null and is
                // only logged.
                this.configuration = Configuration.getDefault();
            } catch (JSONException e) {
                if (PaymentController.DEBUG)
                    e.printStackTrace();
            }
        }

        /**
         * Synchronized, so two callers cannot switch readers at the same time.
         */
        private synchronized void setReaderHandler(final Context context, final ReaderType readerType, final String deviceAddress, final String f_config) {

            final Object initMonitor = new Object();

            Runnable init = new Runnable() {
                @Override
                public void run() {
                    // same type and address -> make nothing
                    if (ReaderHelper.this.readerType == readerType && deviceAddress != null && deviceAddress.equals(PaymentController.this.mBtReaderAddress)) {
                        if (ReaderHelper.this.readerType.isTTK()) {
                            PaymentController.this.mBtReaderAddress = deviceAddress;
                        }
                        return;
                    }

                    // else -> stop current handler and switch to new one
                    if (ReaderHelper.this.readerHandler != null) {
                        // The old handlers' listeners are removed before they are stopped, so
                        // their final callbacks do not reach this helper.
                        ReaderHelper.this.readerHandler.setListener(null);
                        ReaderHelper.this.readerHandler.stop();
                    }
                    if (ReaderHelper.this.ttkReaderHandler != null) {
                        ReaderHelper.this.ttkReaderHandler.setListener(null);
                        ReaderHelper.this.ttkReaderHandler.stop();
                    }
                    if (ReaderHelper.this.extAppReaderHandler != null) {
                        ReaderHelper.this.extAppReaderHandler.setListener(null);
                        ReaderHelper.this.extAppReaderHandler.stop();
                    }

                    if (f_config == null && ReaderHelper.this.configuration != null) {
                        ReaderHelper.this.configuration.getConfiguration(Build.MANUFACTURER, Build.MODEL);
                    }

                    // All handler fields are cleared first, so after this only the handler made
                    // for the new type is set.
                    ReaderHelper.this.readerType = readerType;
                    ReaderHelper.this.readerHandler = null;
                    ReaderHelper.this.ttkReaderHandler = null;
                    ReaderHelper.this.extAppReaderHandler = null;
                    ReaderHelper.this.readerInfo = null;

                    PaymentController.this.mBtReaderAddress = deviceAddress;

                    if (readerType == null) {
                        ReaderHelper.this.readerHandler = null;
                    } else {
                        // a reader without USB support cannot use the USB mode address
                        if (!ReaderHelper.this.readerType.isUsbSupported() && PaymentController.this.mBtReaderAddress != null
                                && PaymentController.this.mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY))
                            PaymentController.this.mBtReaderAddress = "";

                        switch (readerType) {
                            case P17:
                            // P17 gets the address and switches to USB when the address equals
                            // USB_MODE_KEY.
                            ReaderHelper.this.readerHandler = new QPOSMiniHandler(context, ReaderHelper.this.outerController().mBtReaderAddress, ReaderHelper.this, PaymentController.this.mBtReaderAddress != null && PaymentController.this.mBtReaderAddress.equalsIgnoreCase(USB_MODE_KEY));
                            break;
                            case TTK:
                                // TTK and SoftPOS handlers are shared instances fetched from their
                                // classes, not created here.
                                ReaderHelper.this.ttkReaderHandler = TtkClient.getInstance(context, ReaderHelper.this);
                                break;
                            case SOFTPOS:
                                ReaderHelper.this.extAppReaderHandler = SoftposReader.getInstance(context);
                                break;
                            default:
                                // unknown types
                                break;
                        }
                    }
                }
            };

            // handlers are created on the main thread, the calling thread waits for completion
            if (Looper.getMainLooper() == Looper.myLooper()) {
                init.run();
            } else {
                // The monitor is taken before posting, and the posted task needs it too, so the
                // task can only run once wait below has released it; its notifyAll therefore
                // cannot come before the wait.
                synchronized (initMonitor) {
                    try {

                        PaymentController.this.mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (initMonitor) {
                                    try {
                                        init.run();
                                    } catch (Exception ex) {
                                        if (PaymentController.DEBUG)
                                            ex.printStackTrace();
                                    } finally {
                                        initMonitor.notifyAll();
                                    }
                                }
                            }
                        });

                        // Blocks the calling thread until the main thread has built the handler,
                        // so the caller sees the new reader on return.
                        initMonitor.wait();

                    } catch (final Exception ex) {
                        if (PaymentController.DEBUG)
                            ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Variant that picks a bonded Bluetooth device by index; non-wireless readers get a null
         * address, and a null type does nothing here. An index out of range throws.
         */
        public void setReaderHandler(Context context, ReaderType readerType, int btDeviceIndex, String config) {
            String address = null;

            if (readerType != null) {
                if (readerType.isWireless()) {
                    ArrayList<BluetoothDevice> devices = getBluetoothDevices(context);
                    address = devices.get(btDeviceIndex).getAddress();
                }

                this.setReaderHandler(context, readerType, address, config);
            }
        }

        public boolean isTTK() {
            return this.ttkReaderHandler != null;
        }

        public boolean isExtApp() {
            return this.extAppReaderHandler != null;
        }

        public boolean applyTtkSettings(String address) throws PaymentControllerException {
            return this.applyTtkSettings(address, false);
        }

        public boolean applyTtkSettings(String address, boolean override) throws PaymentControllerException {
            // Without a session the terminal gets empty credentials.
            String email = PaymentController.this.mSessionData == null ? "" : PaymentController.this.mSessionData.getEmail();
            String password = PaymentController.this.mSessionData == null ? "" : PaymentController.this.mSessionData.getPassword();
            int posID = PaymentController.this.getPosID(PaymentController.this.getContext());
            Settings settings = new Settings().setEmail(email).setPassword(password).setPosID(String.valueOf(posID));
            // Default host and port come from Settings and are replaced only by a non-blank
            // address.
            int port = settings.getPort();
            String host = settings.getHost();

            if (address != null && address.trim().length() > 0) {
                // The address is split at the first colon: the part before must be IPv4 text, and
                // the part after, if present, is the port; without a colon the default port stays.
                String[] values = address.split(":", 2);

                if (values.length <= 0)
                    throw new PaymentControllerException("invalid address");

                if (!PaymentController.ipPattern.matcher(values[0]).matches())
                    throw new PaymentControllerException("invalid host address");

                host = values[0];

                if (values.length > 1) {
                    try {
                        port = Integer.parseInt(values[1]);
                    } catch (NumberFormatException ex) {
                        throw new PaymentControllerException("invalid port");
                    }
                }

                // Ports above 65535 are rejected.
                if (port > 65535)
                    throw new PaymentControllerException("invalid port");
            }

            settings.setHost(host);
            settings.setPort(port);

            // Settings are sent only when they differ from the terminal's current ones, or when
            // override is set, as auth does.
            if (!settings.equals(this.ttkReaderHandler.getSettings()) || override)
                return this.ttkReaderHandler.setSettings(settings);
            else
                return true;
        }

        public boolean applyExtAppSettings() {
            if (this.readerType == ReaderType.SOFTPOS) {
                // The login is the e-mail, or the e-mail and the session instance joined by a
                // colon when an instance is set.
                String email = (PaymentController.this.mSessionData == null) ? ""
                        : ((PaymentController.this.mSessionData.getInstance() == null) ?  PaymentController.this.mSessionData.getEmail() : PaymentController.this.mSessionData.getEmail()+":"+PaymentController.this.mSessionData.getInstance());
                String password = (PaymentController.this.mSessionData == null) ? null : PaymentController.this.mSessionData.getPassword();

                ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings settings = new ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings()
                        .setLogin(email).setSecretKey(password);

                return this.extAppReaderHandler.setSettings(settings);
            }
            // Any other reader type gets false, so every ext app operation returns null.
            return false;
        }

        public boolean isConnected() {
            // The external app is checked first, then TTK, then the card reader handler.
            return this.isExtApp() ? this.extAppReaderHandler.isConnected() : (this.isTTK() ? this.ttkReaderHandler.isConnected() : (this.readerHandler != null && this.readerHandler.isConnected()));
        }

        public void setPaymentData(AbstractOperation operation) {

            if (this.readerHandler != null || this.isTTK()) {

                if (this.readerHandler != null) {
                    // The operation's accepted input types are the starting point for the reader's
                    // accept flags.
                    boolean outputEMV = operation.acceptEMV();
                    boolean outputNFC = operation.acceptNFC();
                    boolean outputSwipe = operation.acceptSwipe();

                    if (!this.isTTK() && !this.isExtApp()) {

                        String acquirerCode = operation.getAcquirerCode();

                        // With an acquirer code and an auth result, only input types offered by
                        // that acquirer's payment options stay on: an acquirer with CHIP and NFC
                        // options turns swipe off.
                        if (acquirerCode != null && acquirerCode.length() > 0
                                && PaymentController.this.mSessionData != null && PaymentController.this.mSessionData.getAuthResult() != null) {
                            try {
                                List<Account.PaymentOption> options = PaymentController.this.mSessionData.getAuthResult().getAccount().getPaymentOptions();

                                if (options != null) {
                                    Set<PaymentInputType> paymentInputTypes = new HashSet<>();

                                    for (Account.PaymentOption po : options) {
                                        if (po.getCode().equals(acquirerCode))
                                            paymentInputTypes.add(po.getInputType());
                                    }

                                    outputNFC &= paymentInputTypes.contains(PaymentInputType.NFC);
                                    outputEMV &= paymentInputTypes.contains(PaymentInputType.CHIP);
                                    outputSwipe &= paymentInputTypes.contains(PaymentInputType.SWIPE);
                                }
                            } catch (Exception ex) {
                                if (PaymentController.DEBUG)
                                    ex.printStackTrace();
                            }
                        }
                    }

                    this.readerHandler.setAcceptEMV(outputEMV);
                    this.readerHandler.setAcceptNFC(outputNFC);
                    this.readerHandler.setAcceptSwipe(outputSwipe);
                }

                if (operation != null) {
                    double ttkAmount = operation.getAmount();
                    // A missing currency is treated as two decimals with no code or name.
                    int ttkE = operation.getCurrency() == null ? 2 : operation.getCurrency().getE();
                    String ttkCurrencyCode = operation.getCurrency() == null ? null : String.valueOf(operation.getCurrency().getCode());
                    String ttkCurrencyName = operation.getCurrency() == null ? null : operation.getCurrency().name();
                    int ern = operation.getERN();
                    String description = operation.getDescription();

                    // A reverse passes the RRN of the transaction being reversed so the terminal
                    // can reference it.
                    String referenceTranID = PaymentController.this.isPaymentReverse() ?
                            ((ReverseOperation) operation).getTran2Cancel().getRRN() : null;

                    String externalId = operation.getExtID();

                    if (!this.isExtApp()) {
                        if (this.isTTK()) {
                            int posID = PaymentController.this.getPosID(PaymentController.this.getContext());

                            // The terminal gets the amount rounded down to the currency's
                            // decimals: 10.129 with two decimals becomes 10.12.
                            this.ttkReaderHandler.setTransactionData(String.valueOf(posID), ern, referenceTranID, externalId, BigDecimal.valueOf(ttkAmount).setScale(ttkE, BigDecimal.ROUND_DOWN), ttkCurrencyCode, description);
                        } else {
                            if (PaymentController.this.mNfcLimitUnscaled != null) {
                                // The limit in minor units is turned into major units: 100000 with
                                // two decimals becomes 1000.00. An amount of 1000.00 or more turns
                                // NFC off, while 999.99 keeps it.
                                BigDecimal limit = PaymentController.this.mNfcLimitUnscaled.setScale(ttkE, RoundingMode.HALF_UP).scaleByPowerOfTen(-1 * ttkE);
                                BigDecimal amount = BigDecimal.valueOf(ttkAmount).setScale(ttkE, RoundingMode.HALF_UP);

                                if (limit.compareTo(amount) <= 0)
                                    this.readerHandler.setAcceptNFC(false);
                            }
                            this.readerHandler.setAmount(operation.getChipTransactionType(), ttkAmount, ttkCurrencyCode, ttkE);
                            this.readerHandler.setCurrencyName(ttkCurrencyName);
                        }
                    }
                }
            }
        }

        public void reset() {
            // Drops a stale online response so it cannot answer the next exchange.
            this.processOnlineResult = null;
        }

        public void start() {
            if (this.readerHandler != null) {
                this.readerHandler.setListener(this);
                this.readerHandler.start();
            } else if (this.ttkReaderHandler != null) {
                this.ttkReaderHandler.setListener(this);
                // A TTK client that is already connected reports init success at once instead of
                // starting again.
                if (this.ttkReaderHandler.isConnected()) {
                    this.onStopInit(true, null);
                } else {
                    this.ttkReaderHandler.start();
                }
            } else if (this.extAppReaderHandler != null) {
                this.extAppReaderHandler.setListener(this);
                this.extAppReaderHandler.start();
            }
        }

        public void stop() {
            if (this.readerHandler != null) {
                this.readerHandler.stop();
            }
            // Unlike start, stop tries every handler type.
            if (this.isTTK()) {
                this.ttkReaderHandler.stop();
            }
            if (this.isExtApp()) {
                this.extAppReaderHandler.stop();
            }
        }

        public void resume() {
            if (this.readerHandler != null) {
                this.readerHandler.setListener(this);
                this.readerHandler.resume();
            } else if (this.isTTK()) {
                this.ttkReaderHandler.setListener(this);
                if (this.ttkReaderHandler.isConnected()) {
                    this.onStopInit(true, null);
                } else {
                    this.ttkReaderHandler.start();
                }
            } else if (this.isExtApp()) {
                this.extAppReaderHandler.setListener(this);
                this.extAppReaderHandler.start();
            }
        }

        public void pause() {
            if (this.readerHandler != null) {
                // Card readers are paused; TTK and the external app only lose their listener and
                // keep running.
                this.readerHandler.pause();
            } else if (this.isTTK()) {
                this.ttkReaderHandler.setListener(null);
            } else if (this.isExtApp()) {
                this.extAppReaderHandler.setListener(null);
            }
        }

        public ITtkReaderHandler.PaymentOperationResult ttkSale() throws PaymentControllerException {
            // Settings are pushed to the terminal before every operation; null means no terminal
            // is set or the settings were refused.
            if (this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress))
                return this.ttkReaderHandler.sale();
            else
                return null;
        }

        public ITtkReaderHandler.PaymentOperationResult ttkVoid() throws PaymentControllerException {
            if (this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress))
                return this.ttkReaderHandler.void_();
            else
                return null;
        }

        public ITtkReaderHandler.PaymentOperationResult ttkRefund() throws PaymentControllerException {
            if (this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress))
                return this.ttkReaderHandler.refund();
            else
                return null;
        }

        public ITtkReaderHandler.Result ttkSettlement(String posID) throws PaymentControllerException {
            ITtkReaderHandler.Result result = null;
            int retryCount = 0;

            // Up to three attempts three seconds apart while the terminal gives no result and
            // accepts the settings.
            while (result == null && (retryCount++ < 3) && this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress)) {
                result = this.ttkReaderHandler.settlement(posID);

                if (result == null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        if (PaymentController.DEBUG)
                            e.printStackTrace();

                        // An interrupt ends the attempts with no result.
                        result = null;
                        break;
                    }
                }
            }
            return result;
        }

        //*********Payment external App**********//

        public IExternalAppReaderHandler.PaymentOperationResult extAppSale(PaymentContext ctx) {
            // Pushes the SoftPOS login first; null means no external app is set or the login was
            // not accepted.
            if (this.isExtApp() && this.applyExtAppSettings())
                return this.extAppReaderHandler.sale(ctx);
            else
                return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppVoid(ReversePaymentContext ctx) {
            if (this.isExtApp() && this.applyExtAppSettings())
                return this.extAppReaderHandler.void_(ctx);
            else
                return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppRefund(ReversePaymentContext ctx) {
            if (this.isExtApp() && this.applyExtAppSettings())
                return this.extAppReaderHandler.refund(ctx);
            else
                return null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppCreateLinkedCard(AttachCardContext ctx) {
            if (this.isExtApp() && this.applyExtAppSettings())
                return this.extAppReaderHandler.createLinkedCard(ctx);
            else
                return null;
        }

        public void beep(int times) {
            // Only QPOS-family readers support beeping.
            if (this.readerHandler != null && this.readerHandler instanceof QPOSHandler) {
                ((QPOSHandler) this.readerHandler).beep(times);

            }
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            // Losing the reader cancels any running operation.
            if (!isConnected)
                PaymentController.this.interrupt();

            // Connection changes are reported even during a payment, unlike other reader events.
            PaymentController.this.handleReaderEvent(isConnected ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);

            // Card events are passed on only while the reader is connected.
            this.startEMVonInsert = isConnected;
        }

        @Override
        public void onCardSwiped(String cardData) {
            // Card events count only before the operation is marked busy; later ones are ignored.
            if (!PaymentController.this.isPaymentInProgress()) {
                // Reads the accept flags of the current operation.
                if (!PaymentController.this.mOperation.acceptSwipe()) {
                    PaymentController.this.handleError(PaymentError.SWIPE_NOT_ALLOWED, null);
                } else {
                    PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);

                    if (PaymentController.this.mPaymentWorker != null)
                        PaymentController.this.mPaymentWorker.notifyCardSwiped(cardData);
                }
            }
        }

        @Override
        public void onEMVInserted() {
            if (!PaymentController.this.isPaymentInProgress()) {
                if (!PaymentController.this.mOperation.acceptEMV()) {
                    PaymentController.this.handleError(PaymentError.EMV_NOT_ALLOWED, null);
                } else {
                    // Forwarded only when the reader itself detects a chip and EMV has not been
                    // started yet.
                    if (this.readerHandler.canDetectChip() && this.startEMVonInsert) {
                        if (PaymentController.this.mPaymentWorker != null) {
                            PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);

                            PaymentController.this.mPaymentWorker.notifyCardInserted();
                        }
                    }
                }
            }
        }

        @Override
        public void onNFCDetected() {
            if (!PaymentController.this.isPaymentInProgress()) {
                if (!PaymentController.this.mOperation.acceptNFC()) {
                    PaymentController.this.handleError(PaymentError.NFC_NOT_ALLOWED, null);
                } else {
                    // Forwarded only while EMV has not been started by the worker.
                    if (this.startEMVonInsert) {
                        if (PaymentController.this.mPaymentWorker != null) {
                            PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED);

                            PaymentController.this.mPaymentWorker.notifyCardTapped();
                        }
                    }
                }
            }
        }

        @Override
        public void onEMVFinished(TransactionResult trResult, String batchData) {
            // Dropped when no worker is running.
            if (PaymentController.this.mPaymentWorker != null)
                PaymentController.this.mPaymentWorker.notifyEmvFinished(trResult, batchData);
        }

        @Override
        public int onSelectApplication(final List<String> aidList) {
            //
            // multi-app - select one
            //
            if (aidList.size() > 1) {
                // Several applications: the choice is made on a separate thread, because
                // handleSelectApplication may block in the listener, while this reader thread
                // waits on selectAppLock.
                synchronized (this.selectAppLock) {
                    class ResultWrapper {
                        Integer result = null;
                    }
                    final ResultWrapper resultWrapper = new ResultWrapper();

                    //
                    // ask the listener on a separate thread
                    //
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ReaderHelper.this.selectAppLock) {
                                resultWrapper.result = PaymentController.this.handleSelectApplication(aidList);
                                ReaderHelper.this.selectAppLock.notifyAll();
                            }
                        }
                    }, "SelectAppThread")).start();

                    // Waits until a choice is stored; an interrupt stores -1 so the loop ends.
                    while (resultWrapper.result == null) {
                        try {
                            this.selectAppLock.wait();
                        } catch (InterruptedException e) {
                            if (PaymentController.DEBUG)
                                e.printStackTrace();

                            resultWrapper.result = -1;
                        }
                    }

                    return (resultWrapper.result == null) ? -1 : resultWrapper.result;
                }
            }
            // With one application, or none, index 0 is used.
            return 0;
        }

        @Override
        public void onBatteryStatus(int batteryState) {
            PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.CHARGE_LEVEL, new Double(batteryState)));
        }

        @Override
        public void onError() {
            // Only a failed PAN read is reported, as a PAN event with null data; the other service
            // tasks ignore reader errors.
            if (PaymentController.this.mReaderServiceOperation != null) {
                switch (PaymentController.this.mReaderServiceOperation) {
                    case INJECT_KEYS:
                        break;
                    case CONFIG_EMV:
                        break;
                    case CONFIG_CAPK:
                        break;
                    case READ_CARD_PAN:
                        this.onPanReceived(null);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPinRequest(){
            if (PaymentController.this.mPaymentHandler != null)
                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.PIN_REQUEST));
        }

        @Override
        public void onEvent(ReaderEvent event){
            // Only bad swipe, low battery and card timeout are passed to the listener; other
            // events are dropped here.
            if (PaymentController.this.mPaymentHandler != null){
                Message message;
                if (event == ReaderEvent.BAD_SWIPE){
                    message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0);
                    PaymentController.this.mPaymentHandler.sendMessage(message);
                }
                else if (event == ReaderEvent.LOW_BATTERY){
                    message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0);
                    PaymentController.this.mPaymentHandler.sendMessage(message);
                }
                else if (event == ReaderEvent.CARD_TIMEOUT){
                    message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.CARD_TIMEOUT.ordinal(), 0);
                    PaymentController.this.mPaymentHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onPinEntered(String pan){
            if (PaymentController.this.mPaymentHandler != null)
                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.PIN_ENTERED));
        }

        @Override
        public void onPinPadPressed(PinPadKeyCode keyCode) {
            // The cancel key ends the reader's transaction and tells the listener the payment was
            // cancelled.
            if(keyCode == PinPadKeyCode.KEY_CANCEL){
                PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
                Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0);
                PaymentController.this.mPaymentHandler.sendMessage(message);
            }
        }

        @Override
        public void onPinTimeout(){
            PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PIN_TIMEOUT.ordinal(), 0);
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public String onProcessOnline(String tlv) {
            String result = null;

            // Runs on the reader's thread while the card waits for the server: the card data wakes
            // the worker, and this thread blocks on lock until processChip stores the reply.
            synchronized (this.lock) {
                //
                // process message
                // return response
                //
                synchronized (PaymentController.this.mPaymentWorker.paymentLock) {
                    // Storing the data satisfies the worker's wait loop in processChip.
                    PaymentController.this.mPaymentWorker.setReaderData(tlv);
                    PaymentController.this.mPaymentWorker.paymentLock.notifyAll();

                    if (PaymentController.this.mPaymentWorker.operation.getInputType() == PaymentInputType.NFC) {
                        // notify payment operation to proceed NFC
                        PaymentController.this.mPaymentWorker.paymentLock.notifyAll();
                    }
                }

                try {
                    // Woken by processChip with a reply, or by interrupt with none.
                    this.lock.wait();
                } catch (InterruptedException e) {
                    if (PaymentController.DEBUG)
                        e.printStackTrace();
                    return null;
                }

                // Null when the server failed or the operation was interrupted.
                result = this.processOnlineResult;
            }

            return result;
        }

        @Override
        public void onStartInit() {
            // Init progress is not reported during an operation.
            if (!PaymentController.this.isPaymentInProgress())
                PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.START_INIT);
        }

        @Override
        public void onStopInit(boolean isSuccess, ReaderInfo readerInfo) {
            if (!PaymentController.this.isPaymentInProgress()) {
                PaymentController.this.handleReaderEvent(isSuccess ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED, readerInfo == null ? null : readerInfo.values());

                // The reader info is kept only when init finished outside an operation.
                this.readerInfo = readerInfo;
            }
        }

        @Override
        public void onWaitingForCard() {
            if (!PaymentController.this.isPaymentInProgress())
                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
        }

        @Override
        public void onWaitingForCardCanceled() {
            // Cancelling the card wait ends the reader's transaction and is reported as a
            // cancelled payment.
            PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0);
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        public void startEMV(IReaderHandler.ChipTransactionType transactionType, double amount, String currencyCode, int e) {
            // Turns off forwarding of further insert and tap events while the EMV exchange runs.
            this.startEMVonInsert = false;

            if (this.readerHandler != null) {
                this.readerHandler.startEMVTransaction(transactionType, amount, currencyCode, e);
            }
        }

        public void requestInsertCard() {
            if (this.readerHandler != null) {
                this.readerHandler.requestInsertCard();
            }
        }

        /**
         * Card readers configure themselves; SoftPOS needs its login first; otherwise failure is
         * reported at once so the listener still gets AUTOCONFIG_FINISHED.
         */
        public void autoConfig() {
            if (this.readerHandler != null) {
                this.readerHandler.startAutoConfig();
            } else if (this.extAppReaderHandler instanceof SoftposReader && PaymentController.this.mReaderHelper.applyExtAppSettings()) {
                ((SoftposReader)this.extAppReaderHandler).startAutoConfig();
            } else {
                this.onAutoConfigError();
            }
        }

        public void requestSoftposRegistration(RegistrationCallback callback) {
            // Without a SoftPOS reader or its login, the callback gets onFailed(null).
            if (this.extAppReaderHandler instanceof SoftposReader && PaymentController.this.mReaderHelper.applyExtAppSettings()) {
                ((SoftposReader)this.extAppReaderHandler).startRegistration(callback);
            } else if (callback != null) {
                callback.onFailed(null);
            }
        }

        public void readCardPan(Currency currency) {
            if (this.readerHandler != null) {
                // Only swipe is accepted for a PAN read, and a nominal amount of 1.0 is set
                // because the reader needs one.
                this.readerHandler.setAcceptSwipe(true);
                this.readerHandler.setAcceptEMV(false);
                this.readerHandler.setAcceptNFC(false);
                this.readerHandler.setAmount(IReaderHandler.ChipTransactionType.SALE, 1.0d, String.valueOf(currency.getCode()), currency.getE());
                this.readerHandler.setCurrencyName(currency.name());
                this.readerHandler.readCardPan();
            }
        }

        @Override
        public void onAutoConfigProgress(double percent) {
            PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_PROGRESS, new Double(percent)));
        }

        @Override
        public void onAutoConfigFinished(String configString, boolean isDefault) {
            // Auto-config ending, successfully or not, clears the busy flag.
            PaymentController.this.mIsPaymentInProgress = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, true);
            bundle.putString(PaymentHandler.AutoconfigString, configString);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, isDefault);
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            message.setData(bundle);
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onAutoConfigError() {
            PaymentController.this.mIsPaymentInProgress = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.AutoconfigSuccess, false);
            bundle.putString(PaymentHandler.AutoconfigString, null);
            bundle.putBoolean(PaymentHandler.AutoconfigDefault, false);
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
            message.setData(bundle);
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        public void setCustomReaderParams(Hashtable<String,Object> config) {
            if (this.readerHandler != null) {
                this.readerHandler.setCustomReaderParams(config);
            }
            // Params also go to a SoftPOS reader when one is set.
            if (this.extAppReaderHandler != null && this.extAppReaderHandler instanceof SoftposReader) {
                ((SoftposReader)this.extAppReaderHandler).setCustomReaderParams(config);
            }
        }

        @Override
        public void onSearchMifareCardResult(Hashtable<String, String> value) {
            // The Mifare and NFC callbacks below each wrap the reader's result in a message for
            // the listener.
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.SEARCHMIFARECARD);
            message.obj = value;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onVerifyMifareCardResult(boolean res) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.VERIFYMIFARECARD);
            message.obj = res;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onWriteMifareCardResult(boolean res) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.WRITEMIFARECARD);
            message.obj = res;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onReadMifareCardResult(Hashtable<String, String> value) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READMIFARECARD);
            message.obj = value;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onOperateMifareCardResult(Hashtable<String, String> value) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.OPERATEMIFARECARD);
            message.obj = value;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onTransferMifareData(String value) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.TRANSFERMIFAREDATA);
            message.obj = value;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onFinishMifareCardResult(boolean res) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.FINISHMIFARECARD);
            message.obj = res;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean res) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.POWERONNFC);
            message.obj = res;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onReturnNFCApduResult(boolean res, String data, int len) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(PaymentHandler.NFCresult, res);
            bundle.putString(PaymentHandler.NFCapdu, data);
            bundle.putInt(PaymentHandler.NFCapdulen, len);
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.APDUNFC);
            message.setData(bundle);
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean res) {
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.POWEROFFNFC);
            message.obj = res;
            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onHashPanReceived(String panHash){

            // A deferred operation keeps the card hash, because its offline result reports it.
            if(PaymentController.this.mOperation != null && PaymentController.this.isDeferred()){
                PaymentController.this.mOperation.setHashPan(panHash);
            }

            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.CARDINFORECEIVED);
            message.arg1 = PaymentHandler.CARDINFORECEIVED_ARG_PAN_HASH;
            message.obj = panHash;

            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        @Override
        public void onPanReceived(String Pan){
            Message message = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.CARDINFORECEIVED);
            message.arg1 = PaymentHandler.CARDINFORECEIVED_ARG_PAN_PLAINTEXT;
            message.obj = Pan;

            PaymentController.this.mPaymentHandler.sendMessage(message);
        }

        /**
         * Holder for reader key and config data; reset clears the helper's reference to it.
         */
        private class ConfigData {
            String host;
            Hashtable<String, String> keysData;
            Hashtable<String,Object> configData;
            String readerInjectId;
        }

        final PaymentController outerController() {
            // Gives the helper's init code access to the outer controller.
            return PaymentController.this;
        }
    }

    private static class Preferences {
        /**
         * All values go to one private preferences file named after this class; commit writes
         * synchronously.
         */
        private static void setString(Context context, String id, String param) {
            SharedPreferences pref = context.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE);
            pref.edit().putString(id, param).commit();
        }

        private static String getString(Context context, String posId) {
            SharedPreferences pref = context.getSharedPreferences(PaymentController.class.getCanonicalName(), Context.MODE_PRIVATE);
            return pref.getString(posId, "");
        }

        static void setPosId(Context context, String email, int posId) {
            // The key is the e-mail followed by "/posID", so each login keeps its own cached POS
            // ID.
            setString(context, email + "/posID", String.valueOf(posId));
        }

        static Integer getPosId(Context context, String email) {
            String sPosId = getString(context, email + "/posID");
            try {
                // A missing key reads as "", which fails to parse, so 0 is returned, the same
                // value as for no account.
                return Integer.parseInt(sPosId);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    }

    /**
     * Builds deferred invoice codes from a time and POS ID, using a 32-character alphabet as
     * base-32 digits.
     */
    private static class InvoiceBuilder {
        private static final Calendar m_dtOrigin;
        /**
         * 23 letters and 9 digits give 32 symbols; "A" is digit zero.
         */
        private static final String baseChars = "ABCDEFGHKLMNOPQRSTUVXYZ123456789";

        static {
            m_dtOrigin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            m_dtOrigin.clear();
            // Fields are cleared first so the origin is exactly midnight UTC, with no current time
            // left in it.
            m_dtOrigin.set(2012, 1, 1); // February 1, 2012
        }

        private static String numToString(long iCode, int iMinSize) {
            String res = "";
            final int iBase = baseChars.length();
            // Digits are produced from least significant up: 33 gives 33 % 32 = 1, "B", then 1,
            // "B", so "BB".
            do {
                long r = iCode % iBase;
                res = baseChars.charAt((int) r) + res;
                iCode /= iBase;
            } while (iCode > 0);

            // set min size
            char[] zeros = new char[iMinSize]; // padded with the first base char
            Arrays.fill(zeros, baseChars.charAt(0));
            String resultz = new String(zeros) + res;
            int newStart = resultz.length() - iMinSize;

            // Pads with "A" to the minimum width and keeps only the last iMinSize characters: "BB"
            // with width 5 becomes "AAABB", and longer codes lose their leading digits.
            return resultz.substring(newStart, resultz.length());
        }

        private static String build(int posID, Date date) {
            // Seconds since the origin, as seven base-32 digits.
            String dateCode = numToString(
                    (date.getTime() - m_dtOrigin.getTimeInMillis()) / 1000, 7);
            // The POS ID is reduced to 0..31 and XORed with 5: POS ID 42 gives 10, then 15, which
            // is "R", padded to "AAAAR".
            return dateCode + numToString(5 ^ (posID % 32), 5);
        }
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    private static class SaveKey {
        private static final String SESSION = "ibox.pro.sdk.external.PaymentController.session";
        private static final String READER = "ibox.pro.sdk.external.PaymentController.reader";
        private static final String ADDRESS = "ibox.pro.sdk.external.PaymentController.address";
        private static final String CONFIG = "ibox.pro.sdk.external.PaymentController.config";
        private static final String SINGLESTEP = "ibox.pro.sdk.external.PaymentController.singlestep";
        private static final String REPEAT_ON_ERROR = "ibox.pro.sdk.external.PaymentController.repeat_on_error";
        private static final String PRODUCTCODE = "ibox.pro.sdk.external.PaymentController.productcode";
        private static final String NFC_LIMIT = "ibox.pro.sdk.external.PaymentController.nfc_limit";
    }

    public enum ReaderType {
        /**
         * Arguments are display name, type string, wireless, NFC support and USB support.
         */
        P17("CHIP&PIN NFC (P17)",  "DSPREAD_QPOSMINI", true, true, true),
        TTK ("TTK",  "AZUR_KS8223", false, true, false),
        SOFTPOS("SOFTPOS",  "com.tap2go.softpos", false, true,false);

        private boolean isWireless, nfcSupported, usbSupported;
        private String name, type;

        /**
         * Finds the reader by its type string; null when none matches.
         */
        public static ReaderType FromTypeString(String type) {
            for (ReaderType readerType : values()) {
                if (readerType.getType().equals(type)) {
                    return readerType;
                }
            }
            return null;
        }

        ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
            this.name = name;
            this.type = type;
            this.isWireless = isWireless;
            this.nfcSupported = nfcSupported;
            this.usbSupported = usbSupported;
        }

        String getType() {
            return this.type;
        }

        public String getName() {
            return name;
        }

        public boolean isWireless() {
            return isWireless;
        }

        public boolean isNfcSupported() {
            return nfcSupported;
        }

        public boolean isUsbSupported() {
            return usbSupported;
        }

        public boolean isTTK() {
            return this == TTK;
        }

        public boolean isExternalApp() { return this == SOFTPOS;}

        public boolean offlineSupported() {
            // Only P17 supports deferred offline operations.
            return this == P17;
        }

        public boolean isConfigSupported() {
            // No reader type reports config support.
            return false;
        }

        public boolean isMultiInputSupported() {
            // Every reader type reports multi-input support, so prepareReverse keeps the chosen
            // input type when forcing swipe.
            return true;
        }
    }

    /**
     * Numeric codes sent to the server; GetOrphanReverseTransaction writes them through the value
     * field.
     */
    public enum PaymentInputType {
        MANUAL( 1),
        SWIPE( 2),
        CHIP( 3),
        NFC( 4),
        OUTER_CARD( 7),
        PREPAID( 8),
        CREDIT( 9),
        CASH( 10),
        OTHER( 30);

        private int value;

        PaymentInputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PaymentInputType fromValue(int value) {
            // Unknown codes give null.
            switch (value) {
                case 1:
                    return MANUAL;
                case 2:
                    return SWIPE;
                case 3:
                    return CHIP;
                case 4:
                    return NFC;
                case 7:
                    return OUTER_CARD;
                case 8:
                    return PREPAID;
                case 9:
                    return CREDIT;
                case 10:
                    return CASH;
                case 30:
                    return OTHER;
                default:
                    return null;
            }
        }

        protected boolean isCard() {
            // MANUAL is not a card type here, so retries after a manual entry are not repeated.
            return this == SWIPE || this == CHIP || this == NFC;
        }
    }

    public enum PaymentMethod {
        CARD,
        CREDIT,
        CASH,
        OTHER,
        LINKED_CARD,
        OUTER_CARD,
        PREPAID;

        static PaymentMethod FromInputType(PaymentInputType inputType) {
            // Card types and manual entry map to CARD; every other input type maps to the method
            // of the same name, which exists for each of them.
            if (inputType.isCard() || inputType == PaymentInputType.MANUAL)
                return PaymentMethod.CARD;

            return PaymentMethod.valueOf(inputType.toString());
        }
    }

    public enum RequestType {
        MULTIPART,
        URLENCODED
    }

    /**
     * Each currency has its numeric code, sent to readers as text, and its number of decimals,
     * used to scale amounts.
     */
    public enum Currency {
        AED(784, 2),
        AFN(971, 2),
        ALL(8, 2),
        AMD(51, 2),
        ANG(532, 2),
        AOA(973, 2),
        ARS(32, 2),
        AUD(36, 2),
        AWG(533, 2),
        AZN(944, 2),
        BAM(977, 2),
        BBD(52, 2),
        BDT(50, 2),
        BGN(975, 2),
        BHD(48, 3),
        BIF(108, 0),
        BMD(60, 2),
        BND(96, 2),
        BOB(68, 2),
        BRL(986, 2),
        BSD(44, 2),
        BTN(64, 2),
        BWP(72, 2),
        BYR(974, 0),
        BZD(84, 2),
        CAD(124, 2),
        CDF(976, 2),
        CHF(756, 2),
        CLP(152, 0),
        CNY(156, 2),
        COP(170, 2),
        CRC(188, 2),
        CUP(192, 2),
        CVE(132, 2),
        CZK(203, 2),
        DJF(262, 0),
        DKK(208, 2),
        DOP(214, 2),
        DZD(12, 2),
        EGP(818, 2),
        ERN(232, 2),
        ETB(230, 2),
        EUR(978, 2),
        FJD(242, 2),
        FKP(238, 2),
        GBP(826, 2),
        GEL(981, 2),
        GHC(936, 2),
        GIP(292, 2),
        GMD(270, 2),
        GNF(324, 2),
        GTQ(320, 2),
        GYD(328, 2),
        HKD(344, 2),
        HNL(340, 2),
        HRK(191, 2),
        HTG(332, 2),
        HUF(348, 2),
        IDH(360, 2),
        IDR(360, 2),
        ILS(376, 2),
        INR(356, 2),
        IQD(368, 2),
        IRR(364, 2),
        ISK(352, 2),
        JMD(388, 3),
        JOD(400, 2),
        JPY(392, 0),
        KES(404, 2),
        KGS(417, 3),
        KHR(116, 0),
        KMF(174, 2),
        KPW(408, 2),
        KRW(410, 2),
        KWD(414, 3),
        KYD(136, 2),
        KZT(398, 2),
        LAK(418, 3),
        LBP(422, 2),
        LKR(144, 2),
        LRD(430, 2),
        LSL(426, 2),
        LTL(440, 2),
        LVL(428, 2),
        LYD(434, 2),
        MAD(504, 2),
        MDL(498, 3),
        MGA(969, 2),
        MKD(807, 2),
        MMK(104, 2),
        MNT(496, 2),
        MOP(446, 2),
        MRO(478, 2),
        MUR(480, 2),
        MVR(462, 2),
        MWK(454, 2),
        MXN(484, 2),
        MXV(979, 2),
        MYR(458, 2),
        MZN(943, 2),
        NAD(516, 2),
        NGN(566, 2),
        NIO(558, 2),
        NOK(578, 2),
        NPR(524, 2),
        NZD(554, 2),
        OMR(512, 2),
        PAB(590, 2),
        PEN(604, 2),
        PGK(598, 3),
        PHP(608, 2),
        PKR(586, 2),
        PLN(985, 2),
        PYG(600, 2),
        QAR(634, 2),
        RON(946, 2),
        RUB(643, 2),
        RWF(646, 2),
        SAR(682, 2),
        SBD(90, 2),
        SCR(690, 0),
        SEK(752, 2),
        SGD(702, 2),
        SHP(654, 2),
        SLL(694, 2),
        SOS(706, 2),
        SRD(968, 2),
        STD(678, 2),
        SVC(222, 2),
        SYP(760, 2),
        THB(764, 2),
        TJS(972, 2),
        TMT(934, 2),
        TND(788, 2),
        TOP(776, 2),
        TRY(949, 2),
        TTD(780, 3),
        TWD(901, 2),
        TZS(834, 2),
        UAH(980, 2),
        UGX(800, 2),
        USD(840, 2),
        UYU(858, 2),
        UZS(860, 2),
        VND(704, 0),
        VUV(548, 2),
        WST(882, 2),
        XAF(950, 0),
        XCD(951, 0),
        XOF(952, 0),
        XPF(953, 0),
        YER(886, 0),
        ZMK(894, 2),
        ZWD(932, 2),;

        private int code;
        private int e;

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        public int getCode() {
            return this.code;
        }

        public int getE() {
            return this.e;
        }
    }

    public enum RegularEndType {
        BY_QUANTITY,
        AT_DAY
    }

    public enum RegularRepeatType {
        Never("delayedOnce"),
        Weekly("weekly"),
        Monthly("monthly"),
        Quarterly("quarterly"),
        Annual("annual"),
        ArbitraryDates("arbitraryDates");

        private String value;

        RegularRepeatType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum ReverseAction {
        CANCEL("Cancel"),
        RETURN("Return");

        private String value;

        ReverseAction(String name) {
            this.value = name;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Sent as an ordinal in a Bundle and rebuilt with values(), so the order of the constants is
     * part of the message format.
     */
    public enum PaymentError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        TRANSACTION_NULL_OR_EMPTY,
        TTK_FAILED,
        EXT_APP_FAILED,
        NO_SUCH_TRANSACTION,
        INVALID_INPUT_TYPE,
        INVALID_AMOUNT,
        EMV_ERROR,
        EMV_TERMINATED,
        EMV_DECLINED,
        EMV_CANCEL,
        EMV_CARD_ERROR,
        EMV_CARD_BLOCKED,
        EMV_DEVICE_ERROR,
        EMV_CARD_NOT_SUPPORTED,
        EMV_ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED,
        NFC_NOT_ALLOWED,
        NFC_LIMIT_EXCEEDED,
        SWIPE_NOT_ALLOWED,
        RESUBMIT_FAILED,
        DEFERRED_FAILED,
        INTERNAL_ERROR
    }

    /**
     * Sent to the listener as an ordinal in arg1 and rebuilt with values(), so the order here must
     * match on both sides.
     */
    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        EJECT_CARD_TIMEOUT,
        SWIPE_CARD,
        EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED,
        WAITING_FOR_CARD,
        PAYMENT_CANCELED,
        EJECT_CARD,
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT,
        CARD_INFO_RECEIVED,
        PIN_TIMEOUT,
    }

    public enum PrintResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT,
        TIMEOUT,
        PRINTER_ERROR
    }

    /**
     * Reader-only tasks held in mReaderServiceOperation; only READ_CARD_PAN changes how onError
     * behaves.
     */
    private enum ReaderServiceOperation {
        AUTOCONFIG, INJECT_KEYS, @Deprecated CONFIG_EMV, @Deprecated CONFIG_CAPK, CONFIG, SOFTPOS_REGISTRATION, READ_CARD_PAN
    }
}
