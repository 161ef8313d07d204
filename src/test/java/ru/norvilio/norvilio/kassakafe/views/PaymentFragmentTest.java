/*
 * Sells the single seeded product through the payment screen in several ways and checks what each
 * sale leaves in the local cash records, the card terminal library or the order table. Every test
 * starts from openShift, which seeds a cafe, an open shift, a printer and a one-product menu, and
 * most reach the payment screen through sellOne. Steps that end in background work are followed by
 * AppRun.settle or by loops that re-read the database, so the assertions see the finished result.
 * Amounts in the database are hundredths, while the keypad and the change are whole units.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.entities.TransactionItem;
import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.Klient;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Order;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;
import ru.norvilio.norvilio.kassakafe.utils.Constants;

/** Selling from the catalogue through the payment screen: cash, card on the terminal with its return, SBP QR with its refund. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void cashPaymentRecordsTheOrderInTheTill() {
        MainActivity activity = sellOne("7", "t");
        String order = basket(activity).getOrder().getOrder();
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        // Keypad 2, 0, 0 tenders 200 against the 150.00 product, so the sale is recorded as 15000
        // in cash with 200 - 150 = 50 change.
        payment.num2.performClick(); payment.num0.performClick(); payment.num0.performClick();
        payment.btEnter.performClick();
        AppRun.settle(0.5);
        Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, ctx);
        assertEquals(15000, kassa.getSumNal());
        assertEquals(50, payment.getSumSdacha());
    }

    @Test
    public void mixedPaymentWithCashCoveringTheCheckRecordsTheCash() {
        MainActivity activity = sellOne("7", "t");
        String order = basket(activity).getOrder().getOrder();
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        payment.swPay.performClick();   // cash and card, the cash alone covers the 150.00
        payment.num2.performClick(); payment.num0.performClick(); payment.num0.performClick();
        payment.btEnter.performClick();
        AppRun.settle(0.5);
        Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, ctx);
        // Because the cash alone covers the check, the mixed mode records the same all-cash sale
        // as the test above.
        assertEquals(15000, kassa.getSumNal());
        assertEquals(50, payment.getSumSdacha());
    }

    @Test
    public void happyHourCountsTheRepeatedCoffeeWithoutChangingTheOrder() {
        MainActivity activity = OpenTill.start("7");   // "Счастливый час" 16:00-18:00 on Кофе and Чай
        TableLayout table = ((KatalogFragment) activity.getManager().findFragmentByTag("katalog")).requireView().findViewById(R.id.tableMenu);
        ((TableRow) table.getChildAt(0)).getChildAt(0).performClick();   // "Напитки"
        ((TableRow) table.getChildAt(0)).getChildAt(0).performClick();   // Кофе 150.00
        basket(activity).getOrder().setDate("2026-01-05 17:00:00");   // the order taken within the action's hours
        ((TableRow) table.getChildAt(0)).getChildAt(1).performClick();   // Чай 90.00
        ((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
        // The order goes to cooking before it is paid, and its number is read after that step.
        basket(activity).btCook.performClick();   // "приготовить"
        AppRun.settle(0.5);
        String order = basket(activity).getOrder().getOrder();
        basket(activity).btPay.performClick();
        AppRun.settle(0.5);
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        payment.num1.performClick(); payment.num0.performClick(); payment.num0.performClick(); payment.num0.performClick();
        payment.btEnter.performClick();
        AppRun.settle(0.5);
        // 150.00 + 90.00 + 150.00 = 390.00 at full price, so the 1000 tendered leaves 610 change
        // and the sum stays unchanged by the action.
        assertEquals(39000, new Kassa().getFromBaseByCheck(order, 1, ctx).getSumNal());
        assertEquals(610, payment.getSumSdacha());
    }

    @Test
    public void mixedPaymentShowsTheCardShareLeftByBonusAndCash() {
        MainActivity activity = sellOne("7", "t");
        Klient buyer = new Klient();   // a buyer with 10.95 of bonus, chosen for the order
        buyer.setId(5); buyer.setKid(9); buyer.setName("Орлов"); buyer.setBonus(1095);
        buyer.saveToBase(ctx);
        ((PaymentFragment) activity.getManager().findFragmentByTag("payment")).btBack.performClick();
        AppRun.settle(0.5);
        // The buyer is picked by its kid, 9, not by its id, 5.
        basket(activity).selectedKlient(9);
        basket(activity).btPay.performClick();
        AppRun.settle(0.5);
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        // Tapping the bonus field applies the buyer's bonus to the check before the cash is keyed.
        payment.etBonus.performClick();
        payment.swPay.performClick();   // cash and card
        payment.num1.performClick(); payment.num0.performClick(); payment.num0.performClick();
        assertEquals("39,05", payment.etKarta.getText().toString());   // 150.00 - 10.95 - 100
        payment.etKarta.performClick(); payment.num9.performClick();   // the card share stays what cash leaves
        assertEquals("39,05", payment.etKarta.getText().toString());
    }

    @Test
    public void cardPaymentOnTheTerminalIsStoredAndItsReturnReversesIt() {
        Equipment terminal = new Equipment();
        terminal.setId(11); terminal.setTip(11); terminal.setInterf("2"); terminal.setAddress("AA:BB:CC:DD:EE:FF");
        terminal.saveToBase(ctx);
        MainActivity activity = sellOne("7", "t");
        String order = basket(activity).getOrder().getOrder();
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        payment.etKarta.performClick();
        payment.btEnter.performClick();
        Kassa kassa = new Kassa();
        // The terminal payment completes in the background; up to 60 rounds of half a second
        // re-read the sale record until it carries the terminal's transaction ID.
        for (int i = 0; i < 60 && kassa.getTransactionID().isEmpty(); i++) {
            AppRun.settle(0.5);
            kassa = new Kassa().getFromBaseByCheck(order, 1, ctx);
        }
        assertEquals(15000, kassa.getSumBeznal());
        TransactionItem paid = PaymentController.getInstance().getTransactionByID(ctx, kassa.getTransactionID()).getTransactions().get(0);
        // The terminal library reports the amount in whole units: 150.0 for the stored 15000.
        assertEquals(150.0, paid.getAmountEff(), 0.001);

        // the paid order reopened from the finished orders, returned and paid back to the card, also after an SBP payment
        activity.setSBP(true);
        // Pointing the numerator at the paid order lets reopenOrder load it back into the basket.
        activity.getNumerator().setNumBasOpen(order);
        basket(activity).reopenOrder();
        // Two taps on the return button, then the dialog's positive button, start the return.
        basket(activity).btReturn.performClick();
        basket(activity).btReturn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the library until the original transaction's effective amount drops to zero.
        for (int i = 0; i < 60 && paid.getAmountEff() > 0; i++) {
            AppRun.settle(0.5);
            paid = PaymentController.getInstance().getTransactionByID(ctx, kassa.getTransactionID()).getTransactions().get(0);
        }
        assertEquals(0.0, paid.getAmountEff(), 0.001);
        // The return is stored as a type 4 record whose check is the order number prefixed with
        // "в", for the same 15000 on the card.
        assertEquals(15000, new Kassa().getFromBaseByCheck("в" + order, 4, ctx).getSumBeznal());
    }

    @Test
    public void sbpQrShownToTheBuyerAndPaidByThemPaysTheOrderAndItsRefundPaysTheReturnBack() throws Exception {
        // Port 0 takes any free port, and the socket listens only on loopback; the app reaches it
        // through MON_PORT and the monitor equipment record below.
        ServerSocket monitor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Constants.INSTANCE.setMON_PORT(monitor.getLocalPort());
        Equipment buyerMonitor = new Equipment();
        buyerMonitor.setId(12); buyerMonitor.setTip(6); buyerMonitor.setInterf("0"); buyerMonitor.setAddress("127.0.0.1");
        buyerMonitor.saveToBase(ctx);
        BlockingQueue<String> shown = new LinkedBlockingQueue<>();
        // Collects every line the app sends to the buyer's monitor; the read ends, with its
        // IOException ignored, once the socket is closed.
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(monitor.accept().getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) shown.add(line);
            } catch (IOException ignored) {
            }
        }).start();
        MainActivity activity = sellOne("1", "1");   // the stand-in's demo cafe
        activity.cafe.setStat(true);
        String order = basket(activity).getOrder().getOrder();
        PaymentFragment payment = (PaymentFragment) activity.getManager().findFragmentByTag("payment");
        payment.etKarta.performClick();
        payment.swSBP.performClick();
        String qr = null;
        // Waits up to 40 rounds for the line that starts with "qrcode"; the rest of that line is
        // the payment URL.
        for (int i = 0; i < 40 && (qr == null || !qr.startsWith("qrcode")); i++) {
            AppRun.settle(0.5);
            qr = shown.poll(300, TimeUnit.MILLISECONDS);
        }
        monitor.close();
        // the buyer's bank pays the QR
        HttpURLConnection pay = (HttpURLConnection) new URL(qr.substring("qrcode".length())).openConnection();
        pay.setRequestMethod("POST");
        // A POST to that URL plays the buyer's bank paying, and it must answer 200.
        assertEquals(200, pay.getResponseCode());

        // Asking for the status lets the app see the payment; the loop waits until the sale record
        // gets its comment.
        payment.btGetStatus.performClick();
        Kassa kassa = new Kassa();
        for (int i = 0; i < 40 && kassa.getComment().isEmpty(); i++) {
            AppRun.settle(0.5);
            kassa = new Kassa().getFromBaseByCheck(order, 1, ctx);
        }
        assertEquals("оплата СБП", kassa.getComment());
        assertEquals(15000, kassa.getSumBeznal());

        // its return: once the bank refunds the QR, the return is paid back as after the terminal's answer
        activity.getNumerator().setNumBasOpen(order);
        basket(activity).reopenOrder();
        basket(activity).btReturn.performClick();
        basket(activity).btReturn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The return order, keyed by "в" plus the order number, must reach pay 1, and
        // OpenTill.await keeps checking until it does.
        OpenTill.await(() -> new Order().getFromBase("в" + order, ctx).getPay() == 1);
    }

    /** Signed in on a till with one product in the catalogue, the product in the basket, the payment screen open. */
    private MainActivity sellOne(String idcafe, String token) {
        // Grants location and declares Bluetooth on the host before the activity starts, for the
        // tests that use Bluetooth equipment.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openShift(ctx, idcafe, token);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        MainActivity activity = AppRun.start();
        // Signs in as personal 5, the one openShift makes the cashier of the open shift.
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.5);
        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        // The first tap on the top-left tile opens its category, and the second adds that
        // category's only product to the basket.
        TableLayout table = katalog.requireView().findViewById(R.id.tableMenu);
        ((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
        ((TableRow) table.getChildAt(0)).getChildAt(0).performClick();
        AppRun.settle(0.5);
        basket(activity).btPay.performClick();
        AppRun.settle(0.5);
        return activity;
    }

    /** A till of this cafe whose shift 1 is open and kept by the seeded cashier (idpers 5), one product in its catalogue. */
    static void openShift(Context ctx, String idcafe, String token) {
        // The cafe's store 3 matches the printer's idSklad and the product's sklad below.
        Cafe cafe = new Cafe();
        cafe.setIdcafe(idcafe); cafe.setName("1"); cafe.setNamecafe("Кафе"); cafe.setCtype("0"); cafe.setToken(token); cafe.setSklad(3);
        cafe.setTclogin("demo@agent.example"); cafe.setTcpass("TC_PASSWORD_PLACEHOLDER");
        cafe.saveToBase(ctx);
        Equipment printer = new Equipment();   // the seeded receipt printer, on this machine
        printer.setId(1); printer.setTip(0); printer.setModel("принтер"); printer.setInterf("0"); printer.setAddress("127.0.0.1"); printer.setPort("9100"); printer.setIdSklad(3);
        printer.saveToBase(ctx);
        Smena smena = new Smena();
        // A close date of "0" instead of a timestamp leaves the shift open.
        smena.setNumSmena(1); smena.setOpenDate("2026-01-05 09:00:00"); smena.setCloseDate("0");
        smena.saveToBase(ctx);
        // The numerator is read and saved back, so only its shift, personal and cashier change.
        Numerator numerator = new Numerator().getFromBase(ctx);
        numerator.setSmena(1); numerator.setPersonal(5); numerator.setKassirId(5);
        numerator.saveToBase(ctx);
        // Server data as Gson parses it: one product, 101, in top-level category 10, with one
        // option, 1001, priced 15000; the other lists are empty.
        new Gson().fromJson("{\"ipcook\":\"0\",\"stat\":\"False\",\"prices\":[{\"pid\":101,\"optid\":1001,\"opt\":\"0,3 л\",\"price\":15000}],"
                + "\"cafemenu\":[{\"category_id\":10,\"parent\":0,\"category\":\"Кофе\",\"photo\":\"\",\"nalog\":\"\",\"products\":[{\"id\":101,"
                + "\"name\":\"Капучино\",\"photo\":\"\",\"sale\":\"\",\"sklad\":\"3\",\"unit\":\"шт\",\"make\":\"False\",\"akcis\":\"0\",\"sum\":\"False\"}]}],"
                + "\"seller\":[],\"sellerprice\":[],\"moover\":[],\"mitems\":[],\"enddate\":[],\"payplan\":[]}", DataResive.class).saveToBase(ctx);
    }

    /**
     * Null when no fragment is tagged "basket"; callers cast and use it directly.
     */
    private static BasketFragment basket(MainActivity activity) {
        return (BasketFragment) activity.getManager().findFragmentByTag("basket");
    }
}
