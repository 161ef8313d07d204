package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;

/**
 * Card reader driver contract. Callbacks are delivered to the ReaderListener set through
 * setListener.
 */
public interface IReaderHandler {

    class Consts {
        /**
         * Default minor-unit digits to pass as decimalsCount when the currency does not give one.
         */
        public static final int DEF_DECIMALS_COUNT = 2;
    }

    /**
     * Start reader.
     */
    void start();

    /**
     * Stop reader.
     */
    void stop();

    void pause();

    void resume();

    /**
     * Set the reader event listener.
     */
    void setListener(ReaderListener listener);

    /**
     * Set EMV and NFC transaction currency name.
     */
    void setCurrencyName(String currencyName);

    boolean isConnected();

    boolean isWireless();

    boolean requestSignForSwipe();

    boolean isPinInputSupported();

    boolean isNFCSupported();

    boolean isEMVSupported();

    boolean isMultiInputSupported();

    boolean isUSBSupported();

    void setSoundEnabled(boolean enabled);

    void setAcceptSwipe(boolean enabled);

    void setAcceptEMV(boolean enabled);

    void setAcceptNFC(boolean enabled);

    /**
     * Add custom settings to reader.
     *
     * @param params Key - value settings
     */
    void setCustomReaderParams(Hashtable<String, Object> params);

    /**
     * Auto configuration procedure for reader.
     */
    void startAutoConfig();

    /**
     * Ask user for Pin.
     */
    void requestPin();

    /**
     * Cancel pin request.
     */
    void cancelRequestPin();

    /**
     * Read credit card PAN.
     */
    void readCardPan();

    /**
     * Reader will request user to insert card.
     */
    void requestInsertCard();

    boolean requestSignForEMV();

    boolean requestSignForNFC();

    /**
     * Operation kind passed to the chip and contactless transaction starts and to setAmount.
     */
    enum ChipTransactionType {
        SALE,
        CANCEL,
        RETURN
    }

    /**
     * The amount is in major units; decimalsCount tells the reader how many fractional digits to
     * use.
     */
    void startEMVTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);

    void startNFCTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);

    void setAmount(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);

    void finalizeTransaction();


    /**
     * The Mifare key, block address and length are set before doMifareCard runs, and results
     * arrive via the listener's Mifare callbacks.
     */
    void setMifareKeyValue(String key);
    void setMifareBlockaddr(final String blockaddr);
    void setMifareLen(int len);

    boolean canDetectChip();
    void powerOnNFC(int cardType, int slot);
    void powerOffNFC(int slot);
    /**
     * Results come back asynchronously through ReaderListener.onReturnNFCApduResult.
     */
    void sendApduByNFC(String apdu, int TRY_CNT);
    void doMifareCard(String operation, int block);
    String getMifareStatusMsg();
}
