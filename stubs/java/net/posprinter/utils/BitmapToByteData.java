// Stand-in for the printer library's bitmap converter (vendor jar, not served): a picture as a one-bit raster.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class BitmapToByteData {
    public enum BmpType { Dithering }

    /**
     * Rows of (width + 7) / 8 bytes, leftmost dot in the high bit, a 0 bit printing a black dot as TSPL's
     * BITMAP takes it; grey is spread by Floyd-Steinberg error diffusion.
     */
    static byte[] raster(Bitmap bitmap, BmpType type) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        float[] grey = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                grey[y * width + x] = Color.alpha(c) < 128 ? 255 : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000f;
            }
        }
        byte[] raster = new byte[rowBytes * height];
        Arrays.fill(raster, (byte) 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float old = grey[y * width + x], value = old < 128 ? 0 : 255, error = old - value;
                if (value == 0) raster[y * rowBytes + x / 8] &= (byte) ~(0x80 >> (x % 8));
                if (x + 1 < width) grey[y * width + x + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) grey[(y + 1) * width + x - 1] += error * 3 / 16;
                    grey[(y + 1) * width + x] += error * 5 / 16;
                    if (x + 1 < width) grey[(y + 1) * width + x + 1] += error / 16;
                }
            }
        }
        return raster;
    }
}
