// Stand-in for the fiscal printer driver's command base class (vendor jar, not served): a command run with an operator password.
package com.shtrih.fiscalprinter.command;

import com.shtrih.fiscalprinter.FiscalPrinterDevice;

import jpos.JposException;

public abstract class PrinterCommand {
    private int password;

    public int getPassword() { return password; }
    public void setPassword(int password) { this.password = password; }

    public abstract void execute(FiscalPrinterDevice device) throws JposException;
}
