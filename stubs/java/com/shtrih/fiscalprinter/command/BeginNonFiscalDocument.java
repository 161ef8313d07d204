// Stand-in for the fiscal printer driver's command that opens a non-fiscal document (vendor jar, not served).
package com.shtrih.fiscalprinter.command;

import com.shtrih.fiscalprinter.FiscalPrinterDevice;

import jpos.JposException;

public class BeginNonFiscalDocument extends PrinterCommand {
    @Override
    public void execute(FiscalPrinterDevice device) throws JposException { device.beginNonFiscal(); }
}
