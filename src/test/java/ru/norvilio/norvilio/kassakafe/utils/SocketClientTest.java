/*
 * Pairs SocketClient with KlientManager over a loopback ServerSocket on a free port. Each callback
 * pushes what arrives into one of two blocking queues, which the test thread polls for up to five
 * seconds. The client's run loop has its own thread, so the test thread can block in accept and
 * then build and start the manager on the accepted socket.
 */
package ru.norvilio.norvilio.kassakafe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The kassa's SocketClient against the app's own connection handler (KlientManager) on loopback:
 * login, the "connected" reply, an order line each way, and the farewell on stopClient.
 */
public class SocketClientTest {

    @Test(timeout = 10000)
    public void logsInAndExchangesOrderLines() throws Exception {
        BlockingQueue<String> toClient = new LinkedBlockingQueue<>();
        BlockingQueue<String> toKassa = new LinkedBlockingQueue<>();
        // Held in AtomicReferences because the anonymous callbacks refer to each object before its
        // constructor has returned.
        AtomicReference<SocketClient> client = new AtomicReference<>();
        AtomicReference<KlientManager> manager = new AtomicReference<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.set(new SocketClient("127.0.0.1", server.getLocalPort(), new SocketClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    toClient.add(message);
                }

                @Override
                public void onConnected() {
                    // The login is the name prefix plus "7", which the manager then reports as the
                    // client's name: messages arrive as "7:" and the disconnect as "gone 7".
                    client.get().sendMessage(Constants.LOGIN_NAME + "7");
                }
            }));
            new Thread(client.get()::run).start();
            manager.set(new KlientManager(server.accept(), new KlientManager.UserManagerDelegate() {
                @Override
                public void userConnected(SocketKlient socketKlient) {
                    // Replying CONNECTED on login is what the first poll waits for; the client's
                    // isRunning is checked only after it.
                    manager.get().sendMessage(Constants.CONNECTED);
                }

                @Override
                public void userDisconnected(KlientManager klientManager, String name) {
                    toKassa.add("gone " + name);
                }

                @Override
                public void messageReceived(SocketKlient socketKlient, String message) {
                    toKassa.add(socketKlient.getName() + ":" + message);
                }
            }));
            manager.get().start();

            assertEquals(Constants.CONNECTED, toClient.poll(5, TimeUnit.SECONDS));
            assertTrue(client.get().isRunning());
            assertTrue(client.get().sendMessage("{\"order\":12,\"amount\":2}"));
            assertEquals("7:{\"order\":12,\"amount\":2}", toKassa.poll(5, TimeUnit.SECONDS));
            manager.get().sendMessage("cookorder12");
            assertEquals("cookorder12", toClient.poll(5, TimeUnit.SECONDS));

            // Stopping the client must reach the manager as a disconnect under the same name, and
            // must leave isRunning false.
            client.get().stopClient();
            assertEquals("gone 7", toKassa.poll(5, TimeUnit.SECONDS));
            assertFalse(client.get().isRunning());
        }
    }
}
