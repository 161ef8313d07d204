// Stand-in for the fiscal printer driver's time of day (vendor jar, not served).
package com.shtrih.fiscalprinter.command;

public class PrinterTime {
    private final int hour, min, sec;

    public PrinterTime(int hour, int min, int sec) {
        this.hour = hour;
        this.min = min;
        this.sec = sec;
    }

    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSec() { return sec; }
}
