/*
 * Stand-in for the card reader vendor's QPOSService (the QPOS mini reader's Bluetooth/USB driver),
 * which is not served. It plays a reader that is in reach and has a chip card inserted: callbacks
 * go to the listener through the Handler given to initListener, as the device's would. A card
 * request answers with the card inserted (swiped when only swipe is allowed, tapped when only tap
 * is); the EMV run asks for amount and time and then requests online processing with card data
 * (BER-TLV) built from the card and from what the SDK set; the online answer (tag 8A "00" = approved)
 * decides whether the card approves or declines. It holds no Mifare card.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QPOSService {

    public enum CommunicationMode { BLUETOOTH, USB_OTG_CDC_ACM }

    public enum TransactionType { GOODS, REFUND }

    public enum CardTradeMode { SWIPE_INSERT_CARD, ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_TAP_INSERT_CARD_NOTUP, SWIPE_TAP_INSERT_CARD, ONLY_TAP_CARD }

    public enum PanStatus { PLAINTEXT }

    public enum EmvOption { START }

    public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED }

    public enum TransactionResult {
        CANCEL, APPROVED, CAPK_FAIL, CARD_BLOCKED_OR_NO_EMV_APPS, CARD_NOT_SUPPORTED, DECLINED, DEVICE_ERROR, FALLBACK,
        INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NFC_TERMINATED, NOT_ICC, SELECT_APP_FAIL, TERMINATED
    }

    public enum Error { CMD_TIMEOUT, TIMEOUT, INPUT_INVALID }

    public enum Display { INPUT_PIN_ING }

    public enum UpdateInformationResult { }

    public enum UsbOTGDriver { CDCACM }

    public interface QPOSServiceListener {
        void onRequestSetAmount();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onQposInfoResult(Hashtable<String, String> posInfoData);
        void onRequestWaitingUser();
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestIsServerConnected();
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(String data);
        void onRequestTime();
        void onRequestTransactionResult(TransactionResult transactionresult);
        void onRequestTransactionLog(String tlvData);
        void onRequestBatchData(String tlvData);
        void onRequestNoQposDetected();
        void onRequestNoQposDetectedUnbond();
        void onError(Error errorState);
        void onRequestDisplay(Display displayMsg);
        void onReturnReversalData(String tlvData);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);
        void onReturnSetSleepTimeResult(boolean isSuccess);
        void onGetCardNoResult(String cardNo);
        void onRequestSignatureResult(byte[] signature);
        void onRequestCalculateMac(String calMac);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onReturnCustomConfigResult(boolean isSuccess, String config);
        void onRequestSetPin();
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult);
        void onBluetoothBonding();
        void onBluetoothBonded();
        void onBluetoothBondFailed();
        void onBluetoothBondTimeout();
        void onReturniccCashBack(Hashtable<String, String> result);
        void onLcdShowCustomDisplay(boolean isSuccess);
        void onUpdatePosFirmwareResult(UpdateInformationResult updateResult);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
        void onGetPosComm(int mod, String amount, String posid);
        void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);
        void onEmvICCExceptionData(String tlv);
        void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result);
        void onGetInputAmountResult(boolean isSuccess, String amount);
        void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen);
        void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen);
        void onReturnPowerOffNFCResult(boolean isSuccess);
        void onCbcMacResult(String result);
        void onReadBusinessCardResult(boolean isSuccess, String result);
        void onWriteBusinessCardResult(boolean isSuccess);
        void onConfirmAmountResult(boolean isSuccess);
        void onQposIsCardExist(boolean cardExists);
        void onSetBuzzerResult(boolean isSuccess);
        void onSetManagementKey(boolean isSuccess);
        void onReturnUpdateIPEKResult(boolean isSuccess);
        void onSearchMifareCardResult(Hashtable<String, String> cardData);
        void onReturnUpdateEMVRIDResult(boolean isSuccess);
        void onReturnUpdateEMVResult(boolean isSuccess);
        void onGetSleepModeTime(String sleepTime);
        void onSetSleepModeTime(boolean isSuccess);
        void onFinishMifareCardResult(boolean isSuccess);
        void onVerifyMifareCardResult(boolean isSuccess);
        void onReadMifareCardResult(Hashtable<String, String> cardData);
        void onWriteMifareCardResult(boolean isSuccess);
        void onOperateMifareCardResult(Hashtable<String, String> cardData);
        void onRequestDevice();
        void onRequestDeviceScanFinished();
        void onQposDoGetTradeLog(String blackData, String lastBlackListTime);
        void onQposDoTradeLog(boolean flag);
        void onQposDoGetTradeLogNum(String logNum);
        void onReturnRSAResult(String result);
        void onBluetoothBoardStateResult(boolean state);
        void onDeviceFound(BluetoothDevice device);
        void onWaitingforData(String data);
        void onQposGenerateSessionKeysResult(Hashtable<String, String> sessionKeys);
        void onGetKeyCheckValue(List<String> checkValues);
        void onEncryptData(String data);
        void onQposIsCardExistInOnlineProcess(boolean cardExists);
        void onRequestUpdateKey(String result);
        void onQposKsnResult(Hashtable<String, String> ksnData);
        void onMPPESLMessageResult(byte b, byte[] infor);
        void onTradeCancelled();
        void onReturnGetEMVListResult(String emvList);
        void onReturnGetQuickEmvResult(boolean isSuccess);
        void onGetShutDownTime(String s);
        void onReturnSetAESResult(boolean isSuccess, String result);
        void onReturnConverEncryptedBlockFormat(String result);
        void onSetPosBlePinCode(boolean isSuccess);
        void onReturnSignature(boolean issuccess, String signature);
        void onReturnAESTransmissonKeyResult(boolean isSuccess, String result);
        void onSetBuzzerTimeResult(boolean isSuccess);
        void onSetBuzzerStatusResult(boolean isSuccess);
        void onGetBuzzerStatusResult(String status);
        void onQposDoSetRsaPublicKey(boolean isSuccess);
        void onGetDevicePubKey(String pubKey);
        void onAddKey(boolean isSuccess);
        void onBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardData);
        void onBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardData);
        void onPinKey_TDES_Result(String result);
        void getMifareCardVersion(Hashtable<String, String> cardVersion);
        void writeMifareULData(String mifareBlockAddress);
        void verifyMifareULData(Hashtable<String, String> mifareCardData);
        void getMifareReadData(Hashtable<String, String> mifareReadData);
        void getMifareFastReadData(Hashtable<String, String> mifareFastReadData);
        void transferMifareData(String data);
    }

    /** The card in the reader: a test Visa card that expires three years from now. */
    private static final String PAN = "4111111111111111";
    private static final String EXPIRY = new SimpleDateFormat("yyMM", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3L * 365 * 24 * 3600 * 1000));
    private static final String CARDHOLDER = "TEST/CARDHOLDER";
    private static final String AID = "A0000000031010";
    private static final String SERIAL = "QPM0000001";

    private static final Map<CommunicationMode, QPOSService> instances = new EnumMap<>(CommunicationMode.class);

    private Handler handler;
    private QPOSServiceListener listener;
    private volatile boolean present;
    private UsbDevice usbDevice;
    private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_INSERT_CARD;
    private PanStatus panStatus;
    private volatile boolean trading;
    private String amount, cashback, currency, time;
    private TransactionType transactionType;
    private String tlv;
    private int transactionCounter;

    public static synchronized QPOSService getInstance(CommunicationMode mode) {
        QPOSService service = instances.get(mode);
        if (service == null)
            instances.put(mode, service = new QPOSService());
        return service;
    }

    private void post(Runnable callback) {
        if (handler != null)
            handler.post(callback);
    }

    public void setContext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Unlike the vendor driver, which opens a Bluetooth link to the reader, this stub only checks
     * the address: "00:11:22:33:44:55" counts as a reader in reach, while null or "001122334455"
     * reports no reader. autoConnect, timeout and retries are ignored.
     */
    public void connectBluetoothDevice(boolean autoConnect, int timeout, int retries, String address) {
        present = address != null && address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
        post(present ? () -> listener.onRequestQposConnected() : () -> listener.onRequestNoQposDetected());
    }

    public void disconnectBT() {
        present = false;
        trading = false;
        post(() -> listener.onRequestQposDisconnected());
    }

    public boolean isQposPresent() {
        return present;
    }

    public void setPosExistFlag(boolean present) {
        this.present = present;
    }

    /**
     * No USB link is opened here, unlike the vendor driver: any device, even null, is marked
     * present and reported connected at once.
     */
    public void openUsb(UsbDevice device) {
        usbDevice = device;
        present = true;
        post(() -> listener.onRequestQposConnected());
    }

    public void closeUsb() {
        usbDevice = null;
        present = false;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbSerialDriver(UsbOTGDriver driver) {
    }

    public void getQposId() {
        Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", SERIAL);
        post(() -> listener.onQposIdResult(id));
    }

    /**
     * The values are fixed here, where the vendor driver reads them from the reader, so the
     * battery always shows full.
     */
    public void getQposInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", "100");
        info.put("firmwareVersion", "1.0.0");
        info.put("hardwareVersion", "1.0");
        info.put("bootloaderVersion", "1.0");
        post(() -> listener.onQposInfoResult(info));
    }

    /**
     * The stub never sounds a buzzer and ignores the count. It answers success just when the
     * reader is marked present.
     */
    public void doSetBuzzerOperation(int times) {
        post(() -> listener.onSetBuzzerResult(present));
    }

    public void setBuzzerStatus(int status) {
        post(() -> listener.onSetBuzzerStatusResult(present));
    }

    public void setCardTradeMode(CardTradeMode mode) {
        cardTradeMode = mode;
    }

    public void setPanSalt(boolean salt) {
    }

    public void setPanStatus(PanStatus status) {
        panStatus = status;
    }

    /**
     * The card is inserted if the mode lets it be, else swiped, else tapped (the amount is asked
     * first, as for a chip run).
     */
    public void doCheckCard() {
        if (!present)
            return;
        trading = true;
        tlv = null;
        time = null;
        post(() -> listener.onRequestWaitingUser());
        if (cardTradeMode == CardTradeMode.ONLY_SWIPE_CARD) {
            Hashtable<String, String> swipe = new Hashtable<>();
            swipe.put("formatID", "30");
            swipe.put("maskedPAN", panStatus == PanStatus.PLAINTEXT ? PAN : PAN.substring(0, 6) + "******" + PAN.substring(12));
            swipe.put("expiryDate", EXPIRY);
            swipe.put("cardholderName", CARDHOLDER);
            swipe.put("serviceCode", "201");
            swipe.put("hashPan", hash(PAN));
            swipe.put("trackksn", "");
            swipe.put("encTrack2", PAN + "=" + EXPIRY + "2010000000000");
            swipe.put("encTrack1", "B" + PAN + "^" + CARDHOLDER + "^" + EXPIRY + "2010000000000000");
            trading = false;
            post(() -> listener.onDoTradeResult(DoTradeResult.MCR, swipe));
        } else if (cardTradeMode == CardTradeMode.ONLY_TAP_CARD) {
            post(() -> listener.onRequestSetAmount());
        } else {
            post(() -> listener.onDoTradeResult(DoTradeResult.ICC, null));
        }
    }

    public void doEmvApp(EmvOption option) {
        if (trading)
            post(() -> listener.onRequestSetAmount());
    }

    public void setAmountIcon(String icon) {
    }

    /**
     * Amount in minor units, currency as a 4-digit numeric code (e.g. "0643"). A chip run goes on
     * to ask for the time; a tap is read at once.
     */
    public void setAmount(String amount, String cashback, String currency, TransactionType transactionType) {
        this.amount = amount;
        this.cashback = cashback;
        this.currency = currency;
        this.transactionType = transactionType;
        if (!trading)
            return;
        if (cardTradeMode == CardTradeMode.ONLY_TAP_CARD) {
            time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
            tlv = cardData();
            trading = false;
            Hashtable<String, String> tap = new Hashtable<>();
            tap.put("hashPan", hash(PAN));
            post(() -> listener.onDoTradeResult(DoTradeResult.NFC_ONLINE, tap));
        } else {
            post(() -> listener.onRequestTime());
        }
    }

    public void sendTime(String time) {
        this.time = time;
        if (trading) {
            tlv = cardData();
            String request = tlv;
            post(() -> listener.onRequestOnlineProcess(request));
        }
    }

    /**
     * The card approves when the issuer's answer carries authorisation response code "00" (tag
     * 8A = 3030) and declines otherwise, including when there was no answer.
     */
    public void sendOnlineProcessResult(String response) {
        if (!trading)
            return;
        trading = false;
        boolean approved = response != null && response.toUpperCase(Locale.ENGLISH).startsWith("8A023030");
        String batch = tlv + (response == null ? "" : response) + tag("9F27", approved ? "40" : "00")
                + tag("9F26", hash(tlv + response).substring(0, 16));
        post(() -> {
            listener.onRequestBatchData(batch);
            listener.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        });
    }

    public Hashtable getNFCBatchData() {
        Hashtable<String, String> batch = new Hashtable<>();
        if (tlv != null)
            batch.put("tlv", tlv);
        return batch;
    }

    public void cancelTrade() {
        if (trading) {
            trading = false;
            post(() -> listener.onRequestTransactionResult(TransactionResult.CANCEL));
        }
    }

    public void cancelSetAmount() {
        trading = false;
    }

    public void resetQPOS() {
        trading = false;
    }

    public void resetQPosStatus() {
        trading = false;
    }

    /** The reader never asks for a PIN, an application choice, server state or a final confirmation. */
    public void cancelPin() {
    }

    public void cancelSelectEmvApp() {
    }

    public void selectEmvApp(int index) {
    }

    public void isServerConnected(boolean connected) {
    }

    public void finalConfirm(boolean confirmed) {
    }

    public void setBlockaddr(String blockaddr) {
    }

    public void setKeyValue(String keyValue) {
    }

    public void setMafireLen(int len) {
    }

    /**
     * The stub never finds a Mifare card, whatever the type or timeout, so the listener always
     * gets null.
     */
    public void doMifareCard(String mifareType, int timeout) {
        post(() -> listener.onSearchMifareCardResult(null));
    }

    public String getMifareStatusMsg() {
        return "no Mifare card";
    }

    /**
     * Power-on always fails here, with an empty ATR and length 0, so no APDU can be exchanged over
     * NFC.
     */
    public void powerOnNFC(int cardType, int slot) {
        post(() -> listener.onReturnPowerOnNFCResult(false, "", "", 0));
    }

    public void powerOffNFC(int slot) {
        post(() -> listener.onReturnPowerOffNFCResult(true));
    }

    public void sendApduByNFC(String apdu, int timeout) {
        post(() -> listener.onReturnNFCApduResult(false, "", 0));
    }

    /**
     * Card and terminal data of the current run: PAN, track 2 equivalent, expiry, cardholder, AID,
     * amount, cashback, currency, transaction type, date and time, TVR/TSI, counter, unpredictable
     * number, and the PAN hash in tag D0.
     */
    private String cardData() {
        String pan = PAN + (PAN.length() % 2 == 0 ? "" : "F");
        String track2 = PAN + "D" + EXPIRY + "2010000000000";
        return tag("5A", pan) + tag("57", track2 + (track2.length() % 2 == 0 ? "" : "F")) + tag("5F24", EXPIRY + "31")
                + tag("5F20", hex(CARDHOLDER)) + tag("4F", AID) + tag("84", AID) + tag("50", hex("VISA"))
                + tag("9F02", String.format("%012d", Long.parseLong(amount))) + tag("9F03", String.format("%012d", Long.parseLong(cashback)))
                + tag("5F2A", currency) + tag("9C", transactionType == TransactionType.REFUND ? "20" : "00")
                + tag("9A", time.substring(2, 8)) + tag("9F21", time.substring(8, 14)) + tag("95", "0000008000") + tag("9B", "E800")
                + tag("9F36", String.format("%04X", ++transactionCounter)) + tag("9F37", hash(time).substring(0, 8))
                + tag("D0", hash(PAN));
    }

    private static String tag(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
