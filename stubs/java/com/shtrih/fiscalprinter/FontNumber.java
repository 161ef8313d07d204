// Stand-in for the fiscal printer driver's font number (vendor jar, not served).
package com.shtrih.fiscalprinter;

public class FontNumber {
    private final int value;

    public FontNumber(int value) { this.value = value; }

    public int getValue() { return value; }
}
