/*
 * Drives card operations by launching a separate payment app through explicit intents and turning
 * its broadcast replies into results. sale, void_, refund and createLinkedCard each hold one
 * monitor, reset the shared result and cancel flag, and start the app's activity. Each then blocks
 * for up to three minutes until PaymentEventReceiver stores a result and calls notifyAll. start
 * registers the receiver and marks the reader running, which the receiver needs before it forwards
 * payment, config or attach events; registration events are handled whether the reader is running
 * or not. The settings supply the credentials put on outgoing intents.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.RegistrationCallback;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * getInstance hands out one process-wide instance. The context from the first call is kept for its
 * lifetime, and contexts passed on later calls are ignored.
 */
public class SoftposReader implements IExternalAppReaderHandler {

    /**
     * Target package for every outgoing intent, and for the store page opened when registration
     * cannot reach the app.
     */
    private static final String APP_ID = "com.tap2go.softpos";
    private static final int OPERATION_TIMEOUT = 3 * 60 * 1_000; //3 минуты

    private Context mContext;
    private ReaderListener mReaderListener;

    /**
     * True while softposReceiver is registered; it prevents registering or unregistering twice.
     */
    private volatile boolean mSubscribed;
    /**
     * Static, so the running state belongs to the class rather than the instance. The receiver
     * drops payment, config and attach events while it is false.
     */
    private static volatile boolean mRunning;

    private Settings mSettings;

    /**
     * One receiver object is reused across subscribe and unSubscribe, so unregisterReceiver always
     * gets the same instance that was registered.
     */
    private PaymentEventReceiver softposReceiver = new PaymentEventReceiver();
    /**
     * Kept after startRegistration returns so that the later registration broadcast can reach the
     * caller.
     */
    private RegistrationCallback registrationCallback;

    /**
     * Guards mOperationResult and mOperationCancelled. Operations wait on it and the receiver
     * notifies it.
     */
    private final Object mOperationMonitor = new Object();
    /**
     * Set when the app cannot be launched, so the wait is skipped and a failed result is returned
     * instead.
     */
    private volatile boolean mOperationCancelled;
    /**
     * Null until an ERROR or FINISHED broadcast arrives for the current operation. Each operation
     * clears it before launching the app.
     */
    private PaymentOperationResult mOperationResult;

    /**
     * Read only by setSettings, so it takes effect only if it is set before settings are applied.
     */
    private Hashtable<String, Object> customReaderParams;

    private static volatile SoftposReader instance;

    /**
     * Double-checked locking: the volatile field makes the second null test see an instance built
     * by another thread.
     */
    public static SoftposReader getInstance(Context context) {
        if (instance == null) {
            synchronized (SoftposReader.class) {
                if (instance == null) {
                    instance = new SoftposReader(context);
                }
            }
        }

        return instance;
    }

    private SoftposReader(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    private boolean isRunning() {
        return mRunning;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    /**
     * Synchronized with unSubscribe so the flag and the registration change together. The filter
     * covers all four notification actions, so one receiver serves payment, config, attach and
     * registration.
     */
    public synchronized void subscribe() {

        if (!mSubscribed) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Broadcast.ActionPayment);
            filter.addAction(Broadcast.ActionConfig);
            filter.addAction(Broadcast.ActionAttach);
            filter.addAction(Broadcast.ActionRegistration);

            // Registered without a handler, so onReceive runs on the main thread.
            mContext.registerReceiver(softposReceiver, filter);

            mSubscribed = true;
        }
    }

    public synchronized void unSubscribe() {

        if (mSubscribed) {
            mContext.unregisterReceiver(softposReceiver);

            mSubscribed = false;
        }
    }

    @Override
    public void start() {
        // Does nothing, and leaves the reader not running, when no listener is set. Init is
        // reported as started and finished at once, with nothing to set up in between.
        if (mReaderListener != null) {
            if (getContext() != null) {
                mRunning = true;

                subscribe();

                mReaderListener.onConnectionChanged(true);
                mReaderListener.onStartInit();
                mReaderListener.onStopInit(true, null);
            } else {
                mReaderListener.onConnectionChanged(false);
            }
        }
    }

    @Override
    public void stop() {
        // Unsubscribes only when the receiver is registered and a context exists; the running flag
        // is cleared in every case.
        if (isSubscribed()) {
            if (getContext() != null)
                unSubscribe();
        }

        mRunning = false;
    }

    @Override
    public boolean isConnected() {
        // Reports the running flag, not whether the app is installed. A missing app shows up only
        // when an operation tries to launch it.
        return mRunning;
    }

    @Override
    public void setListener(ReaderListener listener) {
        mReaderListener = listener;
    }

    @Override
    public boolean setSettings(ISettings settings) {

        // Other ISettings types are rejected with false, and the previous settings are kept.
        if (settings instanceof Settings) {
            mSettings = (Settings) settings;
            // Custom params are applied here, so an AccessCode entry overrides the value in the
            // given settings; e.g. params holding AccessCode=1234 replace any access code with
            // "1234".
            mSettings.updateFromCustomParams(customReaderParams);

            return true;
        }

        return false;
    }

    @Override
    public ISettings getSettings() {
        return mSettings;
    }

    @Override
    public PaymentOperationResult sale(PaymentContext paymentContext) {
        // The whole operation holds the monitor. wait releases it so the receiver's synchronized
        // block can store the result, and an operation started from another thread blocks until
        // this one returns.
        synchronized (mOperationMonitor) {
            Context context = getContext();
            if (context != null) {
                // Clears the previous operation's outcome so that a stale result is not returned.
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Payment.Action);
                intent.setPackage(APP_ID);
                // Starting an activity from a context that is not an activity requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }

                if (paymentContext != null) {
                    intent.putExtra(Actions.Amount, paymentContext.getAmount());
                    intent.putExtra(Actions.Currency, paymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Description, paymentContext.getDescription());
                    // Purchases are sent as the string form of auxData, or as an empty string when
                    // auxData is absent.
                    intent.putExtra(Actions.Purchases, paymentContext.getAuxData() == null ? "" : paymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, paymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, paymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, paymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, paymentContext.isSuppressSignatureWaiting());
                    // Product text data is sent only together with a non-empty product code.
                    if (StringUtils.isNotEmpty(paymentContext.getPaymentProductCode())) {
                        intent.putExtra(Actions.Payment.ProductCode, paymentContext.getPaymentProductCode());
                        if (paymentContext.getPaymentProductTextData() != null) {
                            intent.putExtra(Actions.Payment.ProductTextData, paymentContext.getPaymentProductTextData());
                        }
                        if (paymentContext.getPaymentProductImageData() != null) {
                            // image data is not passed to the app
                        }
                    }
                }

                // The launch happens only after the accessibility check. When the app is
                // unreachable, the operation is marked cancelled and the listener is told the
                // connection is lost.
                if (Utils.isAccessible(context, intent)) {
                    context.startActivity(intent);
                } else {
                    mOperationCancelled = true;
                    if (mReaderListener != null) {
                        mReaderListener.onConnectionChanged(false);
                    }
                }

                // Waits only when the launch went ahead. The receiver's broadcasts arrive on the
                // main thread, so a call made from the main thread would keep the reply from
                // arriving until the timeout.
                if (mOperationResult == null && !mOperationCancelled) {
                    try {
                        // Returns after notifyAll or after three minutes. On timeout or interrupt,
                        // mOperationResult may still be null, and that null is what gets returned.
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch (InterruptedException ignore) {
                    }
                }

                // FINISHED with a transaction ID yields success, while FINISHED with empty data,
                // or ERROR, yields a failure.
                if (!mOperationCancelled) {
                    return mOperationResult;
                }
            }
        }

        // Reached when there is no context or the app could not be launched. The cast is needed
        // because setSuccess returns a wider type.
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Shared by void_ and refund, which differ only in the Mode extra. It follows the same
     * launch-and-wait steps and result rules as sale.
     */
    private PaymentOperationResult reverse(ReversePaymentContext paymentContext, PaymentController.ReverseAction reverseAction) {
        synchronized (mOperationMonitor) {
            Context context = getContext();
            if (context != null) {
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Reverse.Action);
                intent.setPackage(APP_ID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }

                if (paymentContext != null) {
                    intent.putExtra(Actions.Reverse.TranID, paymentContext.getTransactionID());
                    // The enum constant name, e.g. CANCEL for void_ and RETURN for refund.
                    intent.putExtra(Actions.Reverse.Mode, reverseAction.name());
                    // The return amount, not the original payment amount, goes in the Amount
                    // extra.
                    intent.putExtra(Actions.Amount, paymentContext.getReturnAmount());
                    intent.putExtra(Actions.Currency, paymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Purchases, paymentContext.getAuxData() == null ? "" : paymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, paymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, paymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, paymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, paymentContext.isSuppressSignatureWaiting());
                }

                if (Utils.isAccessible(context, intent)) {
                    context.startActivity(intent);
                } else {
                    mOperationCancelled = true;
                    if (mReaderListener != null) {
                        mReaderListener.onConnectionChanged(false);
                    }
                }

                if (mOperationResult == null && !mOperationCancelled) {
                    try {
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch (InterruptedException ignore) {
                    }
                }

                if (!mOperationCancelled) {
                    return mOperationResult;
                }
            }
        }

        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    @Override
    public PaymentOperationResult void_(ReversePaymentContext reversePaymentContext) {
        return reverse(reversePaymentContext, PaymentController.ReverseAction.CANCEL);
    }

    @Override
    public PaymentOperationResult refund(ReversePaymentContext reversePaymentContext) {
        return reverse(reversePaymentContext, PaymentController.ReverseAction.RETURN);
    }

    @Override
    public PaymentOperationResult createLinkedCard(AttachCardContext attachCardContext) {
        // Same launch-and-wait steps as sale, with the result coming from the attach notification
        // and its data used as the transaction ID.
        synchronized (mOperationMonitor) {
            Context context = getContext();
            if (context != null) {
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Attach.Action);
                intent.setPackage(APP_ID);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mSettings != null) {
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }

                // Beyond the credentials, only the currency code is sent.
                intent.putExtra(Actions.Currency, attachCardContext.getCurrency().getCode());

                if (Utils.isAccessible(context, intent)) {
                    context.startActivity(intent);
                } else {
                    mOperationCancelled = true;
                    if (mReaderListener != null) {
                        mReaderListener.onConnectionChanged(false);
                    }
                }

                if (mOperationResult == null && !mOperationCancelled) {
                    try {
                        mOperationMonitor.wait(OPERATION_TIMEOUT);
                    } catch (InterruptedException ignore) {
                    }
                }

                if (!mOperationCancelled) {
                    return mOperationResult;
                }
            }
        }

        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Does not wait: the outcome arrives later through the config broadcast, which is forwarded
     * only while the reader is running. A missing context or an unreachable app is reported at
     * once through onAutoConfigError.
     */
    public void startAutoConfig() {
        Context context = getContext();

        if (context != null) {
            Intent intent = new Intent(Actions.Config.Action);
            intent.setPackage(APP_ID);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mSettings != null) {
                intent.putExtra(Actions.Login, mSettings.getLogin());
                intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
            }

            if (Utils.isAccessible(context, intent)) {
                context.startActivity(intent);
            } else {
                if (mReaderListener != null) {
                    mReaderListener.onAutoConfigError();
                }
            }
        } else {
            if (mReaderListener != null) {
                mReaderListener.onAutoConfigError();
            }
        }
    }

    /**
     * The callback is stored before the context check, so it is replaced even when the call fails
     * at once.
     */
    public void startRegistration(RegistrationCallback callback) {
        Context context = getContext();
        registrationCallback = callback;

        // With no context, the callback gets onFailed with a null message.
        if (context != null) {
            // Subscribes on its own so the registration reply arrives even if start was never
            // called. The reply handler unsubscribes again when the reader is not running.
            subscribe();

            Intent intent = new Intent(Actions.Registration.Action);
            intent.setPackage(APP_ID);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Registration sends the login and secret key, not the access code; the access code
            // comes back in the reply.
            if (mSettings != null) {
                intent.putExtra(Actions.Login, mSettings.getLogin());
                intent.putExtra(Actions.SecretKey, mSettings.getSecretKey());
            }

            if (Utils.isAccessible(context, intent)) {
                context.startActivity(intent);
            } else {
                // When the app cannot be reached, its store page is opened instead: first through
                // the store's URI scheme, then as a web page if no activity handles that scheme.
                // The callback is not called in this case.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_ID)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignore) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_ID)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } else if (callback != null)
            callback.onFailed(null);
    }

    /**
     * Must be called before setSettings to take effect, since the params are read only there.
     * Returns this for chaining.
     */
    public SoftposReader setCustomReaderParams(Hashtable<String, Object> customReaderParams) {
        this.customReaderParams = customReaderParams;
        return this;
    }

    /**
     * An inner class, so it can reach the reader's state. Events are ignored unless
     * PaymentController's reader type is SOFTPOS, and intents without an action or a Notification
     * extra are dropped.
     */
    private class PaymentEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.SOFTPOS) {

                if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {

                    String notification = intent.getStringExtra(Broadcast.Notification);

                    if (StringUtils.isNotEmpty(notification)) {
                        String data = intent.getStringExtra(Broadcast.Data);

                        // Payment, config and attach events are handled only while the reader is
                        // running. Such a broadcast arriving after stop is dropped, and any
                        // waiting operation runs until the timeout.
                        if (isRunning()) {
                            if (intent.getAction().equals(Broadcast.ActionPayment)) {
                                onPaymentBroadcastReceived(notification, data);
                            } else if (intent.getAction().equals(Broadcast.ActionConfig)) {
                                onConfigBroadcastReceived(notification, data);
                            } else if (intent.getAction().equals(Broadcast.ActionAttach)) {
                                onAttachBroadcastReceived(notification, data);
                            }
                        }

                        // Registration is checked outside the running test so that it works before
                        // start.
                        if (intent.getAction().equals(Broadcast.ActionRegistration)) {
                            if (Broadcast.FINISHED.equals(notification)) {
                                // On success, the access code from the RegistrationDetails bundle
                                // replaces Data; if the bundle lacks it, Data is kept as the
                                // default.
                                Bundle regDetails = intent.getBundleExtra(Broadcast.RegDetails);

                                if (regDetails != null) {
                                    data = regDetails.getString(Broadcast.RegistrationDetails.AccessCode, data);
                                }
                            }

                            onRegistrationBroadcastReceived(notification, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are stored only when a listener is set. ERROR stores a failure carrying Data as its
     * message. FINISHED stores Data as the transaction ID and counts as success only when Data is
     * non-empty, e.g. "" gives a failure. Other notifications, such as STARTED, are ignored.
     * notifyAll inside the monitor wakes the waiting operation.
     */
    private void onPaymentBroadcastReceived(String notification, String data) {
        if (mReaderListener != null) {

            switch (notification) {
                case Broadcast.ERROR:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorMsg(data);
                        mOperationMonitor.notifyAll();
                    }

                    break;
                case Broadcast.FINISHED:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setResultTranID(data)
                                .setSuccess(StringUtils.isNotEmpty(data));
                        mOperationMonitor.notifyAll();
                    }

                    break;
            }
        }
    }

    /**
     * Data is ignored here; FINISHED reports completion with an empty string and false.
     */
    private void onConfigBroadcastReceived(String notification, String data) {
        if (mReaderListener != null) {
            switch (notification) {
                case Broadcast.ERROR:
                    mReaderListener.onAutoConfigError();

                    break;
                case Broadcast.FINISHED:
                    mReaderListener.onAutoConfigFinished("", false);

                    break;
            }
        }
    }

    /**
     * Same result rules as onPaymentBroadcastReceived, applied to card attachment.
     */
    private void onAttachBroadcastReceived(String notification, String data) {
        if (mReaderListener != null) {

            switch (notification) {
                case Broadcast.ERROR:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setSuccess(false).setErrorMsg(data);
                        mOperationMonitor.notifyAll();
                    }

                    break;
                case Broadcast.FINISHED:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setResultTranID(data)
                                .setSuccess(StringUtils.isNotEmpty(data));
                        mOperationMonitor.notifyAll();
                    }

                    break;
            }
        }
    }

    /**
     * Any registration notification unsubscribes when the reader is not running, which undoes the
     * subscription that startRegistration made. ERROR passes Data to onFailed, and FINISHED passes
     * the access code, or else Data, to onFinished.
     */
    private void onRegistrationBroadcastReceived(String notification, String data) {

        if (!isRunning())
            unSubscribe();

        if (registrationCallback != null) {
            switch (notification) {
                case Broadcast.ERROR:
                    registrationCallback.onFailed(data);

                    break;
                case Broadcast.FINISHED:
                    registrationCallback.onFinished(data);

                    break;
            }
        }
    }

    /**
     * Extra keys and action names for intents sent to the app.
     */
    private static class Actions {
        static final String Login = "Login";
        static final String AccessCode = "AccessCode";
        static final String Amount = "Amount";
        static final String Currency = "Currency";
        static final String Description = "Description";
        static final String Purchases = "Purchases";
        static final String ReceiptEmail = "ReceiptEmail";
        static final String ReceiptPhone = "ReceiptPhone";
        static final String ExtID = "ExtID";
        static final String TranID = "TranID";
        static final String ErrorMessage = "ErrorMessage";
        static final String SuppressSignatureWarning = "SuppressSignatureWarning";
        static final String SecretKey = "SecretKey";

        static class Payment {
            static final String ProductCode = "ProductCode";
            static final String ProductTextData = "ProductTextData";
            static final String ProductImageData = "ProductImageData";

            static final String Action = "com.tap2go.softpos.acceptpayment";
        }

        static class Reverse {
            static final String TranID = "TranID";
            static final String Mode = "Mode";

            static final String Action = "com.tap2go.softpos.reversepayment";
        }

        static class Config {
            static final String Action = "com.tap2go.softpos.config";
        }

        static class Attach {
            public static final String Action = "com.tap2go.softpos.attach.new";
        }

        public static class Registration {
            public static final String Action = "com.tap2go.softpos.registration";
        }
    }

    /**
     * Action names, extra keys and notification values of the broadcasts the app sends back.
     */
    static class Broadcast {
        private static final String READER_EVENT = "READER_EVENT";
        private static final String ERROR = "ERROR";
        private static final String FINISHED = "FINISHED";
        private static final String STARTED = "STARTED";

        /**
         * Every handled broadcast must carry a non-empty Notification extra. Data holds the
         * message, the transaction ID or the access code.
         */
        static final String Notification = "Notification",
                Data = "Data";

        public static final String ActionPayment = "com.tap2go.softpos.payment.NOTIFICATION";
        public static final String ActionConfig = "com.tap2go.softpos.config.NOTIFICATION";
        public static final String ActionAttach = "com.tap2go.softpos.attach.NOTIFICATION";
        public static final String ActionRegistration = "com.tap2go.softpos.registration.NOTIFICATION";

        private static final String RegDetails = "RegistrationDetails";

        private static final class RegistrationDetails {
            private static final String AccessCode = "AccessCode";
        }
    }
}
