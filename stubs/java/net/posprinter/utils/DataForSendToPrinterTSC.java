// Stand-in for the label printer library's TSC (TSPL) command builder (vendor jar, not served): the TSPL text of each command.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class DataForSendToPrinterTSC {
    public static byte[] sizeBymm(int width, int height) { return command("SIZE " + width + " mm," + height + " mm"); }

    public static byte[] gapBymm(int gap, double offset) {
        return command("GAP " + gap + " mm," + BigDecimal.valueOf(offset).stripTrailingZeros().toPlainString() + " mm");
    }

    public static byte[] direction(int direction) { return command("DIRECTION " + direction); }

    public static byte[] cls() { return command("CLS"); }

    /** BITMAP x,y,width in bytes,height,mode,raster */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType type) {
        byte[] raster = BitmapToByteData.raster(bitmap, type);
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        byte[] head = ("BITMAP " + x + "," + y + "," + widthBytes + "," + bitmap.getHeight() + "," + mode + ",").getBytes(StandardCharsets.US_ASCII);
        byte[] command = new byte[head.length + raster.length + 2];
        System.arraycopy(head, 0, command, 0, head.length);
        System.arraycopy(raster, 0, command, head.length, raster.length);
        command[command.length - 2] = '\r';
        command[command.length - 1] = '\n';
        return command;
    }

    public static byte[] barCode(int x, int y, String type, int height, int human, int rotation, int narrow, int wide, String content) {
        return command("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + human + "," + rotation + ","
                + narrow + "," + wide + ",\"" + content + "\"");
    }

    public static byte[] print(int copies) { return command("PRINT " + copies); }

    private static byte[] command(String text) { return (text + "\r\n").getBytes(StandardCharsets.UTF_8); }
}
