/*
 * Adapts the QPOS reader handler to a reader reached either over Bluetooth or over USB, chosen
 * once at construction by usbMode. In Bluetooth mode, connect, disconnect and isConnected defer to
 * the base class. In USB mode the inner USBClass searches on a background thread for a device with
 * a listed vendor id. It requests permission and waits for the answer, opens the device through
 * the QPOSService, and watches for its detachment so the link can be torn down. The capability
 * queries report support for USB, NFC, PIN entry, multi-input and signature requests.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dspread.xpos.QPOSService;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.util.HashMap;

public class QPOSMiniHandler extends QPOSHandler {
    /**
     * Broadcast action carried by the permission PendingIntent; the permission receiver acts only
     * on intents with this action, so both uses must match.
     */
    private static final String ACTION_USB_PERMISSION = "com.devreactor.ibox.pro.USB_PERMISSION";

    /**
     * Reads usbMode, so it gives the intended mode only after the constructor has assigned that
     * field.
     */
    @Override
    protected QPOSService getService() {
        return QPOSService.getInstance(usbMode ? QPOSService.CommunicationMode.USB_OTG_CDC_ACM : QPOSService.CommunicationMode.BLUETOOTH);
    }

    private final boolean usbMode;
    private final USBClass usbClass;

    public QPOSMiniHandler(Context context, String btAddress, ReaderListener listener, boolean usbMode) {
        // Assigned before any getService call, because a final boolean read before assignment is
        // still false and would select Bluetooth mode.
        this.usbMode = usbMode;
        usbClass = new USBClass(getService());
        pos = getService();

        pos.setContext(context);
        this.btAddress = btAddress;
        mContext = context;
        // The handler gets its own looper thread, so work posted to it does not run on the thread
        // that created this object.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        setListener(listener);
    }

    @Override
    public boolean isConnected() {
        // In USB mode the device must still be attached and the base class must also report a
        // connection.
        if (usbMode) {
            return usbClass.isConnected() && super.isConnected();
        } else {
            return super.isConnected();
        }
    }

    @Override
    protected void connect() {
        if (usbMode) {
            // Returns at once; the device search, permission request and opening run on a separate
            // thread started by usbClass.connect.
            usbClass.connect(getContext());
        } else {
            super.connect();
        }
    }

    @Override
    protected void disconnect() {
        if (usbMode) {
            // The service's USB link is closed first, then the detach receiver is unregistered and
            // the remembered device cleared.
            pos.closeUsb();
            usbClass.disconnect();
        } else {
            super.disconnect();
        }
    }

    /**
     * This and the following capability answers are fixed, whatever the connection mode.
     */
    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    private class USBClass {
        private final QPOSService service;

        /**
         * The connect thread waits on this monitor after requesting permission; both permission
         * callbacks notify it, so the thread wakes when the user answers rather than only after
         * the timeout.
         */
        private final Object permissionMonitor = new Object();
        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        onGranted(usbDevice);
                    } else {
                        onDenied(usbDevice);
                    }
                }
            }
        };

        /**
         * Acts only on a detach of the device opened last, matched by device name; other USB
         * devices being unplugged are ignored, as is any detach while nothing is open.
         */
        private final BroadcastReceiver mDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (lastDevice != null) {
                    String action = intent.getAction();

                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if ((usbDevice != null) && usbDevice.getDeviceName().equals(lastDevice.getDeviceName())) {
                            Log.i("QPOS", "usb unplugged " + intent);
                            QPOSMiniHandler.this.disconnect();
                        }
                    }
                }
            }
        };

        private UsbDevice lastDevice;
        /**
         * Written by the caller's thread and by the connect thread, hence volatile; it stops a
         * second connect call from starting another search while one runs.
         */
        private volatile boolean connectionInProgress;

        public USBClass(QPOSService service) {
            this.service = service;
        }

        private void onGranted(UsbDevice usbDevice) {
            // A grant broadcast without a device extra does not notify, so the waiting thread then
            // wakes only on timeout.
            if (usbDevice != null) {
                Log.i("QPOS", "usbpermission granted for device " + usbDevice);
                synchronized (permissionMonitor) {
                    permissionMonitor.notifyAll();
                }
            }
        }

        private void onDenied(UsbDevice usbDevice) {
            Log.i("QPOS", "usbpermission denied for device " + usbDevice);
            synchronized (permissionMonitor) {
                permissionMonitor.notifyAll();
            }
        }

        /**
         * The service's current device is preferred and lastDevice is the fallback. The device
         * counts as connected only while UsbManager still lists it under its device name, so an
         * unplugged device reports false even before the detach broadcast is handled.
         */
        public boolean isConnected() {
            UsbDevice connectedDevice = service.getUsbDevice();
            if (connectedDevice == null) {
                connectedDevice = lastDevice; // may be disconnected if not yet called service.openUsb()
            }
            if (connectedDevice != null) {
                UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

                HashMap<String, UsbDevice> availableDevices = usbManager.getDeviceList();

                return availableDevices != null && availableDevices.containsKey(connectedDevice.getDeviceName());
            }
            return false;
        }

        public synchronized void connect(Context context) {
            // The method is synchronized and the flag is checked first, so overlapping calls start
            // at most one search thread at a time.
            if (!connectionInProgress) {
                connectionInProgress = true;

                final UsbManager mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                // Registered before the search thread starts, so a permission answer always has a
                // receiver. The finally block unregisters it on every exit, including the early
                // return after a device is opened.
                context.registerReceiver(mUsbReceiver, filter);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first device with a listed vendor id is used; once it is
                            // opened the thread returns.
                            for (UsbDevice usbDevice : mManager.getDeviceList().values()) {
                                // only devices with the supported vendor ids
                                if ((usbDevice.getVendorId() == 2965) ||
                                        (usbDevice.getVendorId() == 1003)) {
                                    if (!mManager.hasPermission(usbDevice)) {
                                        mManager.requestPermission(usbDevice, mPermissionIntent);

                                        synchronized (permissionMonitor) {
                                            try {
                                                // The wait is in milliseconds, so it lasts at most
                                                // 30 seconds, and an interrupt also ends it; in
                                                // every case permission is checked again below.
                                                permissionMonitor.wait(30000);
                                            } catch (InterruptedException ignored) {
                                                if (PaymentController.DEBUG) ignored.printStackTrace();
                                            }
                                        }

                                        if (!mManager.hasPermission(usbDevice)) {
                                            // If permission is still missing, the loop stops
                                            // without trying further devices and control reaches
                                            // the no-reader callback.
                                            break;
                                        }
                                    }
                                    // The driver is set before openUsb, and lastDevice is recorded
                                    // before the detach receiver is registered, so that receiver
                                    // has a device name to compare against.
                                    service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
                                    service.openUsb(usbDevice);
                                    lastDevice = usbDevice;
                                    IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                                    context.registerReceiver(mDisconnectedReceiver, filter);
                                    return;
                                }
                            }
                            // Reached when no device with a listed vendor id is attached, or when
                            // permission was not obtained.
                            onRequestNoQposDetected();
                        } finally {
                            context.unregisterReceiver(mUsbReceiver);
                            // Cleared last, so a new connect can begin only after this attempt has
                            // fully finished.
                            connectionInProgress = false;
                        }
                    }
                }, "QposUsbConnectThread").start();
            }
        }

        public synchronized void disconnect() {
            // The detach receiver is unregistered only when it was registered, which is exactly
            // when lastDevice is set; Android throws IllegalArgumentException when unregistering a
            // receiver that is not registered.
            if (lastDevice != null) {
                getContext().unregisterReceiver(mDisconnectedReceiver);
                lastDevice = null;
            }
        }
    }
}
