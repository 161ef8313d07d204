/*
 * Plays the till's network peers on loopback sockets. A ServerSocket plays a printer, the cook or
 * the cook monitor, and a client Socket plays a waiter terminal connecting to KASSA_PORT. till()
 * seeds cafe 7, shift 1, cashier 5 and a one-product catalogue straight into the base, with no
 * backend, and then starts the app. Constants ports and cookIp are set before till() runs. The
 * test runs on the main looper, so every wait settles the looper instead of blocking, which leaves
 * the app able to answer.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.Chut;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Order;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;
import ru.norvilio.norvilio.kassakafe.utils.Constants;

/** A registered till with an open shift and its network peers (printers, cook, monitors, waiters) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TillPeersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * till() writes this into the catalogue JSON as ipcook; only the kitchen test points it at
     * loopback before calling till().
     */
    private String cookIp = "0";

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void billGoesToTheReceiptPrinter() throws Exception {
        // Bound to a free loopback port with a backlog of 1; its port goes into the equipment row,
        // so the app connects here.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = till(equipment(1, 0, printer.getLocalPort()));
            sellFirstProduct(activity);
            BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
            // The precheck bill is printed for the order holding the single Капучино.
            basket.btPrecheck.performClick();
            // Read as cp866 over one connection, until the app closes it.
            String paper = received(printer, "cp866");
            // 150.00 is the catalogue price of 15000 kopecks.
            assertTrue(paper, paper.contains("1.Капучино") && paper.contains("=150.00") && paper.contains("ИТОГ:"));
        }
    }

    @Test
    public void pieceLabelGoesToTheLabelPrinter() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The label printer row uses tip 10 and points at this socket.
            MainActivity activity = till(equipment(2, 10, printer.getLocalPort()));
            NavigationView nav = activity.findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.nav_weight, 0);
            AppRun.settle(0.5);
            sellFirstProduct(activity);
            // The label arrives as UTF-8, unlike the cp866 bill.
            String label = received(printer, "UTF-8");
            // Checks the frame of the job: the size line comes first and the PRINT 1 command with
            // CRLF comes last.
            assertTrue(label, label.startsWith("SIZE 43 mm,25 mm") && label.contains("\"128\",70,0,0,2,2,\"ves1001v1\"")
                    && label.endsWith("PRINT 1\r\n"));
        }
    }

    @Test
    public void orderGetsANoteAndIsCookedAndHandedOut() throws Exception {
        MainActivity activity = till();
        sellFirstProduct(activity);
        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        // The order id is the key for both the chat note and the reload at the end.
        String id = basket.getOrder().getOrder();
        basket.btKomment.performClick();
        AppRun.settle(0.5);
        // The chat fragment is reached by its tag after btKomment opens it.
        View chat = activity.getManager().findFragmentByTag("chut").requireView();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("без сахара");
        chat.findViewById(R.id.btMessage).performClick();
        AppRun.settle(0.5);
        assertEquals("без сахара", Chut.getFromBaseByOrder(id, ctx).get(0).getText());
        // Looked up again after the chat, so btCook is read from the basket fragment now shown.
        basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        for (String step : new String[] {"приготовить", "готово", "выдать"}) {
            // btCook's label moves through the three steps, one per click, and each label must
            // match before its click.
            assertEquals(step, basket.btCook.getText().toString());
            basket.btCook.performClick();
            AppRun.settle(0.1);
        }
        // The stored order and its first line must carry the states reached after the three
        // clicks.
        Order saved = new Order().getFromBase(id, ctx);
        assertEquals(5, saved.getState());
        assertEquals(4, saved.getProducts().get(0).getStatus());
    }

    @Test
    public void orderSentToTheKitchenReachesCookAndCookMonitor() throws Exception {
        try (ServerSocket cook = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket monitor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The ports are set on Constants before till() starts the app.
            Constants.INSTANCE.setCOOK_PORT(cook.getLocalPort());
            Constants.INSTANCE.setMON_PORT(monitor.getLocalPort());
            // accept() throws after 20 s instead of hanging if the app never connects.
            cook.setSoTimeout(20000);
            monitor.setSoTimeout(20000);
            cookIp = "127.0.0.1";
            // The tip 7 row gets port 0; cookIp was set to loopback above, so the app connects to
            // the cook socket.
            MainActivity activity = till(equipment(3, 7, 0));
            try (Socket link = cook.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
                PrintWriter out = new PrintWriter(link.getOutputStream(), true);
                // The first line the app sends on connecting is its login with personal 5.
                assertEquals("login_name5", reply(in));
                sellFirstProduct(activity);
                BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
                basket.btOperation.performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);  // "Отправить на кухню"
                String id = basket.getOrder().getOrder();
                // The order is sent as cookorder followed by its JSON.
                String sent = reply(in);
                assertTrue(sent, sent.startsWith("cookorder{") && sent.contains("\"order\":\"" + id + "\"") && sent.contains("Капучино"));
                // The cook marks position 0 ready with status 3, then acknowledges the whole order
                // by its id.
                out.println("readypos{\"ordid\":\"" + id + "\",\"bindex\":0,\"status\":3}");
                out.println("cookorder" + id);
                // Polls for about 10 s until the acknowledged order leaves the toCook queue.
                for (int i = 0; i < 100 && !activity.getToCook().isEmpty(); i++) AppRun.settle(0.1);
                assertTrue(activity.getToCook().isEmpty());
                assertEquals(3, new Order().getFromBase(id, ctx).getProducts().get(0).getStatus());
            }
            // The monitor's connection may already be waiting in the backlog while the cook block
            // ran; accept() takes it here.
            try (Socket link = monitor.accept()) {  // the cook monitor
                String shown = reply(new BufferedReader(new InputStreamReader(link.getInputStream())));
                assertTrue(shown, shown.startsWith("moncook{") && shown.contains("Капучино"));
                // The monitor answers with numBasOpen, after which toMonCook must empty.
                new PrintWriter(link.getOutputStream(), true).println("1moncook" + activity.getNumerator().getNumBasOpen());
                for (int i = 0; i < 100 && !activity.getToMonCook().isEmpty(); i++) AppRun.settle(0.1);
                assertTrue(activity.getToMonCook().isEmpty());
            }
        }
    }

    @Test
    public void waiterTerminalGetsANumberAndHandsInItsOrder() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves that number for the
        // app's waiter server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            Constants.KASSA_PORT = free.getLocalPort();
        }
        MainActivity activity = till();
        try (Socket waiter = new Socket("127.0.0.1", Constants.KASSA_PORT)) {
            waiter.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(waiter.getInputStream()));
            PrintWriter out = new PrintWriter(waiter.getOutputStream(), true);
            AppRun.settle(1);  // the server lists a new connection only after its reader thread starts
            out.println("login_name6");
            assertEquals("connected", reply(in));
            // numorder is answered with the next basket number, numBasket + 1.
            int number = activity.getNumerator().getNumBasket() + 1;
            out.println("numorder");
            assertEquals("numorder" + number, reply(in));
            // Order id 1-number with table 4 and two of product 101, option 1001.
            out.println("sendorder{\"order\":\"1-" + number + "\",\"smena\":1,\"state\":1,\"table\":4,\"waiter\":6,"
                    + "\"products\":[{\"ordid\":\"1-" + number + "\",\"pid\":101,\"optionId\":1001,\"amount\":2}]}");
            // reciveorder echoes the id once the order is stored.
            assertEquals("reciveorder1-" + number, reply(in));
            // closeconn ends the session before the base is read.
            out.println("closeconn");
        }
        // numBasket has moved on to number, so this id is the one that was sent.
        Order saved = new Order().getFromBase("1-" + activity.getNumerator().getNumBasket(), ctx);
        assertEquals(4, saved.getTable());
        assertEquals(2, saved.getProducts().get(0).getAmount());
    }

    @Test
    public void waitersCardRefundLeavesTheCashDrawerTotalAlone() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            Constants.KASSA_PORT = free.getLocalPort();
        }
        MainActivity activity = till();
        // The shift's cash before the refund, kept for comparison.
        int cashBefore = new Smena().getFromBase(1, ctx).getCloseSumma();
        try (Socket waiter = new Socket("127.0.0.1", Constants.KASSA_PORT)) {
            waiter.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(waiter.getInputStream()));
            PrintWriter out = new PrintWriter(waiter.getOutputStream(), true);
            AppRun.settle(1);
            out.println("login_name6");
            assertEquals("connected", reply(in));
            // newpayment is answered with the next check number, numCheck + 1.
            int number = activity.getNumerator().getNumCheck() + 1;
            // a refund of 50.00 paid back wholly by card
            out.println("sendkassa{\"date\":\"2026-01-05 10:00:00\",\"tip\":4,\"numDok\":\"1-1\",\"sumNal\":0,\"sumBeznal\":5000}");
            assertEquals("newpayment" + number, reply(in));
            out.println("closeconn");
        }
        Smena smena = new Smena().getFromBase(1, ctx);
        // The refund is counted once with its 5000, and the cash close sum stays unchanged because
        // sumNal was 0.
        assertEquals(1, smena.getColKassaBack());
        assertEquals(5000, smena.getSumKassaBack());
        assertEquals(cashBefore, smena.getCloseSumma());
    }

    @Test
    public void waiterBeforeAnyShiftIsToldTheShiftIsClosed() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            Constants.KASSA_PORT = free.getLocalPort();
        }
        AppRun.start();   // a new install: only the seeded shift 0, never opened
        try (Socket waiter = new Socket("127.0.0.1", Constants.KASSA_PORT)) {
            waiter.setSoTimeout(20000);
            AppRun.settle(1);
            // No login is sent first; numorder alone gets the shift-closed reply.
            new PrintWriter(waiter.getOutputStream(), true).println("numorder");
            assertEquals("smenaclose", reply(new BufferedReader(new InputStreamReader(waiter.getInputStream()))));
        }
    }

    /** The peer's next line, read while the till's main looper keeps running (the test runs on that thread). */
    private static String reply(BufferedReader in) throws IOException {
        // After the 20 s deadline, readLine blocks until the socket's timeout where one is set, or
        // returns null if the peer closed.
        long end = System.currentTimeMillis() + 20000;
        while (!in.ready() && System.currentTimeMillis() < end) AppRun.settle(0.05);
        return in.readLine();
    }

    private static Equipment equipment(int id, int tip, int port) {
        // Only builds the row, and till() saves it. It uses interface "0", the loopback address
        // and the given port, which is 0 where no socket listens for it.
        Equipment equipment = new Equipment();
        equipment.setId(id); equipment.setTip(tip); equipment.setModel("Printer 48"); equipment.setInterf("0");
        equipment.setAddress("127.0.0.1"); equipment.setPort(String.valueOf(port)); equipment.setIdSklad(3);
        return equipment;
    }

    /** The till of cafe 7, shift 1 open by cashier 5, "Капучино" 150.00 in the catalogue, the given equipment; the cashier logged in. */
    private MainActivity till(Equipment... equipment) throws Exception {
        Cafe cafe = new Cafe();
        cafe.setIdcafe("7"); cafe.setName("1"); cafe.setNamecafe("Кафе"); cafe.setCtype("0"); cafe.setToken("t"); cafe.setSklad(3);
        cafe.setPrinter(1);
        cafe.saveToBase(ctx);
        // Each equipment row passed in is saved before the app starts.
        for (Equipment row : equipment) row.saveToBase(ctx);
        Smena smena = new Smena();
        smena.setNumSmena(1); smena.setOpenDate("2026-01-05 09:00:00"); smena.setCloseDate("0");
        smena.saveToBase(ctx);
        Numerator numerator = new Numerator().getFromBase(ctx);
        numerator.setSmena(1); numerator.setPersonal(5); numerator.setKassirId(5);
        numerator.saveToBase(ctx);
        // The catalogue is saved as DataResive: category 10 with product 101 Капучино and option
        // 1001 priced 15000, and cookIp spliced in as ipcook.
        new Gson().fromJson("{\"ipcook\":\"" + cookIp + "\",\"stat\":\"False\",\"prices\":[{\"pid\":101,\"optid\":1001,\"opt\":\"0,3 л\",\"price\":15000}],"
                + "\"cafemenu\":[{\"category_id\":10,\"parent\":0,\"category\":\"Кофе\",\"photo\":\"\",\"nalog\":\"\",\"products\":[{\"id\":101,"
                + "\"name\":\"Капучино\",\"photo\":\"\",\"sale\":\"\",\"sklad\":\"3\",\"time\":10,\"unit\":\"шт\",\"make\":\"False\",\"akcis\":\"0\",\"sum\":\"False\"}]}],"
                + "\"seller\":[],\"sellerprice\":[],\"moover\":[],\"mitems\":[],\"enddate\":[],\"payplan\":[]}", DataResive.class).saveToBase(ctx);
        MainActivity activity = AppRun.start();
        // Loads cashier 5, who matches the numerator's personal and kassirId set above.
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.5);
        return activity;
    }

    private static void sellFirstProduct(MainActivity activity) {
        // Sales go through the catalogue fragment tagged katalog.
        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        firstTile(katalog).performClick();
        // firstTile is fetched again for the second click, so the click reaches the current view
        // even if the first one rebuilt the table.
        firstTile(katalog).performClick();
        // One settle after both clicks lets the basket update.
        AppRun.settle(0.5);
    }

    private static View firstTile(KatalogFragment katalog) {
        TableLayout table = katalog.requireView().findViewById(R.id.tableMenu);
        // Row 0, column 0 of tableMenu holds the only product in till()'s catalogue.
        return ((TableRow) table.getChildAt(0)).getChildAt(0);
    }

    /** What the app's print loop sends to this printer in one connection. */
    private static String received(ServerSocket printer, String charset) throws Exception {
        // accept() gives up after 20 s if the app never prints.
        printer.setSoTimeout(20000);
        try (Socket job = printer.accept()) {
            // readAllBytes returns when the app closes the connection, so the whole job comes back
            // as one string.
            return new String(job.getInputStream().readAllBytes(), Charset.forName(charset));
        }
    }
}
