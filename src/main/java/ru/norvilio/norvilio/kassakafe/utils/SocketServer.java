/*
 * Accepts TCP clients on Constants.KASSA_PORT in its own thread and wraps each socket in a started
 * KlientManager. The connected list is never changed in place. Under klientLock a new list is
 * built and swapped into the volatile field, so the send methods can walk the current list without
 * locking. As delegate, it answers a login with CONNECTED, drops a manager on disconnect and
 * passes other lines to the listener.
 */
package ru.norvilio.norvilio.kassakafe.utils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketServer extends Thread implements KlientManager.UserManagerDelegate
{
    private ServerSocket serverSocket;
    /**
     * Copy-on-write: readers keep iterating the list they picked up, while accept and disconnect
     * publish a fresh copy.
     */
    private volatile ArrayList<KlientManager> connectedKlient;
    private final Object klientLock = new Object();
    /**
     * close() clears this and closes the server socket, which makes the blocked accept() throw and
     * end runServer through the catch.
     */
    private boolean running = false;
    private OnMessageReceived messageListener = null;

    public interface OnMessageReceived {
        void messageReceived(String message, SocketKlient socketKlient);
    }

    public SocketServer(OnMessageReceived listener) {
        this.messageListener = listener;
        connectedKlient = new ArrayList<>();
    }

    private void runServer() {
        running = true;

        try {
            this.serverSocket = new ServerSocket(Constants.KASSA_PORT);

            while (running) {
                Socket socket = serverSocket.accept();

                String ip = socket.getRemoteSocketAddress().toString().replace("/", "").split(":")[0];

                KlientManager clientTask = new KlientManager(socket, this);
                clientTask.getSocketKlient().setIp(ip);

                ArrayList<KlientManager> temp = new ArrayList<>();

                clientTask.start();

                // Building the list copy under the lock keeps a concurrent userDisconnected from
                // being overwritten by this swap.
                synchronized (klientLock) {
                    // a new connection replaces earlier ones from the same IP
                    for (KlientManager c : connectedKlient) {
                        if (!c.getSocketKlient().getIp().equals(ip)) {
                            temp.add(c);
                        } else {
                            c.close();
                        }
                    }

                    // At most 20 clients are kept. With 20 other IPs already present, a client
                    // from a new IP is sent CLOSED_CONNECTION and closed. A client from an IP
                    // already in the list replaces the old one, so the count drops to 19 and the
                    // new one fits.
                    if (temp.size() < 20) {
                        temp.add(clientTask);
                        this.connectedKlient = temp;
                    } else {
                        clientTask.sendMessage(Constants.CLOSED_CONNECTION);
                        clientTask.close();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (connectedKlient != null) {
            for (KlientManager clientTask : connectedKlient) {
                clientTask.close();
            }
        }
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    /**
     * The port is the client's remote port, set only after its login line, so unnamed clients
     * never match. Every match gets the message, and the result is true if at least one did.
     */
    public boolean sendMessageTo(int port, String message) {
        Boolean send = false;
        if (connectedKlient != null) {
            for (KlientManager clientTask : connectedKlient) {
                if (clientTask.getSocketKlient().getPortSocket() == port) {
                    clientTask.sendMessage(message);
                    send = true;
                }
            }
        }
        return send;
    }

    /**
     * Clients that have not logged in have a null name and are skipped.
     */
    public boolean sendMessageToName(String name, String message) {
        Boolean send = false;
        if (connectedKlient != null) {
            for (KlientManager clientTask : connectedKlient) {
                if (clientTask.getSocketKlient().getName() != null) {
                    if (clientTask.getSocketKlient().getName().equals(name)) {
                        clientTask.sendMessage(message);
                        send = true;
                    }
                }
            }
        }
        return send;
    }

    public void sendToAll(String message) {
        if (connectedKlient != null) {
            for (KlientManager clientList : connectedKlient) {
                clientList.sendMessage(message);
            }
        }
    }

    @Override
    public void run() {
        super.run();
        runServer();
    }

    @Override
    public void userConnected(SocketKlient socketKlient) {
        // The reply goes to every listed client carrying this name, not only the one that just
        // logged in.
        sendMessageToName(socketKlient.getName(), Constants.CONNECTED);
    }

    @Override
    public void userDisconnected(KlientManager manager, String name) {
        // KlientManager does not override equals, so the removal is by identity. If the manager
        // was already replaced by a newer connection from its IP, this changes nothing.
        synchronized (klientLock) {
            ArrayList<KlientManager> temp = new ArrayList<>(connectedKlient);
            temp.remove(manager);
            connectedKlient = temp;
        }
    }

    @Override
    public void messageReceived(SocketKlient socketKlient, String message) {
        messageListener.messageReceived(message, socketKlient);
    }

}
