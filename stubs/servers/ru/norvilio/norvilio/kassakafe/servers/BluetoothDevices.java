/*
 * Stand-in for the till's Bluetooth serial devices (the scanner, the scale) under Robolectric: a shadow of
 * BluetoothDevice, named in src/test/resources/robolectric.properties, that gives each device address a serial
 * socket of its own, and a new one once the app has closed it (Robolectric's own shadow keeps one socket for all
 * devices). feed(address, bytes) hands the app what the device sends; its threads read it from their socket.
 */
package ru.norvilio.norvilio.kassakafe.servers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class BluetoothDevices extends ShadowBluetoothDevice {
    private static final Map<String, BluetoothSocket> sockets = new HashMap<>();
    private static Object app;   // the sockets belong to this run of the app (a test's application)

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        super.createRfcommSocketToServiceRecord(uuid);   // the host's permission check
        synchronized (sockets) {
            if (app != RuntimeEnvironment.getApplication()) sockets.clear();
            app = RuntimeEnvironment.getApplication();
            BluetoothSocket socket = sockets.get(device.getAddress());
            if (socket == null || ReflectionHelpers.getField(shadowOf(socket), "state").toString().equals("CLOSED"))
                sockets.put(device.getAddress(), socket = Shadow.newInstanceOf(BluetoothSocket.class));
            return socket;
        }
    }

    /** What the device at this address sends (a code ended by CR LF; the scale's ACK, then its 15-byte frame). */
    public static void feed(String address, byte[] bytes) throws IOException {
        BluetoothSocket socket;
        synchronized (sockets) {
            socket = sockets.get(address);
        }
        if (socket == null || !socket.isConnected()) throw new IOException("the app has not connected " + address);
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }
}
