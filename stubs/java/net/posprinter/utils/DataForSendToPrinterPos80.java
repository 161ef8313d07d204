// Stand-in for the receipt printer library's 80 mm ESC/POS command builder (vendor jar, not served): the ESC/POS bytes of each command.
package net.posprinter.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DataForSendToPrinterPos80 {
    /** LF */
    public static byte[] printAndFeedLine() { return new byte[]{0x0A}; }

    /** GS V m n: cut, with m 65 or 66 feeding n lines first */
    public static byte[] selectCutPagerModerAndCutPager(int m, int n) { return new byte[]{0x1D, 0x56, (byte) m, (byte) n}; }

    /** ESC p m t1 t2: pulse to drawer pin m, on t1 x 2 ms, off t2 x 2 ms */
    public static byte[] creatCashboxContorlPulse(int m, int t1, int t2) { return new byte[]{0x1B, 0x70, (byte) m, (byte) t1, (byte) t2}; }

    /** ESC @ */
    public static byte[] initializePrinter() { return new byte[]{0x1B, 0x40}; }

    /** ESC M n */
    public static byte[] selectFont(int n) { return new byte[]{0x1B, 0x4D, (byte) n}; }

    /** ESC t n */
    public static byte[] selectCharacterCodePage(int n) { return new byte[]{0x1B, 0x74, (byte) n}; }

    /** GS ! n: width (high nibble) and height (low nibble) magnification */
    public static byte[] selectCharacterSize(int n) { return new byte[]{0x1D, 0x21, (byte) n}; }

    /** ESC a n: 0 left, 1 centre, 2 right */
    public static byte[] selectAlignment(int n) { return new byte[]{0x1B, 0x61, (byte) n}; }

    /** GS ( k, function 167: module size */
    public static byte[] SetsTheSizeOfTheQRCodeSymbolModule(int n) { return qr(0x43, new byte[]{(byte) n}); }

    /** GS ( k, function 169: error correction level (48 L, 49 M, 50 Q, 51 H) */
    public static byte[] SetsTheErrorCorrectionLevelForQRCodeSymbol(int n) { return qr(0x45, new byte[]{(byte) n}); }

    /** GS ( k, function 180: store the data */
    public static byte[] StoresSymbolDataInTheQRCodeSymbolStorageArea(String code) {
        byte[] data = (code == null ? "" : code).getBytes(StandardCharsets.UTF_8);
        byte[] withMode = new byte[data.length + 1];
        withMode[0] = 0x30;
        System.arraycopy(data, 0, withMode, 1, data.length);
        return qr(0x50, withMode);
    }

    /** GS ( k, function 181: print the stored symbol */
    public static byte[] PrintsTheQRCodeSymbolDataInTheSymbolStorageArea() { return qr(0x51, new byte[]{0x30}); }

    /** GS ( k pL pH cn(49) fn parameters */
    private static byte[] qr(int fn, byte[] parameters) {
        int length = parameters.length + 2;
        byte[] command = Arrays.copyOf(new byte[]{0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, (byte) fn}, 7 + parameters.length);
        System.arraycopy(parameters, 0, command, 7, parameters.length);
        return command;
    }
}
