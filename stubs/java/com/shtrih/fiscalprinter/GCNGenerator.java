// Stand-in for the fiscal printer driver's goods-code builder (vendor jar, not served): the code of tag 1162.
package com.shtrih.fiscalprinter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GCNGenerator {
    public static byte[] generate02(long gtin, String serial) { return generate(0x0002, gtin, serial); }
    public static byte[] generate03(long gtin, String serial) { return generate(0x0003, gtin, serial); }
    public static byte[] generate05(long gtin, String serial) { return generate(0x0005, gtin, serial); }
    public static byte[] generate5408(long gtin, String serial) { return generate(0x5408, gtin, serial); }

    /** Kind of goods (2 bytes), GTIN (6 bytes), serial number (ASCII), all big-endian. */
    private static byte[] generate(int kind, long gtin, String serial) {
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] code = Arrays.copyOf(new byte[]{(byte) (kind >> 8), (byte) kind}, 8 + serialBytes.length);
        for (int i = 0; i < 6; i++) code[2 + i] = (byte) (gtin >> (8 * (5 - i)));
        System.arraycopy(serialBytes, 0, code, 8, serialBytes.length);
        return code;
    }
}
