/*
 * Holds reader details as string pairs in a Hashtable, with getters for four fixed keys.
 * ReaderListener.onStopInit receives an instance of it.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ReaderInfo implements Serializable {

    public static class Consts {
        public static final String BOOTLOADER_VERSION = "bootloaderVersion";
        public static final String HARDWARE_VERSION = "hardwareVersion";
        public static final String FIRMWARE_VERSION = "firmwareVersion";
        public static final String POS_ID = "posId";
    }

    /**
     * Hashtable rejects null keys and values, so put with either one null throws
     * NullPointerException.
     */
    private Hashtable<String, String> readerInfo;

    public ReaderInfo() {
        readerInfo = new Hashtable<>();
    }

    /**
     * Copies the given map; a null map, or a null key or value in it, throws NullPointerException.
     */
    public ReaderInfo(final Map<String, String> data) {
        readerInfo = new Hashtable<>(data);
    }

    public void clear() {
        if (readerInfo != null) {
            readerInfo.clear();
        }
    }

    public void put(final String key, final String value) {
        if (readerInfo != null) {
            readerInfo.put(key, value);
        }
    }

    /**
     * Returns a copy, so changes to the returned map do not reach this object.
     */
    public Map<String, String> values() {
        if (readerInfo == null) {
            return null;
        } else {
            return new HashMap<>(readerInfo);
        }
    }

    /**
     * Each of these getters returns null when its key was never put.
     */
    public String getBootloaderVersion() {
        return readerInfo == null ? null : readerInfo.get(Consts.BOOTLOADER_VERSION);
    }

    public String getHardwareVersion() {
        return readerInfo == null ? null : readerInfo.get(Consts.HARDWARE_VERSION);
    }

    public String getFirmwareVersion() {
        return readerInfo == null ? null : readerInfo.get(Consts.FIRMWARE_VERSION);
    }

    public String getPosID() {
        return readerInfo == null ? null : readerInfo.get(Consts.POS_ID);
    }

}
