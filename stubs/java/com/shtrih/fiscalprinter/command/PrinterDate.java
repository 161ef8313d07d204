// Stand-in for the fiscal printer driver's date (vendor jar, not served): day, month from 1, year in two digits.
package com.shtrih.fiscalprinter.command;

public class PrinterDate {
    private final int day, month, year;

    public PrinterDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() { return day; }
    public int getMonth() { return month; }
    public int getYear() { return year; }
}
