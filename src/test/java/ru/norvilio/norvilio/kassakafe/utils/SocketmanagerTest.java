package ru.norvilio.norvilio.kassakafe.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A print job's bytes go to an Ethernet printer (a loopback listener); with the printer gone
 * the job reports failure so it stays queued.
 */
public class SocketmanagerTest {

    @Test(timeout = 10000)
    public void sendsPrinterBytesOverTcp() throws Exception {
        byte[] receipt = {0x1B, 0x40, 'O', 'K', 0x0A, 0x1D, 0x56, 66, 1};
        Socketmanager manager = new Socketmanager();
        manager.setInterf("0");
        manager.mAddr = "127.0.0.1";
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            manager.mPort = printer.getLocalPort();
            assertTrue(manager.threadconnectwrite(receipt));
            try (Socket job = printer.accept()) {
                assertArrayEquals(receipt, job.getInputStream().readAllBytes());
            }
        }
        assertFalse(manager.threadconnectwrite(receipt));
    }
}
