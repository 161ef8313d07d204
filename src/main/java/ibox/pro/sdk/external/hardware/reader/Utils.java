package ibox.pro.sdk.external.hardware.reader;

import android.content.Context;
import android.content.Intent;

/**
 * Hex conversion for reader data, and a check that an intent has an app to handle it.
 */
public class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separators, e.g. {0x8A, 0x02} gives "8A02".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return hex.toString();
    }

    /**
     * Either case is accepted and whitespace is skipped, so "8a 02" gives {0x8A, 0x02}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static boolean isAccessible(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
