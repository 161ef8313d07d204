/*
 * Starts the backend, marking-code and payment stand-ins on loopback for tests and the start command, and
 * points the app at them: Constants.SERVERADDRESS (and the update download, Constants.UPDATEADDRESS) from System property kassakafe.server and
 * ApiCrpt.CRPT_URL from kassakafe.crpt, the payment SDK from kassakafe.payment. Ports come from kassakafe.backend.port and
 * kassakafe.marking.port (0 or unset: any free port).
 */
package ru.norvilio.norvilio.kassakafe.servers;

import java.io.IOException;

import ru.norvilio.norvilio.kassakafe.models.ApiCrpt;
import ru.norvilio.norvilio.kassakafe.utils.Constants;

public final class StandIns {
    public static BackendServer backend;
    public static MarkingServer marking;
    public static PaymentServer payment;

    /** Starts fresh stand-ins (fresh data), sets both properties and points the app at them. */
    public static void start() throws IOException {
        stop();
        backend = new BackendServer(BackendServer.DATA, Integer.getInteger("kassakafe.backend.port", 0));
        marking = new MarkingServer(MarkingServer.DATA, Integer.getInteger("kassakafe.marking.port", 0));
        System.setProperty("kassakafe.server", backend.url());
        payment = new PaymentServer(PaymentServer.DATA, Integer.getInteger("kassakafe.payment.port", 0));
        System.setProperty("kassakafe.crpt", marking.url());
        System.setProperty("kassakafe.payment", payment.url());
        pointApp();
    }

    /** Points the app at the servers the two properties name. */
    public static void pointApp() {
        Constants.SERVERADDRESS = System.getProperty("kassakafe.server");
        Constants.UPDATEADDRESS = System.getProperty("kassakafe.server");
        ApiCrpt.CRPT_URL = System.getProperty("kassakafe.crpt");
    }

    public static void stop() {
        if (backend != null) backend.stop();
        if (marking != null) marking.stop();
        if (payment != null) payment.stop();
        backend = null;
        marking = null;
        payment = null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("backend " + backend.url() + "\nmarking " + marking.url() + "\npayment " + payment.url());
    }
}
