package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;

/** A registered till with an open shift and its network peers (printers, cook, monitors, waiters) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TillPeersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void billGoesToTheReceiptPrinter() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = till(equipment(1, 0, printer.getLocalPort()));
            sellFirstProduct(activity);
            BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
            basket.btPrecheck.performClick();
            String paper = received(printer, "cp866");
            assertTrue(paper, paper.contains("1.Капучино") && paper.contains("=150.00") && paper.contains("ИТОГ:"));
        }
    }

    @Test
    public void pieceLabelGoesToTheLabelPrinter() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = till(equipment(2, 10, printer.getLocalPort()));
            NavigationView nav = activity.findViewById(R.id.nav_view);
            nav.getMenu().performIdentifierAction(R.id.nav_weight, 0);
            AppRun.settle(0.2);
            sellFirstProduct(activity);
            String label = received(printer, "UTF-8");
            assertTrue(label, label.startsWith("SIZE 43 mm,25 mm") && label.contains("\"128\",70,0,0,2,2,\"ves1001v1\"")
                    && label.endsWith("PRINT 1\r\n"));
        }
    }

    private static Equipment equipment(int id, int tip, int port) {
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
        for (Equipment row : equipment) row.saveToBase(ctx);
        Smena smena = new Smena();
        smena.setNumSmena(1); smena.setOpenDate("2026-01-05 09:00:00"); smena.setCloseDate("0");
        smena.saveToBase(ctx);
        Numerator numerator = new Numerator().getFromBase(ctx);
        numerator.setSmena(1); numerator.setPersonal(5); numerator.setKassirId(5);
        numerator.saveToBase(ctx);
        new Gson().fromJson("{\"ipcook\":\"0\",\"stat\":\"False\",\"prices\":[{\"pid\":101,\"optid\":1001,\"opt\":\"0,3 л\",\"price\":15000}],"
                + "\"cafemenu\":[{\"category_id\":10,\"parent\":0,\"category\":\"Кофе\",\"photo\":\"\",\"nalog\":\"\",\"products\":[{\"id\":101,"
                + "\"name\":\"Капучино\",\"photo\":\"\",\"sale\":\"\",\"sklad\":\"3\",\"unit\":\"шт\",\"make\":\"False\",\"akcis\":\"0\",\"sum\":\"False\"}]}],"
                + "\"seller\":[],\"sellerprice\":[],\"moover\":[],\"mitems\":[],\"enddate\":[],\"payplan\":[]}", DataResive.class).saveToBase(ctx);
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.2);
        return activity;
    }

    private static void sellFirstProduct(MainActivity activity) {
        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        firstTile(katalog).performClick();
        firstTile(katalog).performClick();
        AppRun.settle(0.2);
    }

    private static View firstTile(KatalogFragment katalog) {
        TableLayout table = katalog.requireView().findViewById(R.id.tableMenu);
        return ((TableRow) table.getChildAt(0)).getChildAt(0);
    }

    /** What the app's print loop sends to this printer in one connection. */
    private static String received(ServerSocket printer, String charset) throws Exception {
        printer.setSoTimeout(20000);
        try (Socket job = printer.accept()) {
            return new String(job.getInputStream().readAllBytes(), Charset.forName(charset));
        }
    }
}
