/*
 * Serves one connected client on its own thread. run() creates the writer, then reads
 * newline-terminated lines until the stream ends or close() clears the running flag. hasCommand()
 * handles two control markers itself: disconnect and login. Every other non-null line goes to the
 * delegate. sendMessage() can be called from other threads, but it only writes once run() has
 * created bufferSender.
 */
package ru.norvilio.norvilio.kassakafe.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class KlientManager extends Thread {

    private Socket socket;
    private boolean running;
    private SocketKlient socketKlient;
    private UserManagerDelegate managerDelegate;
    private PrintWriter bufferSender;

    public interface UserManagerDelegate {
        void userDisconnected(KlientManager manager, String name);
        void userConnected(SocketKlient socketKlient);
        void messageReceived(SocketKlient socketKlient, String message);
    }

    /**
     * The connection is marked running from construction, so the read loop starts as soon as
     * start() runs this thread.
     */
    public KlientManager(Socket socket, UserManagerDelegate managerDelegate) {
        socketKlient = new SocketKlient();
        this.socket = socket;
        this.managerDelegate = managerDelegate;
        this.running = true;
    }

    public SocketKlient getSocketKlient() {
        return socketKlient;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable target, so Thread.run() does nothing here.
        super.run();
        try {
            // Autoflush is on, so each println is pushed to the socket without waiting for the
            // buffer to fill.
            bufferSender = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            BufferedReader bufferReceiver = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (this.running) {
                String message = null;
                try {
                    // A read failure leaves message null, so it is handled the same way as the
                    // peer closing the stream.
                    message = bufferReceiver.readLine();
                } catch (IOException ignored) {}
                // When close() was already called, running is false, so the loop just ends without
                // a second disconnect callback.
                if (message == null && this.running) {
                    close();
                    if (managerDelegate != null) {
                        managerDelegate.userDisconnected(this, socketKlient.getName());
                    }
                    break;
                }
                // Control lines are consumed here and never reach messageReceived.
                if (!hasCommand(message)) {
                    if (message != null && managerDelegate != null) {
                        managerDelegate.messageReceived(socketKlient, message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        running = false;
        if (bufferSender != null) {
            bufferSender.flush();
            bufferSender.close();
            bufferSender = null;
        }

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket = null;
    }

    public void sendMessage(String message) {
        // Once a write has failed, checkError() stays true and later messages are dropped without
        // notice.
        if (bufferSender != null && !bufferSender.checkError()) {
            bufferSender.println(message);
            bufferSender.flush();
        }
    }

    /**
     * The markers are matched with contains, so they can appear anywhere in the line. On login,
     * every occurrence of the marker is removed with replaceAll, which treats the marker as a
     * regular expression. What remains becomes the name, and the client's remote port is recorded
     * for SocketServer.sendMessageTo.
     */
    public boolean hasCommand(String message) {
        if (message != null) {
            if (message.contains(Constants.CLOSED_CONNECTION)) {
                close();
                managerDelegate.userDisconnected(this, socketKlient.getName());
                return true;
            }
            if (message.contains(Constants.LOGIN_NAME)) {
                socketKlient.setName(message.replaceAll(Constants.LOGIN_NAME, ""));
                socketKlient.setPortSocket(socket.getPort());
                managerDelegate.userConnected(socketKlient);
                return true;
            }
        }
        return false;
    }

}
