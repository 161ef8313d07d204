/*
 * Connects a Bluetooth card reader driven through QPOSService to the IReaderHandler contract. The
 * payment layer calls start, pause, resume and stop, asks for card reads or chip and contactless
 * transactions, and supplies amounts. The reader answers asynchronously through the
 * QPOSServiceListener callbacks in this class, which turn its results into ReaderListener events.
 * Connection attempts, resets, info queries and listener calls that may block run on short-lived
 * background threads. Two volatile flags, isStopped and isPaused, guard almost every public method
 * and callback, so once stop or pause has run, the reader's traffic is ignored until resume or
 * start. A normal session goes connect, onRequestQposConnected, getQposId, onQposIdResult,
 * getQposInfo, onStopInit, then doCheckCard and either a swipe result or the chip or contactless
 * flow that ends in onRequestTransactionResult.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dspread.xpos.QPOSService;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderInfo;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class QPOSHandler implements IReaderHandler, QPOSService.QPOSServiceListener
{
    protected Context mContext;
    protected Handler handler;
    protected String btAddress;
    /**
     * Background threads read this (online processing, app selection, NFC approval), so it is
     * volatile; most uses check it for null because setListener can be given null.
     */
    protected volatile ReaderListener readerListener = null;

    /**
     * Set from getService in the public constructor; a subclass that uses the protected no-arg
     * constructor has to assign it, because many methods use it without a null check.
     */
    protected QPOSService pos;

    /**
     * Rebuilt from each onQposInfoResult and stamped with readerId, then passed to onStopInit.
     */
    private ReaderInfo readerInfo;

    /**
     * Stored by onQposIdResult just before getQposInfo is requested, so the next info result can
     * carry it under the key posId; a later id table without posId keeps the old value.
     */
    private String readerId;

    /**
     * Set by initChipTransaction and by the chip callbacks (app selection, final confirm, online
     * process), and cleared by finalizeTransaction or stop. It decides whether a CANCEL result is
     * a cancelled card wait or a finished EMV transaction, whether onError also reports an EMV
     * ERROR, and whether resume re-reads reader info.
     */
    private boolean emvTransactionStarted;

    /**
     * Mapped by setAmount from ChipTransactionType; it is null for an absent or unmapped type and
     * is passed to pos.setAmount as it is.
     */
    private QPOSService.TransactionType transactionType;
    /**
     * When true, the next card check is swipe-only with a plaintext PAN, and a swipe result
     * delivers only the masked PAN through onPanReceived.
     */
    private boolean readPanPlaintext;
    // флаг остановленности, означает что ничего больше не делаем вплоть до вызова resume
    // при переходе сюда - полный reset
    private volatile boolean isStopped = true;

    // number of pending card requests, capped at 5
    private int waitingForCheckCard = 0;

    /**
     * These three flags are combined in requestCardInternal to choose the CardTradeMode. Swipe
     * starts enabled and chip and contactless start disabled, and every fresh start turns
     * contactless off again.
     */
    private boolean acceptSwipe = true;
    private boolean acceptEMV = false;
    private boolean acceptNFC = false;
    /**
     * Set only from the NOTUP key in setCustomReaderParams; when set, it picks the NOTUP variant
     * of the combined swipe, tap and insert mode.
     */
    private boolean notup = false;
    /**
     * Numeric currency code from setAmount, sent to the reader with one leading zero.
     * mCurrencyName comes from setCurrencyName and only chooses the amount icon.
     */
    private String mCurrency = null;
    private String mCurrencyName = null;
    /**
     * True while pause's reset thread runs. isConnected reports true for that time, and
     * getQposInfo waits for it to clear.
     */
    private volatile boolean resetInProgress;
    private volatile boolean isPaused;
    /**
     * Blocks overlapping connect attempts. It is cleared when the reader reports connected or not
     * detected, or when the delayed attempt is dropped because the handler was stopped or paused.
     */
    private volatile boolean isConnectionInProgress;
    /**
     * Set whenever a card read or transaction is requested. A transaction result or a generic
     * error clears it, so onError reports a generic error only once per request, and a NONE trade
     * result raises CARD_TIMEOUT only while it is set.
     */
    private boolean shouldStartTransaction;
    /**
     * Batch TLV kept from onRequestBatchData and sent with the final EMV result; cleared at the
     * start of each chip transaction and on stop.
     */
    private String mBatchData = null;
    private String mDisplayTextString = "";
    private Date transactionStartDate = new Date();
    /**
     * Number of minor-unit digits used to turn mAmount into the integer amount string the reader
     * receives.
     */
    private int decimalsCount = 2;
    private double mAmount = 0;
    /**
     * True while a PIN result is expected (after requestPin, or when the reader shows PIN input
     * during a chip transaction). It lets onReturnGetPinResult forward the PIN, and makes
     * requestCardInternal cancel the pending PIN prompt first.
     */
    private volatile boolean isWaiting4Pin;
    /**
     * Shared by the delayed connect thread and the delay thread started by disconnect, so a new
     * connection cannot be dialled while a disconnect's 2-second hold is active.
     */
    private final Object connectionLock = new Object();

    /**
     * Leaves pos, handler and mContext null; a subclass using it has to set them before start,
     * which passes handler to pos.initListener.
     */
    protected QPOSHandler(){}

    /**
     * Builds the service through the overridable getService, binds it to the context, and starts a
     * HandlerThread whose Handler start later registers with the service together with this
     * object.
     */
    public QPOSHandler(Context para, String btAddress, ReaderListener readerListener) {
        this.pos = getService();
        this.pos.setContext(para);
        this.btAddress = btAddress;
        this.mContext = para;
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments");
        // The thread is started before its Looper is read, because a Handler needs a running
        // Looper.
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.setListener(readerListener);
    }

    protected Context getContext(){
        return mContext;
    }

    @Override
    public void setListener(ReaderListener readerListener)
    {
        this.readerListener = readerListener;
    }

    /**
     * Returns the Bluetooth-mode instance from QPOSService.getInstance. onRequestQposDisconnected
     * calls it again to clear the presence flag, so an override is used there too.
     */
    protected QPOSService getService()
    {
        return QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
    }

    /**
     * The method's monitor and the flag together allow only one attempt at a time. The background
     * thread first holds connectionLock for 2 seconds, then either dials the stored address or, if
     * stop or pause happened during the wait, just clears the flag so a later connect can run.
     */
    protected synchronized void connect(){
        if(!isConnectionInProgress) {
            Log.d(logTag, "Connect");
            isConnectionInProgress = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (connectionLock) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Re-checked after the wait because stop or pause may have run meanwhile;
                        // without this check a stopped handler would still open the link.
                        if (isStopped || isPaused)
                            isConnectionInProgress = false;
                        else {
                            // connect to the reader
                            pos.connectBluetoothDevice(true, 25, 3, btAddress);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Asks the service to drop the link at once, then holds connectionLock for 2 seconds on a
     * background thread. A connect thread that starts soon after must wait out that hold before
     * its own 2-second delay and dial.
     */
    protected void disconnect(){
        pos.disconnectBT();

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Ignored while stopped or not connected; otherwise doSetBuzzerOperation is given the count as
     * it is.
     */
    public void beep(int times) {
        if(isStopped)
            return;

        if(!isConnected()) {
            if(PaymentController.DEBUG)
                Log.d(logTag, "beep failed - connection lost");
            return;
        }

        if (PaymentController.DEBUG) Log.d(logTag, "beep " + times);
        pos.doSetBuzzerOperation(times);
    }

    /**
     * Same guards as beep. The flag is inverted for the service: enabled is sent as 0 and disabled
     * as 1.
     */
    @Override
    public void setSoundEnabled(boolean enabled) {
        if(isStopped)
            return;

        if(!isConnected()) {
            if(PaymentController.DEBUG)
                Log.d(logTag, "beep failed - connection lost");
            return;
        }

        pos.setBuzzerStatus(enabled ? 0 : 1);
    }

    /**
     * Only stores the values; the reader gets them later, when it asks through onRequestSetAmount.
     * SALE maps to GOODS, CANCEL and RETURN both map to REFUND, and any other or null type leaves
     * transactionType null.
     */
    @Override
    public void setAmount(ChipTransactionType type, double value, String currency, int decimals) {
        if(PaymentController.DEBUG) Log.d(logTag, "setAmount " + type + " " + value + ", " + currency +", " + decimalsCount);

        this.mAmount = value;
        this.mCurrency = currency;
        this.decimalsCount = decimals;

        if (type != null) {
            switch (type) {
                case SALE:
                    this.transactionType = QPOSService.TransactionType.GOODS;
                    break;

                case CANCEL:
                case RETURN:
                    this.transactionType = QPOSService.TransactionType.REFUND;
                    break;
                default:
                    this.transactionType = null;
                    break;
            }
        }
        else
            this.transactionType = null;
    }

    /**
     * Queries reader info off the calling thread. If pause's reset is running, it polls every 100
     * ms until the reset ends; otherwise it waits 500 ms. It gives up if the handler was stopped
     * or paused meanwhile, and the answer arrives in onQposInfoResult.
     */
    protected void getQposInfo() {
        if (pos == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sending a query while the reset thread is still cancelling and resetting the
                    // reader would mix the two command sequences, so the wait lasts as long as the
                    // reset.
                    if(resetInProgress) {
                        while (resetInProgress)
                            Thread.sleep(100);
                    }
                    else
                        Thread.sleep(500);
                    if (isStopped || isPaused)
                        return;
                    pos.getQposInfo();
                } catch (Exception e) {
                    Log.e(logTag, e.toString());
                }
            }
        }, "QposInfoThread").start();
    }

    public static final String logTag = "QPOS";

    /**
     * On a running handler, start only resumes it, and only if paused. A fresh start clears the
     * amount, registers the listener, resets request state and connects.
     */
    @Override
    public void start() {
        if(!isStopped) {
            if(isPaused) {
                resume();
            }
            return;
        }

        // A null type resets the amount to 0, the currency to null, the decimals to 2 and
        // transactionType to null.
        setAmount(null, 0, null, 2);
        // Registered again on every fresh start, so a start after stop gets callbacks again on the
        // handler thread.
        pos.initListener(handler, this);

        // reset states
        isPaused = false;
        acceptNFC = false;
        waitingForCheckCard = 0;
        shouldStartTransaction = true;
        // Cleared before connect, because the delayed connect thread drops the attempt while
        // isStopped is true.
        isStopped = false;
        if(PaymentController.DEBUG) Log.d(logTag, "Started");
        connect();
    }

    /**
     * Marks the handler stopped first, so callbacks that arrive during teardown are ignored. Then
     * it clears request and transaction state, and, while still connected, cancels any trade, PIN
     * entry, app selection and amount entry and resets the reader. Last, it disconnects. After
     * this only start, or resume acting as start, brings the handler back.
     */
    @Override
    public void stop() {
        if(isStopped)
            return;

        isStopped = true;

        waitingForCheckCard = 0;
        acceptNFC = false;

        shouldStartTransaction = false;
        emvTransactionStarted = false;
        isWaiting4Pin = false;
        mBatchData = null;

        setAmount(null, 0, null, 2);
        if(isConnected()) {
            pos.cancelTrade();
            pos.cancelPin();
            pos.cancelSelectEmvApp();
            pos.cancelSetAmount();
            pos.resetQPOS();
            pos.resetQPosStatus();
        }
        disconnect();
        if(PaymentController.DEBUG) Log.d(logTag, "Stopped");
    }

    /**
     * Cancels pending prompts at once. If connected and no reset is already running, it resets the
     * reader on a background thread.
     */
    @Override
    public void pause() {
        if(isStopped || isPaused)
            return;

        if(PaymentController.DEBUG) Log.d(logTag, "Pause");

        isPaused = true;

        if(isConnected()) {
            pos.cancelPin();
            pos.cancelSetAmount();
            pos.cancelSelectEmvApp();
        }

        // resetInProgress is set before the thread starts, so a second pause or a getQposInfo call
        // sees the reset at once. The thread holds it for the reset calls plus 3 seconds, and the
        // finally block clears it even if a reset call throws.
        if (!resetInProgress && isConnected()) {
            resetInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(PaymentController.DEBUG) Log.d(logTag, "start reset");
                        if (isConnected()) {
                            resetInProgress = true;
                            pos.cancelTrade();
                            pos.resetQPosStatus();
                            pos.resetQPOS();
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if(PaymentController.DEBUG) Log.d(logTag, "finish reset");
                        resetInProgress = false;
                    }
                }
            }, "QposResetThread").start();
        }
    }

    /**
     * On a stopped handler, resume acts as start. From pause it clears the pending-request count,
     * then reconnects or, when still connected and no chip transaction is running, re-reads reader
     * info, which ends in onStopInit again.
     */
    @Override
    public void resume() {
        if(isStopped) {
            start();
            return;
        }

        if(!isPaused)
            return;

        if(PaymentController.DEBUG) Log.d(logTag, "Resume");

        isPaused = false;
        waitingForCheckCard = 0;
        if(!isConnected())
            connect();
        else {
            if(!emvTransactionStarted)
                getQposInfo();
        }
    }

    /**
     * Reports connected during pause's reset even if the reader is briefly absent. The delayed
     * reconnect in the not-detected callbacks therefore skips dialling during that window, and
     * callers treat the reader as present.
     */
    @Override
    public boolean isConnected() {
        return resetInProgress || pos.isQposPresent();
    }

    /**
     * Shared by requestInsertCard and readCardPan. It counts the request and marks it active,
     * then, only when connected, cancels a pending PIN, sets the trade mode and PAN options and
     * starts doCheckCard. When not connected, nothing is sent and no event is raised here.
     */
    private void requestCardInternal() {
        // Capped, so repeated requests cannot grow it without bound: six calls in a row leave 5.
        // onError only checks whether it is above zero.
        waitingForCheckCard = Math.min(waitingForCheckCard+1, 5);
        shouldStartTransaction = true;

        if(pos != null && isConnected()) {

            // A PIN prompt still pending from an earlier step is cancelled before the new card
            // check starts.
            if(isWaiting4Pin) {
                pos.cancelPin();
                isWaiting4Pin = false;
            }

            // Plaintext PAN reads always use swipe only. Without NFC: chip plus swipe gives
            // SWIPE_INSERT_CARD, chip alone gives ONLY_INSERT_CARD, and no chip gives
            // ONLY_SWIPE_CARD even when swipe is off. With NFC, swipe or chip gives the combined
            // tap mode (the NOTUP variant when notup is set), and neither gives ONLY_TAP_CARD. For
            // example, swipe true, chip true, NFC true and notup false give SWIPE_TAP_INSERT_CARD.
            QPOSService.CardTradeMode mode = !readPanPlaintext ?
                    (!acceptNFC ?
                            (acceptEMV ?
                                    (acceptSwipe ?
                                            QPOSService.CardTradeMode.SWIPE_INSERT_CARD
                                            :
                                            QPOSService.CardTradeMode.ONLY_INSERT_CARD
                                    )
                                    :
                                    QPOSService.CardTradeMode.ONLY_SWIPE_CARD
                            )
                            :
                            (acceptSwipe || acceptEMV ?
                                    (notup ?
                                            QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP
                                            :
                                            QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD
                                    )
                                    :
                                    QPOSService.CardTradeMode.ONLY_TAP_CARD
                            )
                    )
                    :
                    QPOSService.CardTradeMode.ONLY_SWIPE_CARD;

            pos.setCardTradeMode(mode);
            pos.setPanSalt(true);

            if(readPanPlaintext) {
                pos.setPanStatus(QPOSService.PanStatus.PLAINTEXT);
            }

            // поехали по новой
            pos.doCheckCard();
        }
    }

    /**
     * Normal card request. It clears readPanPlaintext so the result is handled as a payment read
     * with the configured modes; onDoTradeResult also calls it after a bad swipe.
     */
    @Override
    public void requestInsertCard() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "requestInsertCard");

        readPanPlaintext = false;
        requestCardInternal();
    }

    /**
     * PAN-only read: swipe-only mode with a plaintext PAN, and the swipe result goes to
     * onPanReceived instead of onCardSwiped.
     */
    @Override
    public void readCardPan() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "readCardPan");

        readPanPlaintext = true;
        requestCardInternal();
    }

    /**
     * Called by the reader when it needs the amount, during the EMV flow started by
     * startEMVTransaction. A nonzero amount is sent in minor units with a currency icon; a zero
     * amount cancels amount entry and ends the transaction as ZERO_TRAN_EMV.
     */
    @Override
    public void onRequestSetAmount() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSetAmount");

        if(this.mAmount != 0.0D)
        {
            // The double is scaled to decimalsCount digits with half-up rounding, and the unscaled
            // integer is printed. For example, 10.5 with 2 decimals becomes 10.50, unscaled 1050,
            // sent as "1050"; with 0 decimals it becomes 11.
            String formattedAmount = String.format(Locale.ENGLISH, "%d", new BigDecimal(this.mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().longValue());
            // RUB is shown with an icon built from the single byte 4, CAD as C$, and any other
            // name as the name itself.
            if (this.mCurrencyName.equalsIgnoreCase("RUB")) {
                try {
                    this.pos.setAmountIcon(new String(new byte[]{4}, "UTF-8"));
                } catch (Exception e) {
                    if(PaymentController.DEBUG) e.printStackTrace();
                }
            } else if (this.mCurrencyName.equalsIgnoreCase("CAD")) {
                this.pos.setAmountIcon("C$");
            } else {
                this.pos.setAmountIcon(this.mCurrencyName);
            }

            // The code gets one leading zero: "123" is sent as "0123".
            this.pos.setAmount(formattedAmount, "0", "0" + this.mCurrency, this.transactionType);
        } else {
            this.pos.cancelSetAmount();
            // The listener hears of the zero amount here, because no trade result follows a
            // cancelled amount entry.
            if(readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    /**
     * Only records that a PIN result is expected; the PIN itself arrives through
     * onReturnGetPinResult.
     */
    @Override
    public void requestPin() {
        if(isStopped || isPaused)
            return;

        isWaiting4Pin = true;
    }

    @Override
    public void cancelRequestPin() {
    }

    /**
     * A signature is required for swipe but not for chip, and contactless returns the chip answer.
     */
    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    /**
     * Reads only the NOTUP key. A null map or a value that is not a Boolean throws inside the try,
     * and the error is logged with notup left unchanged.
     */
    @Override
    public void setCustomReaderParams(Hashtable<String, Object> config) {
        try {
            if (config.containsKey("NOTUP")) {
                this.notup = ((Boolean)config.get("NOTUP")).booleanValue();
            }
        } catch (Exception error) {
            Log.i(logTag, error.toString());
        }
    }

    @Override
    public void setAcceptSwipe(boolean accept) {
        acceptSwipe = accept;
    }

    @Override
    public void setAcceptEMV(boolean accept) {
        acceptEMV = accept;
    }

    @Override
    public void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    /**
     * Common setup for chip and contactless starts. It stores the amount for the later
     * onRequestSetAmount, drops batch data from the previous transaction, and marks a transaction
     * as started, so CANCEL results and errors are reported as EMV outcomes.
     */
    private void initChipTransaction(ChipTransactionType type, double amount, String currencyCode, int decimals) {
        setAmount(type, amount, currencyCode, decimals);

        this.mBatchData = null;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
        emvTransactionStarted = true;
    }

    /**
     * After setup, the reader's EMV flow is started. Its requests then arrive as callbacks, such
     * as onRequestSetAmount, onRequestSelectEmvApp, onRequestOnlineProcess and
     * onRequestTransactionResult.
     */
    @Override
    public void startEMVTransaction(ChipTransactionType type, double amount, String currencyCode, int decimals) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "StartEMVTransaction " + type);

        initChipTransaction(type, amount, currencyCode, decimals);

        pos.doEmvApp(QPOSService.EmvOption.START);
    }

    /**
     * Unlike startEMVTransaction, it sends no command to the reader; contactless results are
     * handled in onDoTradeResult.
     */
    @Override
    public void startNFCTransaction(ChipTransactionType type, double amount, String currencyCode, int decimals) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "StartNFCTransaction " + type);

        initChipTransaction(type, amount, currencyCode, decimals);
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    /**
     * Guarded by isNFCSupported, which returns true in this class but can be overridden to ignore
     * the setting.
     */
    @Override
    public void setAcceptNFC(boolean accept) {
        if(isNFCSupported())
            acceptNFC = accept;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    /**
     * Ends the chip phase, so a later CANCEL counts as a cancelled card wait and resume re-reads
     * reader info.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
    }

    /**
     * No configuration is run; the listener is told at once that it finished, with null and true.
     */
    @Override
    public void startAutoConfig() {
        if(readerListener != null)
            readerListener.onAutoConfigFinished(null, true);
    }

    /**
     * The Mifare setters and commands pass their arguments straight to the service and do nothing
     * when pos is null. Their results come back through the Mifare callbacks further down, which
     * forward to the listener.
     */
    @Override
    public void setMifareBlockaddr(String blockaddr) {
        if (this.pos != null) {
            this.pos.setBlockaddr(blockaddr);
        }
    }

    @Override
    public void setMifareKeyValue(String keyValue) {
        if (this.pos != null) {
            this.pos.setKeyValue(keyValue);
        }
    }

    @Override
    public void setMifareLen(int len) {
        if (this.pos != null) {
            this.pos.setMafireLen(len);
        }
    }

    @Override
    public void doMifareCard(String mifareType, int mifareArea) {
        if (this.pos != null) {
            this.pos.doMifareCard(mifareType, mifareArea);
        }
    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> cardVersion) {
    }

    /**
     * Returns the status message the service keeps for the last Mifare operation.
     */
    @Override
    public String getMifareStatusMsg() {
        return this.pos.getMifareStatusMsg();
    }

    @Override
    public void writeMifareULData(String mifareBlockAddress) {
    }

    @Override
    public void verifyMifareULData(Hashtable<String, String> mifareCardData) {
    }

    @Override
    public void getMifareReadData(Hashtable<String, String> mifareReadData) {
    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> mifareFastReadData) {
    }

    /**
     * The NFC power and APDU commands are answered by onReturnPowerOnNFCResult,
     * onReturnPowerOffNFCResult and onReturnNFCApduResult, which forward the results to the
     * listener.
     */
    @Override
    public void powerOnNFC(int cardType, int slot) {
        if (this.pos != null) {
            this.pos.powerOnNFC(cardType, slot);
        }
    }

    @Override
    public void powerOffNFC(int slot) {
        if (this.pos != null) {
            this.pos.powerOffNFC(slot);
        }
    }

    @Override
    public void sendApduByNFC(String apduString, int len) {
        if (this.pos != null) {
            this.pos.sendApduByNFC(apduString, len);
        }
    }

    /**
     * The in-progress flag is cleared before the stop and pause check, so a connection that
     * completes while paused does not block the connect that resume triggers. When active, it
     * reports the link and the start of initialization. After 500 ms it asks for the reader id,
     * which leads to onQposIdResult, then getQposInfo and finally onStopInit.
     */
    @Override
    public void onRequestQposConnected() {

        isConnectionInProgress = false;

        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestQposConnected");

        if(readerListener != null)
            readerListener.onConnectionChanged(true);

        if(readerListener != null)
            readerListener.onStartInit();

        if (pos != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (isStopped || isPaused)
                            return;
                        pos.getQposId();
                    } catch (Exception e) {
                        Log.e(logTag, e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * With an address configured, it clears the service's presence flag, then reports the lost
     * link. It does not reconnect by itself; reconnection happens through resume or the
     * not-detected callbacks.
     */
    @Override
    public void onRequestQposDisconnected() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestQposDisconnected");

        if (StringUtils.isNotEmpty(this.btAddress)) {
            getService().setPosExistFlag(false);
        }

        if(readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    /**
     * Replaces readerInfo with the new data plus the stored reader id, reports the battery level,
     * and ends initialization with onStopInit while connected.
     */
    @Override
    public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onQposInfoResult");

        if (readerInfo != null) {
            readerInfo.clear();
        }

        if (posInfoData != null) {
            readerInfo = new ReaderInfo(posInfoData);
            if (readerId != null) {
                readerInfo.put("posId", readerId);
            }
        }

        try {
            String batteryLevel = posInfoData.get("batteryPercentage") == null? "" : posInfoData.get("batteryPercentage");
            // The percent sign is stripped before parsing: "85%" gives 85 and is reported, and any
            // value below 10 also raises LOW_BATTERY. A missing value becomes "", which fails to
            // parse and is skipped without an event.
            int bLevel = Integer.parseInt(batteryLevel.replace("%", ""));
            if(readerListener != null) {
                readerListener.onBatteryStatus(bLevel);
                if(bLevel < 10)
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
            }
        }
        catch (NumberFormatException e) {
        }

        if(isConnected())
            if(readerListener != null)
                readerListener.onStopInit(true, readerInfo);
    }

    @Override
    public void onRequestWaitingUser() {
        if(isStopped || isPaused)
            return;

        if(PaymentController.DEBUG) Log.d(logTag, "onRequestWaitingUser");

        if(readerListener != null)
            readerListener.onWaitingForCard();
    }

    /**
     * Keeps the reader id when present, then requests reader info on a new thread, so the
     * following onQposInfoResult can add the id to readerInfo.
     */
    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onQposIdResult");

        if(posIdTable.containsKey("posId")) {
            readerId = posIdTable.get("posId");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isStopped || isPaused)
                    return;
                pos.getQposInfo();
            }
        }).start();
    }

    /**
     * Handles the outcome of doCheckCard. Every result clears the pending-request count. NONE is a
     * card timeout, ICC and NOT_ICC are refused with EMV_NOT_ALLOWED when chip is disabled,
     * BAD_SWIPE restarts the check, MCR turns the decoded swipe into listener calls, and NFC
     * results go to online processing. The method is final, so subclasses cannot change this
     * dispatch.
     */
    @Override
    final public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onDoTradeResult: " + result.toString());

        waitingForCheckCard = 0;

        Log.d(logTag, "onDoTradeResult : " + result);
        if (decodeData != null) {
            for (String key: decodeData.keySet()) {
                if(PaymentController.DEBUG) Log.d(logTag, key);
            }
        } else {
            Log.d(logTag, "decodeData is NULL!");
        }

        // CARD_TIMEOUT is raised only while a request is active; shouldStartTransaction stays set,
        // so the next request or error still counts.
        if (result == QPOSService.DoTradeResult.NONE) {
            if(shouldStartTransaction && readerListener != null)
                readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
            return;
        }
        else if (result == QPOSService.DoTradeResult.ICC) {
            if(!acceptEMV) {
                if(readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                return;
            }
            else {
                // With chip allowed, an inserted card is only announced here; the chip flow itself
                // starts when startEMVTransaction is called.
                if(shouldStartTransaction && readerListener != null)
                    readerListener.onEMVInserted();
            }
        }
        else if (result == QPOSService.DoTradeResult.NOT_ICC) {
            if (!acceptEMV) {
                if(readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
                return;
            } else {
                if(readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
            }
        }
        else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
            // requestInsertCard restarts the check with the same modes but clears
            // readPanPlaintext, so a bad swipe during readCardPan goes on as a normal card read.
            if(readerListener != null)
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            requestInsertCard();
            return;
        }
        else if (result == QPOSService.DoTradeResult.MCR) {
            String pan = null;
            String expDate = null;
            String cardHolderName = null;
            String ksn = null;
            String track1 = null;
            String track2 = null;
            String track3 = null;
            String encTracks = null;
            String encTrack1 = null;
            String encTrack2 = null;
            String encTrack3 = null;

            // A PAN-only read stops after the masked PAN; no hash PAN and no track data reach the
            // listener.
            if(readPanPlaintext) {
                pan = decodeData.get("maskedPAN");
                if(readerListener != null)
                    readerListener.onPanReceived(pan);
                return;
            }

            // The hash PAN is reported before the format is examined, for every non-PAN-only
            // swipe.
            String hashPan = decodeData.get("hashPan");
            if(readerListener != null)
                readerListener.onHashPanReceived(hashPan);

            String formatId = decodeData.get("formatID");
            // Which fields are read depends on formatID; the last branch is the only one that sets
            // ksn and encTracks.
            if ((formatId.equals("31")) || (formatId.equals("40")) || (formatId.equals("37"))
                    || (formatId.equals("17")) || (formatId.equals("11")) || (formatId.equals("10"))) {

                pan = decodeData.get("maskedPAN");
                expDate = decodeData.get("expiryDate");
                cardHolderName = decodeData.get("cardholderName");
                String serviceCode = decodeData.get("serviceCode");
                track1 = decodeData.get("trackblock");

                String psamId = decodeData.get("psamId");
                String posId = decodeData.get("posId");
                track2 = decodeData.get("pinblock");
                track3 = decodeData.get("macblock");
                String activateCode = decodeData.get("activateCode");
                String trackRandomNumber = decodeData.get("trackRandomNumber");

            } else if (formatId.equals("FF")) {
                // the encrypted tracks are passed on in the swipe string
                String type = decodeData.get("type");
                encTrack1 = decodeData.get("encTrack1");
                encTrack2 = decodeData.get("encTrack2");
                encTrack3 = decodeData.get("encTrack3");
            } else {
                pan = decodeData.get("maskedPAN");
                expDate = decodeData.get("expiryDate");
                cardHolderName = decodeData.get("cardholderName");
                String serviceCode = decodeData.get("serviceCode");
                String track1Length = decodeData.get("track1Length");
                String track2Length = decodeData.get("track2Length");
                String track3Length = decodeData.get("track3Length");

                encTracks = decodeData.get("encTracks");
                encTrack1 = decodeData.get("encTrack1");
                encTrack2 = decodeData.get("encTrack2");

                ksn = decodeData.get("trackksn");
                encTrack3 = decodeData.get("encTrack3");

                String partialTrack = decodeData.get("partialTrack");

                String pinKsn = decodeData.get("pinKsn");
                ksn = decodeData.get("trackksn");
                track2 = decodeData.get("pinBlock");
                String encPAN = decodeData.get("encPAN");
                String trackRandomNumber = decodeData.get("trackRandomNumber");
                String pinRandomNumber = decodeData.get("pinRandomNumber");

            }
            // The swipe string is ksn, then encTrack2, a semicolon, and encTrack1: ksn "K",
            // encTrack2 "T2" and encTrack1 "T1" give "KT2;T1". A field left unset in the taken
            // branch appears as the text null.
            if(readerListener != null) {
                readerListener.onCardSwiped(ksn + encTrack2 + ";" + encTrack1);
            }
        }
        else if (result == QPOSService.DoTradeResult.NFC_ONLINE || result == QPOSService.DoTradeResult.NFC_OFFLINE) {
            // Reports the tap, reads the TLV batch from the service, and runs online processing on
            // a background thread, so the callback thread is not held while the listener works.
            if(readerListener != null)
                readerListener.onNFCDetected();
            Hashtable nfcBatchData = pos.getNFCBatchData();
            if (nfcBatchData != null) {
                for (String key : (Set<String>) nfcBatchData.keySet()) {
                    if(PaymentController.DEBUG) Log.d(logTag, key);
                }
                final String tlv = (String) nfcBatchData.get("tlv");
                // The hash PAN is taken from the trade data, not from the NFC batch.
                final String hashPan2 = decodeData.get("hashPan");

                if(readerListener != null)
                    readerListener.onHashPanReceived(hashPan2);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isApproved = false;
                        try {
                            String onlineResult = readerListener == null ? null : readerListener.onProcessOnline(tlv);
                            // Approved only when the response starts, ignoring case, with the
                            // prefix 8A023030. Anything else, including a null response, ends as
                            // DECLINED with the same TLV; an exception in the listener is only
                            // printed, and no result is sent.
                            if (onlineResult != null && onlineResult.toUpperCase().startsWith("8A023030"))
                                isApproved = true;
                            if (isApproved)
                                readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, tlv);
                            else
                                readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, tlv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Log.d(logTag, "NFC batch data is NULL");
            }
        }
        else if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
            if(readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
        }
    }

    /**
     * Asks the listener on a background thread, because onSelectApplication may block. The
     * returned index goes to selectEmvApp, except 9999, which cancels the selection. With no
     * listener, neither call is made.
     */
    @Override
    public void onRequestSelectEmvApp(final ArrayList<String> appList) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSelectEmvApp");

        emvTransactionStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    int defaultIndex = readerListener.onSelectApplication(appList);
                    if(PaymentController.DEBUG) Log.d(logTag, "onRequestSelectEmvApp result = " + defaultIndex);
                    if (defaultIndex == 9999) {
                        pos.cancelSelectEmvApp();
                        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSelectEmvApp canceled");
                    } else {
                        pos.selectEmvApp(defaultIndex);
                        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSelectEmvApp selected");
                    }

                }
                else {
                    if(PaymentController.DEBUG) Log.d(logTag, "onRequestSelectApplication readerListener = null");
                }
            }
        }).start();
    }

    /**
     * Always answers true to the reader's server-connection question, without checking anything.
     */
    @Override
    public void onRequestIsServerConnected() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestIsServerConnected");

        pos.isServerConnected(true);
    }

    /**
     * Confirms at once without asking the listener.
     */
    @Override
    public void onRequestFinalConfirm() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestFinalConfirm");

        emvTransactionStarted = true;
        pos.finalConfirm(true);
    }

    /**
     * Reports the hash PAN found in the reader's TLV, then runs the listener's online processing
     * on a background thread and sends its answer back to the reader.
     */
    @Override
    public void onRequestOnlineProcess(final String data) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestOnlineProcess");

        emvTransactionStarted = true;

        // Null or empty data skips the hash lookup but still goes to online processing.
        if(StringUtils.isNotEmpty(data)) {
            String hashPan = "";
            try {
                // The hash PAN is the value of tag 0xd0 in hex. An absent tag or unparseable data
                // leaves an empty string, which is still reported.
                BerTLVParseResult res = BerTLVTag.Parse(Utils.hexStringToByteArray(data));
                if(res.find(0xd0) != null)
                    hashPan = res.find(0xd0).getHex();
            } catch (Exception e) {
                if(PaymentController.DEBUG) e.printStackTrace();
            }
            if(readerListener != null) {
                readerListener.onHashPanReceived(hashPan);
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    if (readerListener != null) {
                        response = readerListener.onProcessOnline(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent in every case: a missing listener or a throwing onProcessOnline results in
                // null being sent, so the reader always gets a reply to its request.
                pos.sendOnlineProcessResult(response);
            };
        }).start();
    }

    /**
     * Answers with local time as 14 digits in the yyyyMMddHHmmss pattern, 24-hour clock, default
     * time zone.
     */
    @Override
    public void onRequestTime() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestTime");

        String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        pos.sendTime(terminalTime);
    }

    /**
     * Turns the reader's final EMV outcome into a listener result.
     */
    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionresult) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestTransactionResult : " + transactionresult);

        // Before any chip transaction, CANCEL only means the card wait was cancelled, and
        // shouldStartTransaction is kept for the still-active request.
        if(!emvTransactionStarted && transactionresult == QPOSService.TransactionResult.CANCEL) {
            if(readerListener != null)
                readerListener.onWaitingForCardCanceled();
            return;
        }

        // Every other outcome ends the request, so a later onError does not report it again.
        shouldStartTransaction = false;
        // Each outcome maps one to one onto the listener's TransactionResult with the last batch
        // TLV. FALLBACK and NFC_TERMINATED both become TERMINATED, and any result not listed is
        // dropped without an event.
        if(readerListener != null) {
            switch (transactionresult) {
                case CANCEL: {
                    if (emvTransactionStarted)
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, mBatchData);
                    else
                        readerListener.onWaitingForCardCanceled();
                    break;
                }

                case APPROVED: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, mBatchData);
                    break;
                }
                case CAPK_FAIL: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CAPK_FAIL, mBatchData);
                    break;
                }
                case CARD_BLOCKED_OR_NO_EMV_APPS: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_BLOCKED, mBatchData);
                    break;
                }
                case CARD_NOT_SUPPORTED: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, mBatchData);
                    break;
                }
                case DECLINED: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, mBatchData);
                    break;
                }
                case DEVICE_ERROR: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.DEVICE_ERROR, mBatchData);
                    break;
                }
                case FALLBACK: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                }
                case INVALID_ICC_DATA: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.INVALID_ICC_DATA, mBatchData);
                    break;
                }
                case MISSING_MANDATORY_DATA: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.MISSING_MANDATORY_DATA, mBatchData);
                    break;
                }
                case NFC_TERMINATED: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData); //no separate status in interface
                    break;
                }
                case NOT_ICC: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, mBatchData);
                    break;
                }
                case SELECT_APP_FAIL: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.SELECT_APP_FAIL, mBatchData);
                    break;
                }
                case TERMINATED: {
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
                    break;
                }
                default: {
                }
            }
        }
    }

    @Override
    public void onRequestTransactionLog(String tlvData) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestTransactionLog");
    }

    /**
     * Stored rather than forwarded; it is sent along with the final EMV result, and a later batch
     * replaces it.
     */
    @Override
    public void onRequestBatchData(String tlvData) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestBatchData");

        mBatchData = tlvData;
    }

    /**
     * Clears the in-progress flag before the state check, reports the lost link, and retries.
     * After 2.5 seconds, if still active and not connected, connect adds its own 2-second delay,
     * so the new dial comes about 4.5 seconds after this callback. Each further not-detected
     * callback repeats the cycle.
     */
    @Override
    public void onRequestNoQposDetected() {

        isConnectionInProgress = false;

        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestNoQposDetected");

        if(readerListener != null)
            readerListener.onConnectionChanged(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isStopped || isPaused)
                    return;

                // Skipped during pause's reset window, because isConnected reports true then.
                if(!isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    /**
     * Handled exactly as onRequestNoQposDetected: same flag reset, report and delayed retry.
     */
    @Override
    public void onRequestNoQposDetectedUnbond() {

        isConnectionInProgress = false;

        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestNoQposDetectedUnbond");

        if(readerListener != null)
            readerListener.onConnectionChanged(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isStopped || isPaused)
                    return;

                if(!isConnected()) {
                    connect();
                }
            }
        }).start();
    }

    /**
     * Checks run in order, and the first matching case returns. A generic error is reported only
     * when none of the special cases applied.
     */
    @Override
    public void onError(QPOSService.Error errorState) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onError: " + errorState.toString());

        // A command timeout while a card request is pending clears the count. Outside a chip
        // transaction it ends as CARD_TIMEOUT; inside one it falls through to the checks below.
        if(errorState == QPOSService.Error.CMD_TIMEOUT && waitingForCheckCard > 0) {
            waitingForCheckCard = 0;
            if(!emvTransactionStarted) {
                if(readerListener != null)
                    readerListener.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                return;
            }
        }

        // A link TIMEOUT drops and re-dials without reporting an error. The 500 ms sleep runs on
        // the calling thread, and connect's thread usually waits for disconnect's 2-second lock
        // hold, so the dial comes roughly 4 seconds later.
        if (errorState == QPOSService.Error.TIMEOUT && !isStopped && !isPaused) {
            disconnect();

            try {
                Thread.sleep(500);
                connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        // INPUT_INVALID ends as ZERO_TRAN_EMV, the same result as a zero amount in
        // onRequestSetAmount.
        if (errorState == QPOSService.Error.INPUT_INVALID) {
            if(readerListener != null)
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            return;
        }

        // Reported once per active request; a chip transaction also gets an EMV ERROR result so
        // the listener can close it.
        if(shouldStartTransaction) {
            shouldStartTransaction = false;
            if(readerListener != null) {
                readerListener.onError();
                if (emvTransactionStarted)
                    readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
            }
        }
    }

    /**
     * Only the PIN-input display during a chip transaction matters: it marks a PIN as expected, so
     * onReturnGetPinResult forwards it.
     */
    @Override
    public void onRequestDisplay(QPOSService.Display displayMsg) {
        if(isStopped || isPaused)
            return;

        if(PaymentController.DEBUG) Log.d(logTag, "onRequestDisplay : " + displayMsg);
        if(emvTransactionStarted && displayMsg == QPOSService.Display.INPUT_PIN_ING)
            isWaiting4Pin = true;
    }

    /**
     * From here on, most reader callbacks only log while active, and their data is not used by
     * this handler.
     */
    @Override
    public void onReturnReversalData(String tlvData) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnReversalData");
    }

    /**
     * Forwarded once per expected PIN, as pinKsn followed directly by pinBlock: "K1" and "B1" give
     * "K1B1".
     */
    @Override
    public void onReturnGetPinResult(Hashtable<String, String> result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnGetPinResult");

        if(readerListener != null && isWaiting4Pin) {
            isWaiting4Pin = false;
            readerListener.onPinEntered(result.get("pinKsn") + result.get("pinBlock"));
        }
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnApduResult");
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnSetSleepTimeResult");
    }

    @Override
    public void onGetCardNoResult(String cardNo) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onGetCardNoResult");
    }

    @Override
    public void onRequestSignatureResult(byte[] signature) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSignatureResult");
    }

    @Override
    public void onRequestCalculateMac(String calMac) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestCalculateMac");
    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestUpdateWorkKeyResult");
    }

    @Override
    public void onReturnCustomConfigResult(boolean isSuccess, String config) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnCustomConfigResult");
    }

    /**
     * The reader's request for host PIN entry is passed to the listener as onPinRequest.
     */
    @Override
    public void onRequestSetPin() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onRequestSetPin");

        if(readerListener != null) {
            readerListener.onPinRequest();
        }
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnSetMasterKeyResult");
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnBatchSendAPDUResult");
    }

    @Override
    public void onBluetoothBonding() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onBluetoothBonding");
    }

    @Override
    public void onBluetoothBonded() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onBluetoothBonded");
    }

    @Override
    public void onBluetoothBondFailed() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onBluetoothBondFailed");
    }

    @Override
    public void onBluetoothBondTimeout() {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onBluetoothBondTimeout");
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturniccCashBack");
    }

    @Override
    public void onLcdShowCustomDisplay(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onLcdShowCustomDisplay");
    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateResult) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onUpdatePosFirmwareResult");
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnDownloadRsaPublicKey");
    }

    @Override
    public void onGetPosComm(int mod, String amount, String posid) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onGetPosComm");
    }

    @Override
    public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onUpdateMasterKeyResult");
    }

    @Override
    public void onPinKey_TDES_Result(String result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onPinKey_TDES_Result");
    }

    @Override
    public void onEmvICCExceptionData(String tlv) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onEmvICCExceptionData");
    }

    @Override
    public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onSetParamsResult");
    }

    @Override
    public void onGetInputAmountResult(boolean isSuccess, String amount) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onGetInputAmountResult");
    }

    /**
     * The NFC APDU result is forwarded in full; the power-on result below passes only the success
     * flag and drops ksn and ATR.
     */
    @Override
    public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
        if(isStopped || isPaused)
            return;

        if(PaymentController.DEBUG) Log.d(logTag, "onReturnNFCApduResult");
        if(readerListener != null)
            readerListener.onReturnNFCApduResult(isSuccess, apdu, apduLen);
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        if(isStopped || isPaused)
            return;

        if(readerListener != null)
            readerListener.onReturnPowerOnNFCResult(isSuccess);
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnPowerOnNFCResult");
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;

        if(readerListener != null)
            readerListener.onReturnPowerOffNFCResult(isSuccess);
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnPowerOffNFCResult");
    }

    @Override
    public void onCbcMacResult(String result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onCbcMacResult");
    }

    @Override
    public void onReadBusinessCardResult(boolean isSuccess, String result) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReadBusinessCardResult");
    }

    @Override
    public void onWriteBusinessCardResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onWriteBusinessCardResult");
    }

    @Override
    public void onConfirmAmountResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onConfirmAmountResult");
    }

    @Override
    public void onQposIsCardExist(boolean cardExists) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onQposIsCardExists");
    }

    @Override
    public void onSetBuzzerResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onSetBuzzerResult");
    }

    @Override
    public void onSetManagementKey(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onSetManagementKey");
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnUpdateIPEKResult");
    }

    /**
     * The Mifare results from here have no stop or pause guard, so they reach the listener even
     * while stopped or paused.
     */
    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> cardData) {
        if (this.readerListener != null) {
            this.readerListener.onSearchMifareCardResult(cardData);
        }
        if(PaymentController.DEBUG) Log.d(logTag, "onSearchMifareCardResult");
    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnUpdateEMVRIDResult");
    }

    @Override
    public void onReturnUpdateEMVResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onReturnUpdateEMVResult");
    }

    @Override
    public void onGetSleepModeTime(String sleepTime) {
    }

    @Override
    public void onSetSleepModeTime(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        if(PaymentController.DEBUG) Log.d(logTag, "onSetSleepModeTime");
    }

    @Override
    public void onFinishMifareCardResult(boolean isSuccess) {
        if (this.readerListener != null) {
            this.readerListener.onFinishMifareCardResult(isSuccess);
        }
    }

    @Override
    public void onVerifyMifareCardResult(boolean isSuccess) {
        if (this.readerListener != null) {
            this.readerListener.onVerifyMifareCardResult(isSuccess);
        }
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> cardData) {
        if (this.readerListener != null) {
            this.readerListener.onReadMifareCardResult(cardData);
        }
    }

    @Override
    public void onWriteMifareCardResult(boolean isSuccess) {
        if (this.readerListener != null) {
            this.readerListener.onWriteMifareCardResult(isSuccess);
        }
    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> cardData) {
        if (this.readerListener != null) {
            this.readerListener.onOperateMifareCardResult(cardData);
        }
    }

    /**
     * Forwarded to the listener as onTransferMifareData.
     */
    @Override
    public void transferMifareData(String data) {
        if (this.readerListener != null) {
            this.readerListener.onTransferMifareData(data);
        }
    }

    /**
     * The remaining callbacks are required by QPOSServiceListener and have empty bodies, so these
     * events are ignored.
     */
    @Override
    public void onRequestDevice() {
    }

    @Override
    public void onRequestDeviceScanFinished() {
    }

    @Override
    public void onQposDoGetTradeLog(String blackData, String lastBlackListTime) {
    }

    @Override
    public void onQposDoTradeLog(boolean flag) {
    }

    @Override
    public void onQposDoGetTradeLogNum(String logNum) {
    }

    @Override
    public void onReturnRSAResult(String result) {
    }

    @Override
    public void onBluetoothBoardStateResult(boolean state) {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onWaitingforData(String data) {
    }

    @Override
    public void onQposGenerateSessionKeysResult(Hashtable<String, String> sessionKeys) {
    }

    @Override
    public void onGetKeyCheckValue(List<String> checkValues) {
    }

    @Override
    public void onEncryptData(String data) {
    }

    @Override
    public void onQposIsCardExistInOnlineProcess(boolean cardExists) {
    }

    @Override
    public void onRequestUpdateKey(String result) {
    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> ksnData) {
    }

    @Override
    public void onMPPESLMessageResult(byte b, byte[] infor) {
    }

    @Override
    public void onTradeCancelled() {
    }

    @Override
    public void onReturnGetEMVListResult(String emvList) {
    }

    @Override
    public void onReturnGetQuickEmvResult(boolean isSuccess) {
    }

    @Override
    public void onGetShutDownTime(String s) {
    }

    @Override
    public void onReturnSetAESResult(boolean isSuccess, String result) {
    }

    @Override
    public void onReturnConverEncryptedBlockFormat(String result) {
    }

    @Override
    public void onSetPosBlePinCode(boolean isSuccess) {
    }

    @Override
    public void onReturnSignature(boolean issuccess, String signature) {
    }

    @Override
    public void onReturnAESTransmissonKeyResult(boolean isSuccess, String result) {
    }

    @Override
    public void onSetBuzzerTimeResult(boolean isSuccess) {
    }

    @Override
    public void onSetBuzzerStatusResult(boolean isSuccess) {
    }

    @Override
    public void onGetBuzzerStatusResult(String status) {
    }

    @Override
    public void onQposDoSetRsaPublicKey(boolean isSuccess) {
    }

    @Override
    public void onGetDevicePubKey(String pubKey) {
    }

    @Override
    public void onAddKey(boolean isSuccess) {

    }

    @Override
    public void onBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardData) {

    }

    @Override
    public void onBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardData) {

    }
}
