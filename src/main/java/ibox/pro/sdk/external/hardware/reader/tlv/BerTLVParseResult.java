/*
 * Read-only view of the tags produced by one parse, keyed by the integer tag. find returns null
 * when the tag or the map is absent. getAll lists the values in the map's ascending key order.
 */
package ibox.pro.sdk.external.hardware.reader.tlv;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BerTLVParseResult {

    private final SparseArray<BerTLVTag> result;

    public BerTLVParseResult(SparseArray<BerTLVTag> result) {
        this.result = result;
    }

    public BerTLVTag find(int tag) {
        if (result == null) {
            return null;
        }
        return result.get(tag);
    }

    public List<BerTLVTag> getAll() {
        if (result != null) {
            List<BerTLVTag> list = new ArrayList<>(result.size());
            for (int i = 0; i < result.size(); i++) {
                list.add(result.valueAt(i));
            }
            return list;
        }
        return null;
    }
}
