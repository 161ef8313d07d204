// Stand-in for the fiscal register driver Fptr (vendor AAR, not served): a register kept in memory that writes what it would print to the journal file named by the system property fptr.journal.
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * This stub keeps the whole register state in fields of this object: shift, cash in the drawer,
 * document numbers and the last fiscal sign. A new instance therefore always starts with a closed
 * shift, no cash and no documents, whereas a real register keeps these in its own memory between
 * sessions.
 */
public class Fptr implements IFptr {
    private static final int WIDTH = 32;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final int NO_CONNECTION = 2, BAD_PARAM = 3, SHIFT_OPENED = 4, SHIFT_CLOSED = 5,
            RECEIPT_CLOSED = 6, NOT_ENOUGH_CASH = 7, NON_CASH_OVER_TOTAL = 52, RECEIPT_OPENED = 82,
            PAYMENT_UNDER_TOTAL = 227;
    private static final String[] RECEIPT_TYPES = {"", "ПРИХОД", "ВОЗВРАТ ПРИХОДА", "", "РАСХОД", "ВОЗВРАТ РАСХОДА"};
    private static final String[] PAYMENT_TYPES = {"НАЛИЧНЫМИ", "БЕЗНАЛИЧНЫМИ", "ПРЕДВАРИТЕЛЬНАЯ ОПЛАТА",
            "ПОСЛЕДУЮЩАЯ ОПЛАТА (КРЕДИТ)", "ИНАЯ ФОРМА ОПЛАТЫ"};
    private static final int[] NOMENCLATURE_TYPES = {0x0002, 0x0003, 0x0005, 0x5408};
    private static final String SERIAL = "00000000000001", REG_NUMBER = "0000000001000001",
            FN_SERIAL = "9999000000000001", FNS_SITE = "www.nalog.gov.ru";
    private static final Map<String, String> MAPPINGS = new HashMap<>();
    /** Measures of tag 2108 (FFD 1.2), printed for a line that gives no unit name (tag 1197). */
    private static final Map<Integer, String> MEASURES = Map.of(0, "шт", 10, "г", 11, "кг", 40, "мл", 41, "л");
    static {
        MAPPINGS.put("Port", "[{\"value\":0,\"label\":\"COM\"},{\"value\":1,\"label\":\"USB\"},"
                + "{\"value\":2,\"label\":\"TCP/IP\"},{\"value\":3,\"label\":\"Bluetooth\"}]");
        MAPPINGS.put("BaudRate", "[{\"value\":9600,\"label\":\"9600\"},{\"value\":19200,\"label\":\"19200\"},"
                + "{\"value\":38400,\"label\":\"38400\"},{\"value\":57600,\"label\":\"57600\"},"
                + "{\"value\":115200,\"label\":\"115200\"}]");
        MAPPINGS.put("Model", "[{\"value\":0,\"label\":\"Автоматически\"}]");
        MAPPINGS.put("OfdChannel", "[{\"value\":0,\"label\":\"Нет\"},{\"value\":1,\"label\":\"Через ПК\"},"
                + "{\"value\":2,\"label\":\"Средствами ККТ\"}]");
    }

    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, String> pendingSettings = new HashMap<>();
    private final Map<Integer, Object> in = new HashMap<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private boolean opened;
    private int errorCode;
    private String errorDescription = "Ошибок нет";
    private String cashier = "";
    private int shiftState, shiftNumber, receiptsInShift;
    private Date shiftOpened;
    private final Map<Integer, double[]> shiftTotals = new TreeMap<>();
    private double cashInDrawer;
    private long documentNumber, clockOffset;
    private long lastDocumentNumber;
    private String lastFiscalSign = "";
    private Date lastDocumentDate = new Date(0);
    private String lastReport = "";
    private Integer receiptType;
    private final StringBuilder receipt = new StringBuilder();
    private double receiptTotal;
    private final double[] paid = new double[PAYMENT_TYPES.length];
    private StringBuilder nonFiscal;
    private String markingCode;

    public Fptr(Context context) {
        settings.put("Model", "0");
        settings.put("Port", String.valueOf(LIBFPTR_PORT_USB));
        settings.put("BaudRate", "115200");
        settings.put("OfdChannel", "0");
    }

    @Override public void setSingleSetting(String key, String value) { pendingSettings.put(key, value); }
    @Override public void applySingleSettings() { settings.putAll(pendingSettings); pendingSettings.clear(); }
    @Override public String getSettings() { return new JSONObject(settings).toString(); }
    @Override public void destroy() { close(); }

    @Override public void setParam(int paramId, int value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, long value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, double value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, boolean value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, String value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, Date value) { in.put(paramId, value); }
    @Override public void setParam(int paramId, byte[] value) { in.put(paramId, value); }

    @Override public String getParamString(int paramId) { Object v = out.get(paramId); return v == null ? "" : v.toString(); }
    @Override public long getParamInt(int paramId) { Object v = out.get(paramId); return v instanceof Number ? ((Number) v).longValue() : 0; }
    @Override public boolean getParamBool(int paramId) { return Boolean.TRUE.equals(out.get(paramId)); }
    @Override public Date getParamDateTime(int paramId) { Object v = out.get(paramId); return v instanceof Date ? (Date) v : new Date(0); }
    @Override public byte[] getParamByteArray(int paramId) { Object v = out.get(paramId); return v instanceof byte[] ? (byte[]) v : new byte[0]; }

    @Override public int errorCode() { return errorCode; }
    @Override public String errorDescription() { return errorDescription; }

    /** What the last report printed; empty before the first one. */
    public String getLastReport() { return lastReport; }

    /**
     * In this stub the call only sets a flag and reads no settings. It succeeds with nothing
     * attached, whereas the real driver connects through the configured port and reports an error
     * when no register answers.
     */
    @Override public int open() { opened = true; return ok(); }
    @Override public int close() { opened = false; return ok(); }

    @Override
    public int operatorLogin() {
        if (!ready(null, false)) return -1;
        cashier = (text(1021) + " " + text(1203)).trim();
        return ok();
    }

    @Override
    public int openShift() {
        if (!ready(false, false)) return -1;
        shiftState = 1;
        shiftNumber++;
        receiptsInShift = 0;
        shiftTotals.clear();
        shiftOpened = now();
        return fiscalDocument("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\n" + line("СМЕНА:", shiftNumber));
    }

    @Override
    public int report() {
        int type = integer(65546);
        if (!ready(type == 0 ? Boolean.TRUE : null, false)) return -1;
        switch (type) {
            case 0:
                String totals = totals();
                shiftState = 0;
                fiscalDocument("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ\n" + totals);
                return report(null);
            case 1:
                return report("X-ОТЧЕТ\n" + totals() + footer());
            case 3:
                fiscalDocument("ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ\n" + line("НЕПЕРЕДАННЫХ ФД:", documentNumber + 1));
                return report(null);
            case 5:
                return report("ИНФОРМАЦИЯ О ККТ\n" + line("ЗН ККТ:", SERIAL) + line("РН ККТ:", REG_NUMBER)
                        + line("ФН:", FN_SERIAL) + line("ФФД:", "1.2") + line("САЙТ ФНС:", FNS_SITE) + footer());
            case 6:
                // In this stub the OFD check always prints that the OFD is not set up, whatever
                // OfdChannel holds, and tries no connection, unlike a real register.
                return report("ДИАГНОСТИКА СОЕДИНЕНИЯ С ОФД\n" + line("КАНАЛ:", String.valueOf(settings.get("OfdChannel")))
                        + "ОФД НЕ НАСТРОЕН\n" + footer());
            default:
                return fail(BAD_PARAM, "Неверный тип отчета");
        }
    }

    @Override
    public int openReceipt() {
        if (!ready(true, false)) return -1;
        int type = integer(65545);
        if (type < 1 || type >= RECEIPT_TYPES.length || RECEIPT_TYPES[type].isEmpty()) return fail(BAD_PARAM, "Неверный тип чека");
        receiptType = type;
        receiptTotal = 0;
        Arrays.fill(paid, 0);
        receipt.setLength(0);
        receipt.append("КАССОВЫЙ ЧЕК\n").append(RECEIPT_TYPES[type]).append('\n');
        if (Boolean.TRUE.equals(in.get(65572))) receipt.append(line("ЭЛ. АДР. ПОКУПАТЕЛЯ:", text(1008)));
        return ok();
    }

    @Override
    public int registration() {
        if (!ready(true, true)) return -1;
        double price = number(65632), quantity = number(65633), sum = round(price * quantity);
        receiptTotal = round(receiptTotal + sum);
        receipt.append(text(65631)).append('\n')
                .append(line(plain(quantity) + " " + (in.containsKey(1197) ? text(1197) : MEASURES.getOrDefault(integer(65851), "")) + " x "
                        + money(price), "=" + money(sum)));
        return ok();
    }

    @Override
    public int payment() {
        if (!ready(true, true)) return -1;
        int type = integer(65564);
        if (type < 0 || type >= paid.length) return fail(BAD_PARAM, "Неверный тип оплаты");
        double sum = number(65565);
        if (type != 0 && paidTotal() - paid[0] + sum > receiptTotal + 0.001)
            return fail(NON_CASH_OVER_TOTAL, "Сумма безналичных оплат превышает итог чека");
        paid[type] = round(paid[type] + sum);
        return ok();
    }

    @Override
    public int closeReceipt() {
        if (!ready(true, true)) return -1;
        double change = round(paidTotal() - receiptTotal);
        if (change < 0) return fail(PAYMENT_UNDER_TOTAL, "Сумма оплаты меньше итога чека");
        StringBuilder document = new StringBuilder(receipt).append(line("ИТОГ", "=" + money(receiptTotal)));
        for (int i = 0; i < paid.length; i++) if (paid[i] > 0) document.append(line(PAYMENT_TYPES[i], "=" + money(paid[i])));
        if (change > 0) document.append(line("СДАЧА", "=" + money(change)));
        // money comes in on a sale and on a return of a purchase
        int sign = receiptType == 1 || receiptType == 5 ? 1 : -1;
        cashInDrawer = round(cashInDrawer + sign * (paid[0] - change));
        double[] totals = shiftTotals.computeIfAbsent(receiptType, k -> new double[2]);
        totals[0]++;
        totals[1] = round(totals[1] + receiptTotal);
        receiptsInShift++;
        receiptType = null;
        return fiscalDocument(document.toString());
    }

    @Override
    public int cancelReceipt() {
        if (!ready(true, true)) return -1;
        receiptType = null;
        journal(receipt + "ЧЕК АННУЛИРОВАН\n");
        return ok();
    }

    @Override
    public int checkDocumentClosed() {
        if (!ready(null, null)) return -1;
        out.put(65644, receiptType == null);
        out.put(65709, true);
        return ok();
    }

    @Override public int continuePrint() { return ready(null, null) ? ok() : -1; }

    @Override public int cashIncome() { return cash(1, "ВНЕСЕНИЕ"); }
    @Override public int cashOutcome() { return cash(-1, "ВЫПЛАТА"); }

    private int cash(int sign, String title) {
        if (!ready(true, false)) return -1;
        double sum = number(65613);
        if (sign < 0 && sum > cashInDrawer + 0.001) return fail(NOT_ENOUGH_CASH, "Недостаточно наличности в кассе");
        cashInDrawer = round(cashInDrawer + sign * sum);
        journal(title + "\n" + line("СУММА", "=" + money(sum)) + line("НАЛИЧНЫХ В КАССЕ", "=" + money(cashInDrawer)) + footer());
        return ok();
    }

    @Override
    public int queryData() {
        if (!ready(null, null)) return -1;
        switch (integer(65587)) {
            // The serial number comes from a class constant here, the same for every instance,
            // whereas the real driver returns what the connected register reports.
            case 16: out.put(65559, SERIAL); break;
            case 14:
                out.put(65592, (long) shiftState);
                out.put(65590, shiftState == 1 ? new Date(shiftOpened.getTime() + DAY) : now());
                break;
            case 40: case 49: out.put(65590, new Date(0)); break; // nothing was ever sent: there is no OFD
            default: return fail(BAD_PARAM, "Неверный тип запроса");
        }
        return ok();
    }

    @Override
    public int fnQueryData() {
        if (!ready(null, null)) return -1;
        switch (integer(65622)) {
            // These values are class constants in this stub, identical on every instance, whereas
            // the real driver returns what the connected fiscal storage holds.
            case 9: out.put(1037, REG_NUMBER); out.put(1046, ""); out.put(1060, FNS_SITE); break;
            case 2: out.put(65559, FN_SERIAL); break;
            case 7: out.put(65629, 120L); break;
            case 5:
                out.put(65626, lastFiscalSign);
                out.put(65598, lastDocumentNumber);
                out.put(65590, lastDocumentDate);
                break;
            default: return fail(BAD_PARAM, "Неверный тип запроса");
        }
        return ok();
    }

    @Override
    public int writeDateTime() {
        if (!ready(null, false)) return -1;
        if (!(in.get(65590) instanceof Date)) return fail(BAD_PARAM, "Не задана дата и время");
        // In this stub only this object's clock moves: now() adds the offset to the host time, and
        // the offset is lost with the instance. The real driver sets the register's own clock.
        clockOffset = ((Date) in.get(65590)).getTime() - System.currentTimeMillis();
        return ok();
    }

    @Override
    public int beginNonfiscalDocument() {
        if (!ready(null, false)) return -1;
        nonFiscal = new StringBuilder();
        return ok();
    }

    @Override
    public int printText() {
        if (!ready(null, false)) return -1;
        String text = text(65536);
        int pad = Math.max(0, WIDTH - text.length()) * Math.max(0, integer(65538)) / 2; // 0 left, 1 centre, 2 right
        printed(repeat(' ', pad) + text + "\n");
        return ok();
    }

    @Override
    public int printBarcode() {
        if (!ready(null, false)) return -1;
        // In this stub a bracketed text line with the type and the data is written in place of a
        // barcode, where the real device prints the barcode itself.
        printed("[ШТРИХКОД " + integer(65577) + ": " + text(65576) + "]\n");
        return ok();
    }

    @Override
    public int endNonfiscalDocument() {
        if (!ready(null, false)) return -1;
        if (nonFiscal != null) journal(nonFiscal.toString());
        nonFiscal = null;
        return ok();
    }

    @Override
    public int utilMapping() {
        String mapping = MAPPINGS.get(text(65652));
        if (mapping == null) return fail(BAD_PARAM, "Неизвестная настройка");
        out.put(65653, mapping);
        return ok();
    }

    @Override
    public int utilFormNomenclature() {
        int type = integer(65695);
        if (type < 0 || type >= NOMENCLATURE_TYPES.length) return fail(BAD_PARAM, "Неверный тип кода товара");
        if (!text(65696).matches("\\d{1,14}")) return fail(BAD_PARAM, "Неверный GTIN");
        // kind of goods (2 bytes), GTIN (6 bytes), serial number (ASCII), all big-endian
        long gtin = Long.parseLong(text(65696));
        byte[] serial = text(65559).getBytes(StandardCharsets.US_ASCII);
        byte[] code = Arrays.copyOf(new byte[]{(byte) (NOMENCLATURE_TYPES[type] >> 8), (byte) NOMENCLATURE_TYPES[type]}, 8 + serial.length);
        for (int i = 0; i < 6; i++) code[2 + i] = (byte) (gtin >> (8 * (5 - i)));
        System.arraycopy(serial, 0, code, 8, serial.length);
        out.put(65624, code);
        return ok();
    }

    /** Requisites set as fiscal tags (ids below 65536) as TLV: tag and length little-endian, text in CP866. */
    @Override
    public int utilFormTlv() {
        ByteBuffer tlv = ByteBuffer.allocate(4096).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (Map.Entry<Integer, Object> e : new TreeMap<>(in).entrySet()) {
            if (e.getKey() >= 65536) continue;
            byte[] value = e.getValue() instanceof byte[] ? (byte[]) e.getValue() : e.getValue().toString().getBytes(Charset.forName("IBM866"));
            tlv.putShort(e.getKey().shortValue()).putShort((short) value.length).put(value);
        }
        out.put(65624, Arrays.copyOf(tlv.array(), tlv.position()));
        return ok();
    }

    @Override
    public int beginMarkingCodeValidation() {
        if (!ready(null, null)) return -1;
        markingCode = text(65760);
        if (markingCode.isEmpty()) return fail(BAD_PARAM, "Не задан код маркировки");
        out.put(65850, false);
        return ok();
    }

    /** Checked by the fiscal storage alone (no marking server): bit 0 checked, bit 1 the code is well formed. */
    @Override
    public int getMarkingCodeValidationStatus() {
        if (markingCode == null) return fail(BAD_PARAM, "Проверка кода маркировки не начата");
        out.put(65850, true);
        out.put(65886, markingCode.matches("\u001D?01\\d{14}21.+") ? 3L : 1L);
        return ok();
    }

    @Override
    public int acceptMarkingCode() {
        if (markingCode == null) return fail(BAD_PARAM, "Проверка кода маркировки не начата");
        markingCode = null;
        return ok();
    }

    @Override
    public int checkMarkingCodeValidationsReady() {
        out.put(65850, markingCode == null);
        return ok();
    }

    /** False (error set) unless connected and the shift and receipt states are as asked (null: either). */
    private boolean ready(Boolean shiftOpen, Boolean receiptOpen) {
        if (!opened) fail(NO_CONNECTION, "Соединение с ККТ не установлено");
        else if (receiptOpen != null && receiptOpen != (receiptType != null))
            fail(receiptOpen ? RECEIPT_CLOSED : RECEIPT_OPENED, receiptOpen ? "Чек закрыт - операция невозможна" : "Открыт чек - операция невозможна");
        else if (shiftOpen != null && shiftOpen != (shiftState == 1))
            fail(shiftOpen ? SHIFT_CLOSED : SHIFT_OPENED, shiftOpen ? "Смена закрыта - операция невозможна" : "Смена открыта - операция невозможна");
        else return true;
        return false;
    }

    private int ok() {
        errorCode = 0;
        errorDescription = "Ошибок нет";
        in.clear();
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        in.clear();
        return -1;
    }

    /**
     * In this stub the document number is a counter in this object, and the fiscal sign is the
     * CRC32 of the document text written as ten digits. On a real register both come from the
     * fiscal storage.
     */
    private int fiscalDocument(String body) {
        lastDocumentNumber = ++documentNumber;
        lastDocumentDate = now();
        String document = body + footer() + line("ФД:", documentNumber);
        CRC32 crc = new CRC32();
        crc.update(document.getBytes(StandardCharsets.UTF_8));
        lastFiscalSign = String.format(Locale.ROOT, "%010d", crc.getValue());
        receipt.setLength(0);
        receipt.append(document).append(line("ФП:", lastFiscalSign));
        journal(receipt.toString());
        return ok();
    }

    /** A fiscal report is already in the journal (document null); any other is printed here. */
    private int report(String document) {
        lastReport = document == null ? receipt.toString() : document;
        if (document != null) journal(document);
        return ok();
    }

    private String totals() {
        StringBuilder b = new StringBuilder(line("СМЕНА:", shiftNumber)).append(line("ЧЕКОВ ЗА СМЕНУ:", receiptsInShift));
        for (Map.Entry<Integer, double[]> e : shiftTotals.entrySet())
            b.append(line(RECEIPT_TYPES[e.getKey()] + " (" + (long) e.getValue()[0] + ")", "=" + money(e.getValue()[1])));
        return b.append(line("НАЛИЧНЫХ В КАССЕ", "=" + money(cashInDrawer))).toString();
    }

    private String footer() {
        return line("КАССИР:", cashier) + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(now()) + "\n";
    }

    private void printed(String text) {
        if (nonFiscal != null) nonFiscal.append(text);
        else journal(text);
    }

    private void journal(String document) {
        File file = new File(System.getProperty("fptr.journal", new File(System.getProperty("java.io.tmpdir"), "fptr-journal.txt").getPath()));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(document + repeat('-', WIDTH) + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Date now() { return new Date(System.currentTimeMillis() + clockOffset); }
    private double paidTotal() { double sum = 0; for (double p : paid) sum += p; return round(sum); }
    private String text(int id) { Object v = in.get(id); return v == null ? "" : v.toString(); }
    private double number(int id) { Object v = in.get(id); return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    private int integer(int id) { Object v = in.get(id); return v instanceof Number ? ((Number) v).intValue() : -1; }
    private static double round(double v) { return Math.round(v * 100) / 100.0; }
    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    private static String plain(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    private static String line(String left, Object right) {
        String r = String.valueOf(right);
        return left + repeat(' ', Math.max(1, WIDTH - left.length() - r.length())) + r + "\n";
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
