/*
 * Declares the callbacks a reader handler uses to report connection, card, PIN,
 * auto-configuration, Mifare, NFC APDU and EMV outcome events. It also defines the enums those
 * callbacks carry. Two callbacks answer back: onSelectApplication returns an int choice and
 * onProcessOnline returns a String reply.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;
import java.util.List;

public interface ReaderListener {
    enum ReaderEvent {
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT
    }

    /**
     * KEY_NUM carries no digit, so onPinPadPressed can tell that a number key was pressed but not
     * which one.
     */
    enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    /**
     * Each constant carries a fixed int code, and all codes are distinct, so fromInt finds at most
     * one match. Use getValue rather than ordinal, since declaration order does not follow the
     * codes (ERROR, 20, comes before APPROVED, 1).
     */
    enum TransactionResult {
        NFC_LIMIT_EXCEEDED(-3),
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),
        ERROR(20),
        APPROVED(1),
        TERMINATED(30),
        DECLINED(31),
        CONDITION_NOT_SATISFIED(32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014);

        private int mValue;

        TransactionResult(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans every constant in order; a code not listed, such as 0 or 44, returns null.
         */
        public static TransactionResult fromInt(final int value) {
            for (final TransactionResult e : values()) {
                if (e.mValue == value)
                    return e;
            }
            return null;
        }
    }

    /**
     * Reader connection state changed.
     *
     * @param connected true if connected; otherwise, false
     */
    void onConnectionChanged(boolean connected);

    void onCardSwiped(String track);

    /**
     * @param pan Credit card PAN
     */
    void onPanReceived(String pan);

    void onHashPanReceived(String pan);

    /**
     * Reader is waiting for a card.
     */
    void onWaitingForCard();

    /**
     * NFC device is detected
     */
    void onNFCDetected();

    /**
     * Card insertion cancelled.
     */
    void onWaitingForCardCanceled();

    void onStartInit();

    void onStopInit(boolean authorized, ReaderInfo info);

    void onAutoConfigProgress(double progress);

    void onAutoConfigFinished(String data, boolean isDefaultConfig);

    void onAutoConfigError();

    void onBatteryStatus(int status);

    void onError();

    void onEvent(ReaderEvent readerEvent);

    /**
     * Request pin from user.
     */
    void onPinRequest();

    /**
     * Pin Pad keyboard pressed. Request UI reaction.
     */
    void onPinPadPressed(PinPadKeyCode pressed);

    /**
     * Pin request timed out.
     */
    void onPinTimeout();

    /**
     * User entered a pin.
     */
    void onPinEntered(String pin);

    /**
     * Select an application from the list.
     */
    int onSelectApplication(List<String> appList);

    /**
     * Transaction needs to go online to authorize.
     *
     * @param data transaction data
     */
    String onProcessOnline(String data);

    void onVerifyMifareCardResult(boolean verifyMifareCardResult);

    /**
     * These maps are Hashtables, which cannot hold null values, so a field with no value cannot
     * appear in them mapped to null.
     */
    void onOperateMifareCardResult(Hashtable<String, String> decodeData);

    void onReadMifareCardResult(Hashtable<String, String> decodeData);

    void onWriteMifareCardResult(boolean writeMifareCardResult);

    void onFinishMifareCardResult(boolean finishMifareCardResult);

    void onSearchMifareCardResult(Hashtable<String, String> mifareDevice);

    void onTransferMifareData(String hexData);

    void onReturnNFCApduResult(boolean result, String response, int size);

    void onReturnPowerOnNFCResult(boolean result);

    void onReturnPowerOffNFCResult(boolean result);

    void onEMVInserted();

    void onEMVFinished(TransactionResult result, String message);

}
