package ru.norvilio.norvilio.kassakafe.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Sends a printer's bytes to its address: interf "0" Ethernet (mAddr:mPort over TCP),
 * "2" Bluetooth (mAddr is the MAC, serial port profile). USB ("1") is not served here.
 */
public class Socketmanager {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public int mPort = 9100;
    public String mAddr = "";
    private String interf = "0";

    public void setInterf(String interf) {
        this.interf = interf;
    }

    /**
     * Connects, writes the data and closes; true when the data was written.
     */
    @SuppressLint("MissingPermission")
    public boolean threadconnectwrite(byte[] data) {
        try {
            if (interf.equals("0")) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(mAddr, mPort), 5000);
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                }
                return true;
            }
            if (interf.equals("2")) {
                try (BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddr)
                        .createRfcommSocketToServiceRecord(SPP_UUID)) {
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
