// Stand-in for the receipt printer library's 58 mm ESC/POS command builder (vendor jar, not served): the ESC/POS bytes of each command.
package net.posprinter.utils;

public class DataForSendToPrinterPos58 {
    /** LF */
    public static byte[] printAndFeedLine() { return new byte[]{0x0A}; }

    /** ESC M n */
    public static byte[] selectFont(int n) { return new byte[]{0x1B, 0x4D, (byte) n}; }
}
