// Stand-in for the fiscal printer driver's shift-parameters query (vendor jar, not served): the system password in, the shift's state and receipt count out.
package com.shtrih.fiscalprinter.command;

public class FSReadDayParameters {
    private int sysPassword, dayStatus, receiptNumber;

    public int getSysPassword() { return sysPassword; }
    public void setSysPassword(int sysPassword) { this.sysPassword = sysPassword; }
    /** 0 closed, 1 open */
    public int getDayStatus() { return dayStatus; }
    public void setDayStatus(int dayStatus) { this.dayStatus = dayStatus; }
    /** receipts since the shift opened */
    public int getReceiptNumber() { return receiptNumber; }
    public void setReceiptNumber(int receiptNumber) { this.receiptNumber = receiptNumber; }
}
