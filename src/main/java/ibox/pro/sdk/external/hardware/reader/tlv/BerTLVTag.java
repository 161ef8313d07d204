/*
 * Builds and reads BER-TLV data. A tag instance collects its value bytes through the put methods,
 * and value() prefixes them with the encoded tag and length. Parse walks a byte stream as a tag, a
 * length and a value, and nests by parsing a value again. The typed getters read a value back in
 * the same format its put counterpart writes: hex, BCD, text, date, time or amount.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import ibox.pro.sdk.external.hardware.reader.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BerTLVTag {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
    private static final String CHARSET = "UTF-8";

    /**
     * Holds only the value bytes; the tag and length are added when value() encodes the element.
     */
    private final ByteArrayOutputStream mBaos;

    private final int mTag;

    public static BerTLVParseResult Parse(byte[] source) {
        SparseArray<BerTLVTag> result = new SparseArray<>();
        try {
            int lPos;

            ByteBuffer buf = ByteBuffer.wrap(source);
            while (buf.position() < source.length) {
                int l = buf.get() & 0xff;

                int tagValue = l;

                // Low five bits all set mark a multi-byte tag: 9F 02 continues, and 02 has its
                // high bit clear, so the tag is 0x9F02; 5A has low bits 0x1A and is a single-byte
                // tag.
                if ((l & 0x1f) == 0x1f) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write((byte) l);

                    byte addon;
                    do {
                        addon = buf.get();
                        baos.write(addon);
                    } while ((addon & 0x80) != 0);

                    tagValue = new BigInteger(1, baos.toByteArray()).intValue();
                }

                l = buf.get() & 0xff;

                lPos = 0;
                // Long form: for 0x81, 0x80 - 0x81 = -1, so one length byte follows; 81 C8 gives a
                // length of 200.
                if ((l & 0x80) != 0) {
                    lPos = 0x80 - l;
                    byte[] bytes = new byte[Math.abs(lPos)];
                    buf.get(bytes, 0, bytes.length);
                    l = new BigInteger(1, bytes).intValue();
                }

                // Lengths above 100000 are rejected before allocating, which also catches a
                // negative int from four length bytes.
                if (l > 100000) {
                    throw new IllegalArgumentException("invalid length of tag " + tagValue);
                }

                byte[] bytes = new byte[l];
                if (l != 0) {
                    buf.get(bytes, 0, bytes.length);
                }
                BerTLVTag berTLVTag = new BerTLVTag(tagValue, bytes);
                // Keyed by tag value, so a tag that appears twice keeps only its last occurrence.
                result.put(tagValue, berTLVTag);
            }
        } catch (Exception e) {
            // Any failure, including running out of bytes mid-element, discards everything parsed
            // so far, so callers get an empty result and never a partial one.
            e.printStackTrace();
            // expected return result if some errors occurred
            result.clear();
        }
        return new BerTLVParseResult(result);
    }

    public BerTLVTag(int tag) {
        mTag = tag;
        mBaos = new ByteArrayOutputStream();
    }

    private BerTLVTag(int tag, byte[] value) {
        this(tag);
        mBaos.write(value, 0, value.length);
    }

    /**
     * BigInteger.toByteArray adds a leading zero byte when the top bit is set; it is stripped, so
     * 0x9F02 gives 9F 02 instead of 00 9F 02.
     */
    private byte[] getUnsigned(int u) {
        byte[] arr = BigInteger.valueOf(u).toByteArray();
        if (arr[0] != 0) {
            return arr;
        }
        return Arrays.copyOfRange(arr, 1, arr.length);
    }

    public byte[] value() {
        byte[] value = mBaos.toByteArray();
        byte[] t = getUnsigned(mTag);

        // A multi-byte tag marker gets a zero byte appended when its last byte still has the
        // continuation bit set, or when the tag is one byte: 0x1F encodes as 1F 00, while 0x9F02
        // is unchanged.
        if ((t[0] & 0x1f) == 0x1f) {
            int addon = 1;
            if (t.length > 1) {
                addon = ((t[t.length - 1] & 0xff) & 0x80) != 0 ? 1 : 0;
            }

            byte[] tmp = new byte[t.length + (t.length == 0 ? 1 : 0) + addon];
            System.arraycopy(t, 0, tmp, 0, t.length);
            t = tmp;
        }

        byte[] l;
        // Lengths below 0x80 take a single byte. Larger ones are written as 0x80 | byte count
        // followed by the bytes, so 300 becomes 82 01 2C.
        if (value.length < 0x80) {
            l = new byte[]{(byte) value.length};
        } else {
            byte[] temp = getUnsigned(value.length);
            l = new byte[temp.length + 1];
            l[0] = (byte) ((temp.length & 0x7f) | 0x80);

            System.arraycopy(temp, 0, l, 1, temp.length);
        }

        // The output is the tag bytes, then the length bytes, then the value bytes.
        ByteBuffer result = ByteBuffer.allocate(t.length + l.length + value.length);
        result.put(t);
        result.put(l);
        result.put(value);

        return result.array();
    }

    public BerTLVTag putByte(byte byteValue) {
        mBaos.write(byteValue);
        return this;
    }

    public BerTLVTag putArray(byte[] byteArrayValue) {
        mBaos.write(byteArrayValue, 0, byteArrayValue.length);
        return this;
    }

    public BerTLVTag putHex(String hexValue) {
        return putArray(Utils.hexStringToByteArray(hexValue.toString()));
    }

    public BerTLVTag putBCD(long bcdValue) {
        // The decimal digits are left-padded to an even count and packed two per byte: 123 becomes
        // "0123", then 01 23.
        StringBuilder b = new StringBuilder(String.valueOf(bcdValue));
        while (b.length() % 2 != 0) {
            b.insert(0, '0');
        }
        return putHex(b.toString());
    }

    public BerTLVTag putString(String stringValue, Charset astring) {
        byte[] array = stringValue.getBytes(astring);
        return putArray(array);
    }

    public BerTLVTag putString(String stringValue) {
        return putString(stringValue, Charset.forName(CHARSET));
    }

    public BerTLVTag putDate(Date dateValue) {
        // The six formatted digits are packed two per byte as BCD; the shared format uses the
        // default time zone.
        return putHex(DATE_FORMAT.format(dateValue));
    }

    public BerTLVTag putTime(Date timeValue) {
        return putHex(TIME_FORMAT.format(timeValue));
    }

    public BerTLVTag putAmount(BigDecimal amountValue) {
        // Writes the unscaled digits as text, not as BCD: 12.50 is stored as the characters
        // "1250".
        return putString(amountValue.unscaledValue().toString());
    }

    public BerTLVTag putTLV(BerTLVTag tlvValue) {
        // Embeds a complete encoded element, tag and length included, as part of this value;
        // getTLVs reverses this.
        return putArray(tlvValue.value());
    }


    public byte[] getArray() {
        return mBaos.toByteArray();
    }

    public byte getByte() {
        // Throws ArrayIndexOutOfBoundsException when the value is empty.
        return getArray()[0];
    }

    public String getHex() {
        return Utils.byteArrayToHexString(getArray()).replaceAll("\\s","");
    }

    public long getBCD() {
        // The hex text is parsed as decimal, which reverses putBCD when every nibble is 0 to 9: 01
        // 23 gives "0123", then 123.
        return Long.parseLong(getHex());
    }

    public String getString(Charset astring) {
        return new String(getArray(), astring);
    }

    public String getString() {
        return getString(Charset.forName(CHARSET));
    }

    public Date getDate() throws ParseException {
        return DATE_FORMAT.parse(getHex());
    }

    public Date getTime() throws ParseException {
        return TIME_FORMAT.parse(getHex());
    }

    /**
     * The unscaled digits in text form, as putAmount writes them, are read and scaled. With two
     * fraction digits, "1250" gives 12.50.
     */
    public BigDecimal getAmount(int fractionDigits) {
        return BigDecimal.valueOf(Long.parseLong(getString()), fractionDigits)
                .setScale(fractionDigits, RoundingMode.HALF_UP);
    }

    public List<BerTLVTag> getTLVs() {
        // Parses the value as a sequence of nested elements; malformed content yields an empty
        // list, not an exception.
        return Parse(getArray()).getAll();
    }
}
