// Stand-in for the fiscal printer driver's ShtrihFiscalPrinter (vendor jar, not served): JavaPOS members go to the wrapped control, the driver's own ones to the device opened under the same logical name.
package com.shtrih.fiscalprinter;

import com.shtrih.fiscalprinter.command.FSReadDayParameters;
import com.shtrih.fiscalprinter.command.PrinterCommand;
import com.shtrih.fiscalprinter.command.PrinterDate;
import com.shtrih.fiscalprinter.command.PrinterTime;

import jpos.FiscalPrinterConst;
import jpos.FiscalPrinterControl113;
import jpos.JposConst;
import jpos.JposException;

public class ShtrihFiscalPrinter {
    private final FiscalPrinterControl113 printer;
    private FiscalPrinterDevice device;

    public ShtrihFiscalPrinter(FiscalPrinterControl113 printer) {
        this.printer = printer;
    }

    public void open(String logicalName) throws JposException {
        printer.open(logicalName);
        device = FiscalPrinterDevice.get(logicalName);
    }

    public void close() throws JposException { printer.close(); }
    public int getState() { return printer.getState(); }
    public void claim(int timeout) throws JposException { printer.claim(timeout); }
    public void release() throws JposException { printer.release(); }
    public boolean getClaimed() throws JposException { return printer.getClaimed(); }
    public boolean getDeviceEnabled() throws JposException { return printer.getDeviceEnabled(); }
    public void setDeviceEnabled(boolean enabled) throws JposException { printer.setDeviceEnabled(enabled); }
    public void printXReport() throws JposException { printer.printXReport(); }
    public void printZReport() throws JposException { printer.printZReport(); }
    public void setFiscalReceiptType(int type) throws JposException { printer.setFiscalReceiptType(type); }
    public void beginFiscalReceipt(boolean printHeader) throws JposException { printer.beginFiscalReceipt(printHeader); }
    public void endFiscalReceipt(boolean printHeader) throws JposException { printer.endFiscalReceipt(printHeader); }
    public void printRecCash(long amount) throws JposException { printer.printRecCash(amount); }
    public void printRecTotal(long total, long payment, String description) throws JposException { printer.printRecTotal(total, payment, description); }
    public void directIO(int command, int[] data, Object object) throws JposException { printer.directIO(command, data, object); }
    public void resetPrinter() throws JposException { printer.resetPrinter(); }
    public void beginNonFiscal() throws JposException { printer.beginNonFiscal(); }
    public void endNonFiscal() throws JposException { printer.endNonFiscal(); }
    public void printText(String text) throws JposException { printer.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, text); }

    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        printer.printRecItem(description, price, quantity, vatInfo, unitPrice, unitName);
    }

    public String readTable(int table, int row, int field) throws JposException { return device().readTable(table, row, field); }
    public void writeTable(int table, int row, int field, String value) throws JposException { device().writeTable(table, row, field, value); }
    public int readFFDVersion() throws JposException { return device().readFFDVersion(); }
    public int getSysPassword() throws JposException { return device().getSysPassword(); }
    public int getUsrPassword() throws JposException { return device().getUsrPassword(); }
    public FiscalPrinterDevice.FSStatus fsReadStatus() throws JposException { return device().fsReadStatus(); }
    public void fsReadDayParameters(FSReadDayParameters parameters) throws JposException { device().fsReadDayParameters(parameters); }
    public FiscalPrinterDevice.FSDocument fsFindDocument(long number) throws JposException { return device().fsFindDocument(number); }
    public FiscalPrinterDevice.LongPrinterStatus readLongPrinterStatus() throws JposException { return device().readLongPrinterStatus(); }
    public FiscalPrinterDevice.DeviceMetrics readDeviceMetrics() throws JposException { return device().readDeviceMetrics(); }
    public void writeCashierName(String name) throws JposException { device().writeCashierName(name); }
    public void fsStartDayOpen() throws JposException { device().fsStartDayOpen(); }
    public void openFiscalDay() throws JposException { device().openFiscalDay(); }
    public void fsStartDayClose() throws JposException { device().fsStartDayClose(); }
    public String[] fsReadReceipt() throws JposException { return device().fsReadReceipt(); }
    public void fsPrintCalcReport() throws JposException { device().fsPrintCalcReport(); }
    public void setParameter(int id, int value) throws JposException { device().setParameter(id, value); }
    public void fsWriteOperationTag(int tag, String value) throws JposException { device().fsWriteOperationTag(tag, value); }
    public void fsWriteOperationTag(int tag, byte[] value) throws JposException { device().fsWriteOperationTag(tag, value); }
    public void fsWriteTag(int tag, String value) throws JposException { device().fsWriteTag(tag, value); }
    public void fsCancelDocument() throws JposException { device().fsCancelDocument(); }
    public void writeDate(PrinterDate date) throws JposException { device().writeDate(date); }
    public void confirmDate(PrinterDate date) throws JposException { device().confirmDate(date); }
    public void writeTime(PrinterTime time) throws JposException { device().writeTime(time); }
    public void executeCommand(PrinterCommand command) throws JposException { device().executeCommand(command); }
    public boolean isFSServiceStarted() throws JposException { return device().isFSServiceStarted(); }
    public void startFSService() throws JposException { device().startFSService(); }
    public void sendFDODocuments() throws JposException { device().sendFDODocuments(); }

    private FiscalPrinterDevice device() throws JposException {
        if (device == null || printer.getState() == JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_CLOSED, "Устройство не открыто");
        return device;
    }
}
