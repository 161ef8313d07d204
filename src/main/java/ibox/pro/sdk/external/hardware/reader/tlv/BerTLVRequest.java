/*
 * Concatenates the encoded tags in the order putTag is called, so value() returns the whole TLV
 * byte stream.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import java.io.ByteArrayOutputStream;

public class BerTLVRequest {
    private final ByteArrayOutputStream mBaos = new ByteArrayOutputStream();

    public BerTLVRequest putTag(BerTLVTag berTLVTag) {
        byte[] bytes = berTLVTag.value();
        mBaos.write(bytes, 0, bytes.length);
        return this;
    }

    public byte[] value() {
        return mBaos.toByteArray();
    }
}
