// Stand-in for the fiscal printer's JavaPOS service and the device behind it (vendor jar, not served): kept in memory, it writes what it would print to the journal file named by the system property shtrih.journal.
package com.shtrih.fiscalprinter;

import com.shtrih.fiscalprinter.command.FSReadDayParameters;
import com.shtrih.fiscalprinter.command.PrinterCommand;
import com.shtrih.fiscalprinter.command.PrinterDate;
import com.shtrih.fiscalprinter.command.PrinterTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

public class FiscalPrinterDevice {
    private static final int WIDTH = 32, FIRMWARE_BUILD = 20100, SYS_PASSWORD = 30, USR_PASSWORD = 1;
    private static final int DOC_DAY_OPEN = 2, DOC_RECEIPT = 3, DOC_DAY_CLOSE = 5, DOC_CALC_REPORT = 21;
    private static final Map<Integer, String> RECEIPT_TYPES = new HashMap<>(), PAYMENT_TYPES = new HashMap<>(), TAGS = new HashMap<>();
    static {
        String[] receipts = {"1", "ВНЕСЕНИЕ", "2", "ВЫПЛАТА", "4", "ПРИХОД", "7", "ВОЗВРАТ ПРИХОДА",
                "100", "ПРИХОД", "101", "РАСХОД", "102", "ВОЗВРАТ ПРИХОДА", "103", "ВОЗВРАТ РАСХОДА"};
        String[] payments = {"0", "НАЛИЧНЫМИ", "1", "БЕЗНАЛИЧНЫМИ", "13", "ПРЕДВАРИТЕЛЬНАЯ ОПЛАТА",
                "14", "ПОСЛЕДУЮЩАЯ ОПЛАТА (КРЕДИТ)", "15", "ИНАЯ ФОРМА ОПЛАТЫ"};
        String[] tags = {"1008", "ЭЛ. АДР. ПОКУПАТЕЛЯ:", "1009", "АДРЕС РАСЧЕТОВ:", "1117", "ЭЛ. АДР. ОТПРАВИТЕЛЯ:",
                "1187", "МЕСТО РАСЧЕТОВ:", "1203", "ИНН КАССИРА:"};
        for (int i = 0; i < receipts.length; i += 2) RECEIPT_TYPES.put(Integer.valueOf(receipts[i]), receipts[i + 1]);
        for (int i = 0; i < payments.length; i += 2) PAYMENT_TYPES.put(Integer.valueOf(payments[i]), payments[i + 1]);
        for (int i = 0; i < tags.length; i += 2) TAGS.put(Integer.valueOf(tags[i]), tags[i + 1]);
    }
    private static final Map<String, FiscalPrinterDevice> DEVICES = new HashMap<>();

    /** The device of a logical name; it keeps its state from one connection to the next, as a real one does. */
    public static synchronized FiscalPrinterDevice get(String logicalName) {
        return DEVICES.computeIfAbsent(logicalName, name -> new FiscalPrinterDevice());
    }

    /** The service factory that jpos.xml names: each service it makes hands the JavaPOS calls to the device. */
    public static class Factory implements JposServiceInstanceFactory {
        @Override
        public JposServiceInstance createInstance(String logicalName, JposEntry entry) {
            FiscalPrinterDevice device = get(logicalName);
            return (JposServiceInstance) Proxy.newProxyInstance(FiscalPrinterDevice.class.getClassLoader(),
                    new Class<?>[]{FiscalPrinterService113.class, JposServiceInstance.class}, (proxy, method, args) -> {
                        try {
                            return FiscalPrinterDevice.class.getMethod(method.getName(), method.getParameterTypes()).invoke(device, args);
                        } catch (NoSuchMethodException e) {
                            throw new JposException(JposConst.JPOS_E_ILLEGAL, method.getName() + " не поддерживается");
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed, enabled, dayOpened, fsServiceStarted;
    private final Map<String, String> tables = new HashMap<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private final Map<Long, Object[]> documents = new HashMap<>();
    private final Map<String, long[]> dayTotals = new TreeMap<>();
    private final StringBuilder tags = new StringBuilder();
    private String cashier = "";
    private String[] lastReceipt;
    private int receiptsInDay, fiscalReceiptType = 4, markResult;
    private long documentNumber, clockOffset, cashInDrawer, receiptTotal;
    private StringBuilder document;
    private boolean fiscal;
    private final Map<Integer, Long> paid = new TreeMap<>();
    private PrinterDate writtenDate;

    private FiscalPrinterDevice() {
        tables.put("18,1,1", "00000000000002");
        tables.put("18,1,3", "0000000002000002");
        tables.put("18,1,4", "9999000000000002");
        tables.put("18,1,10", "");
        tables.put("18,1,11", "www.nalog.gov.ru");
    }

    // JavaPOS service members, reached through the wrapped FiscalPrinter control

    public void open(String logicalName, EventCallbacks callbacks) { state = JposConst.JPOS_S_IDLE; }
    public void close() { state = JposConst.JPOS_S_CLOSED; claimed = enabled = false; }
    /**
     * Unlike a JavaPOS service, where a claim held elsewhere fails once the timeout passes, this
     * stub ignores the timeout and the claim always succeeds at once.
     */
    public void claim(int timeout) { claimed = true; }
    public void release() { claimed = enabled = false; }
    public void deleteInstance() { }
    public int getState() { return state; }
    public int getDeviceServiceVersion() { return 1013000; }
    public boolean getClaimed() { return claimed; }
    public boolean getDeviceEnabled() { return enabled; }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        if (!claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Устройство не захвачено");
        this.enabled = enabled;
    }

    public void setFiscalReceiptType(int type) throws JposException {
        ready(false);
        if (!RECEIPT_TYPES.containsKey(type)) throw error(JposConst.JPOS_E_ILLEGAL, "Неверный тип чека " + type);
        fiscalReceiptType = type;
    }

    public void beginFiscalReceipt(boolean printHeader) throws JposException {
        ready(false);
        if (!dayOpened) throw error(JposConst.JPOS_E_EXTENDED, "Смена закрыта");
        document = new StringBuilder(fiscalReceiptType < 3 ? "" : "КАССОВЫЙ ЧЕК\n").append(RECEIPT_TYPES.get(fiscalReceiptType)).append('\n');
        fiscal = true;
        receiptTotal = 0;
        paid.clear();
    }

    /** quantity in millionths; price 0 means unit price times quantity */
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        receipt();
        long amount = price != 0 ? price : Math.round(unitPrice * (double) quantity / 1_000_000);
        receiptTotal += amount;
        document.append(description).append('\n').append(line(
                BigDecimal.valueOf(quantity, 6).stripTrailingZeros().toPlainString() + " " + unitName + " x " + money(unitPrice), "=" + money(amount)));
    }

    public void printRecCash(long amount) throws JposException {
        receipt();
        receiptTotal += amount;
        document.append(line("СУММА", "=" + money(amount)));
    }

    /** description is the payment type; non-cash payments may not exceed the receipt's total */
    public void printRecTotal(long total, long payment, String description) throws JposException {
        receipt();
        Integer type = description.matches("\\d+") ? Integer.valueOf(description) : null;
        if (!PAYMENT_TYPES.containsKey(type)) throw error(JposConst.JPOS_E_ILLEGAL, "Неверный тип оплаты " + description);
        long nonCash = (type == 0 ? 0 : payment) + paidTotal() - paid.getOrDefault(0, 0L);
        if (nonCash > receiptTotal) throw error(JposConst.JPOS_E_EXTENDED, "Безналичная сумма больше суммы чека");
        paid.merge(type, payment, Long::sum);
    }

    public void endFiscalReceipt(boolean printHeader) throws JposException {
        receipt();
        long change = paidTotal() - receiptTotal;
        if (change < 0) throw error(JposConst.JPOS_E_EXTENDED, "Неверное состояние: оплата меньше суммы чека");
        // money comes in on cash in, a sale and a return of a purchase
        int sign = Arrays.asList(1, 4, 100, 103).contains(fiscalReceiptType) ? 1 : -1;
        if (sign < 0 && paid.getOrDefault(0, 0L) - change > cashInDrawer) throw error(JposConst.JPOS_E_EXTENDED, "Недостаточно наличности в кассе");
        cashInDrawer += sign * (paid.getOrDefault(0, 0L) - change);
        document.append(line("ИТОГ", "=" + money(receiptTotal)));
        for (Map.Entry<Integer, Long> e : paid.entrySet()) document.append(line(PAYMENT_TYPES.get(e.getKey()), "=" + money(e.getValue())));
        if (change > 0) document.append(line("СДАЧА", "=" + money(change)));
        String body = document.toString();
        document = null;
        if (fiscalReceiptType < 3) { // cash in and cash out are no fiscal documents
            journal(body + tags + line("НАЛИЧНЫХ В КАССЕ", "=" + money(cashInDrawer)) + footer(now()));
            tags.setLength(0);
            return;
        }
        long[] totals = dayTotals.computeIfAbsent(RECEIPT_TYPES.get(fiscalReceiptType), k -> new long[2]);
        totals[0]++;
        totals[1] += receiptTotal;
        receiptsInDay++;
        lastReceipt = fiscalDocument(DOC_RECEIPT, body);
        lastReceipt[1] = money(receiptTotal);
    }

    public void printXReport() throws JposException {
        ready(false);
        journal("X-ОТЧЕТ\n" + dayTotals() + footer(now()));
    }

    public void printZReport() throws JposException {
        ready(false);
        if (!dayOpened) throw error(JposConst.JPOS_E_EXTENDED, "Смена закрыта");
        dayOpened = false;
        fiscalDocument(DOC_DAY_CLOSE, "ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ\n" + dayTotals());
    }

    public void resetPrinter() throws JposException {
        ready(null);
        fsCancelDocument();
    }

    public void beginNonFiscal() throws JposException {
        ready(false);
        document = new StringBuilder();
        fiscal = false;
    }

    /**
     * The station is ignored. Text printed while no document is open goes straight to the journal.
     */
    public void printNormal(int station, String data) throws JposException {
        ready(null);
        if (document == null) journal(data + "\n");
        else document.append(data).append('\n');
    }

    public void endNonFiscal() throws JposException {
        ready(null);
        if (document == null || fiscal) throw error(JposConst.JPOS_E_ILLEGAL, "Нефискальный документ не открыт");
        journal(document.toString());
        document = null;
    }

    /**
     * Marking codes, checked by the fiscal storage alone: 127 takes the code (slot 2) and 99 accepts it,
     * both answering the check result in slot 1; 100 checks the code in slot 0 and answers slots 0-6 and
     * the code in slot 7. The result has bit 0 set when checked and bit 1 when the code is well formed.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
        ready(null);
        Object[] slots = (Object[]) object;
        switch (command) {
            case 127: markResult = checkMark((byte[]) slots[2]); slots[1] = markResult; break;
            case 99: slots[1] = markResult; break;
            case 100:
                byte[] code = (byte[]) slots[0];
                Arrays.fill(slots, 0, 7, 0);
                slots[1] = checkMark(code);
                slots[7] = code;
                break;
            default: throw error(JposConst.JPOS_E_ILLEGAL, "Неизвестная команда " + command);
        }
    }

    // the driver's own members, reached through ShtrihFiscalPrinter

    public String readTable(int table, int row, int field) throws JposException {
        ready(null);
        return tables.getOrDefault(table + "," + row + "," + field, "");
    }

    public void writeTable(int table, int row, int field, String value) throws JposException {
        ready(null);
        tables.put(table + "," + row + "," + field, value);
    }

    public int readFFDVersion() throws JposException { ready(null); return 4; }
    public int getSysPassword() { return SYS_PASSWORD; }
    public int getUsrPassword() { return USR_PASSWORD; }
    public void writeCashierName(String name) throws JposException { ready(null); cashier = name; }
    public void setParameter(int id, int value) throws JposException { ready(null); parameters.put(id, value); }
    public LongPrinterStatus readLongPrinterStatus() throws JposException { ready(null); return new LongPrinterStatus(dayOpened, FIRMWARE_BUILD); }
    public DeviceMetrics readDeviceMetrics() throws JposException { ready(null); return new DeviceMetrics(); }

    public FSStatus fsReadStatus() throws JposException {
        ready(null);
        return new FSStatus(documentNumber, document != null && fiscal ? DOC_RECEIPT : 0);
    }

    public void fsReadDayParameters(FSReadDayParameters parameters) throws JposException {
        ready(null);
        if (parameters.getSysPassword() != SYS_PASSWORD) throw error(JposConst.JPOS_E_EXTENDED, "Неверный пароль");
        parameters.setDayStatus(dayOpened ? 1 : 0);
        parameters.setReceiptNumber(receiptsInDay);
    }

    public FSDocument fsFindDocument(long number) throws JposException {
        ready(null);
        Object[] found = documents.get(number);
        return found == null ? new FSDocument(0, null) : new FSDocument((Integer) found[0], (Date) found[1]);
    }

    /** The last receipt: type, total, date (dd.MM.yyyy HH:mm), document number, fiscal sign. */
    public String[] fsReadReceipt() throws JposException {
        ready(null);
        if (lastReceipt == null) throw error(JposConst.JPOS_E_EXTENDED, "Чеков нет");
        return lastReceipt.clone();
    }

    public void fsStartDayOpen() throws JposException {
        ready(false);
        if (dayOpened) throw error(JposConst.JPOS_E_EXTENDED, "Смена открыта");
    }

    public void openFiscalDay() throws JposException {
        fsStartDayOpen();
        dayOpened = true;
        receiptsInDay = 0;
        dayTotals.clear();
        fiscalDocument(DOC_DAY_OPEN, "ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\n");
    }

    public void fsStartDayClose() throws JposException {
        ready(false);
        if (!dayOpened) throw error(JposConst.JPOS_E_EXTENDED, "Смена закрыта");
    }

    public void fsPrintCalcReport() throws JposException {
        ready(false);
        fiscalDocument(DOC_CALC_REPORT, "ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ\n" + line("НЕПЕРЕДАННЫХ ФД:", documentNumber + 1));
    }

    public void fsWriteTag(int tag, String value) throws JposException {
        ready(null);
        tags.append(line(TAGS.getOrDefault(tag, "ТЕГ " + tag + ":"), value));
    }

    public void fsWriteOperationTag(int tag, String value) throws JposException { receipt(); }
    public void fsWriteOperationTag(int tag, byte[] value) throws JposException { receipt(); }

    public void fsCancelDocument() throws JposException {
        ready(null);
        if (document != null) journal(document + "ДОКУМЕНТ АННУЛИРОВАН\n");
        document = null;
    }

    public void writeDate(PrinterDate date) throws JposException { ready(false); writtenDate = date; }

    public void confirmDate(PrinterDate date) throws JposException {
        ready(false);
        if (writtenDate == null || writtenDate.getDay() != date.getDay() || writtenDate.getMonth() != date.getMonth()
                || writtenDate.getYear() != date.getYear()) throw error(JposConst.JPOS_E_EXTENDED, "Дата не подтверждена");
        Calendar clock = Calendar.getInstance();
        clock.setTime(now());
        clock.set(2000 + date.getYear(), date.getMonth() - 1, date.getDay());
        clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
        writtenDate = null;
    }

    public void writeTime(PrinterTime time) throws JposException {
        ready(false);
        Calendar clock = Calendar.getInstance();
        clock.setTime(now());
        clock.set(Calendar.HOUR_OF_DAY, time.getHour());
        clock.set(Calendar.MINUTE, time.getMin());
        clock.set(Calendar.SECOND, time.getSec());
        clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * This stub checks only that the password is the user or the system one, then lets the command
     * run against this object.
     */
    public void executeCommand(PrinterCommand command) throws JposException {
        if (command.getPassword() != USR_PASSWORD && command.getPassword() != SYS_PASSWORD) throw error(JposConst.JPOS_E_EXTENDED, "Неверный пароль");
        command.execute(this);
    }

    public boolean isFSServiceStarted() { return fsServiceStarted; }
    public void startFSService() throws JposException { ready(null); fsServiceStarted = true; }

    /** There is no OFD to send to, so nothing leaves; the service must run all the same. */
    public void sendFDODocuments() throws JposException {
        ready(null);
        if (!fsServiceStarted) throw error(JposConst.JPOS_E_EXTENDED, "Служба ФН не запущена");
    }

    /** Enabled, and with a document open or not as asked (null: either). */
    private void ready(Boolean documentOpen) throws JposException {
        if (!enabled) throw error(JposConst.JPOS_E_DISABLED, "Устройство не включено");
        if (documentOpen != null && documentOpen != (document != null))
            throw error(JposConst.JPOS_E_EXTENDED, documentOpen ? "Документ не открыт" : "Открыт документ - операция невозможна");
    }

    private void receipt() throws JposException {
        ready(true);
        if (!fiscal) throw error(JposConst.JPOS_E_EXTENDED, "Чек не открыт");
    }

    private static JposException error(int code, String message) { return new JposException(code, message); }

    private static int checkMark(byte[] code) {
        return new String(code, StandardCharsets.UTF_8).matches("\u001D?01\\d{14}21.+") ? 3 : 1;
    }

    /** Journals a fiscal document and returns type, total (empty), date, number and fiscal sign. */
    private String[] fiscalDocument(int type, String body) {
        long number = ++documentNumber;
        Date date = now();
        String text = body + tags + footer(date) + line("ФД:", number);
        tags.setLength(0);
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        String sign = String.format(Locale.ROOT, "%010d", crc.getValue());
        documents.put(number, new Object[]{type, date});
        journal(text + line("ФП:", sign));
        return new String[]{String.valueOf(type), "", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(date), String.valueOf(number), sign};
    }

    private String dayTotals() {
        StringBuilder b = new StringBuilder(line("ЧЕКОВ ЗА СМЕНУ:", receiptsInDay));
        for (Map.Entry<String, long[]> e : dayTotals.entrySet()) b.append(line(e.getKey() + " (" + e.getValue()[0] + ")", "=" + money(e.getValue()[1])));
        return b.append(line("НАЛИЧНЫХ В КАССЕ", "=" + money(cashInDrawer))).toString();
    }

    private String footer(Date date) {
        return line("КАССИР:", cashier) + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(date) + "\n";
    }

    private void journal(String text) {
        File file = new File(System.getProperty("shtrih.journal", new File(System.getProperty("java.io.tmpdir"), "shtrih-journal.txt").getPath()));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(text + repeat('-', WIDTH) + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Date now() { return new Date(System.currentTimeMillis() + clockOffset); }
    private long paidTotal() { long sum = 0; for (long p : paid.values()) sum += p; return sum; }
    private static String money(long kopecks) { return BigDecimal.valueOf(kopecks, 2).toPlainString(); }

    private static String line(String left, Object right) {
        String r = String.valueOf(right);
        return left + repeat(' ', Math.max(1, WIDTH - left.length() - r.length())) + r + "\n";
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    public static class FSStatus {
        private final long docNumber;
        private final DocType docType;
        FSStatus(long docNumber, int docType) { this.docNumber = docNumber; this.docType = new DocType(docType); }
        public long getDocNumber() { return docNumber; }
        public DocType getDocType() { return docType; }
    }

    /** Type of the document open in the fiscal storage, 0 when none is. */
    public static class DocType {
        private final int value;
        DocType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public static class FSDocument {
        private final int documentType;
        private final DocumentDateTime dateTime;
        FSDocument(int documentType, Date date) { this.documentType = documentType; this.dateTime = date == null ? null : new DocumentDateTime(date); }
        public int getDocumentType() { return documentType; }
        public DocumentDateTime getDateTime() { return dateTime; }
    }

    /** As java.util.Date counts: year since 1900, month from 0, day of the month. */
    public static class DocumentDateTime {
        private final int year, month, day, hours, minutes;
        DocumentDateTime(Date date) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            year = c.get(Calendar.YEAR) - 1900;
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            hours = c.get(Calendar.HOUR_OF_DAY);
            minutes = c.get(Calendar.MINUTE);
        }
        public int getYear() { return year; }
        public int getMonth() { return month; }
        public int getDay() { return day; }
        public int getHours() { return hours; }
        public int getMinutes() { return minutes; }
    }

    public static class LongPrinterStatus {
        private final PrinterMode printerMode;
        private final int firmwareBuild;
        LongPrinterStatus(boolean dayOpened, int firmwareBuild) { this.printerMode = new PrinterMode(dayOpened); this.firmwareBuild = firmwareBuild; }
        public PrinterMode getPrinterMode() { return printerMode; }
        public int getFirmwareBuild() { return firmwareBuild; }
    }

    public static class PrinterMode {
        private final boolean dayOpened;
        PrinterMode(boolean dayOpened) { this.dayOpened = dayOpened; }
        public boolean isDayOpened() { return dayOpened; }
        public boolean isDayClosed() { return !dayOpened; }
    }

    /** A plain model: none of those the app treats apart. */
    public static class DeviceMetrics {
        public boolean isDesktop() { return false; }
        public boolean isShtrihNano() { return false; }
        public boolean isShtrihMobile() { return false; }
        public boolean isCashCore() { return false; }
        public boolean isElves() { return false; }
    }
}
