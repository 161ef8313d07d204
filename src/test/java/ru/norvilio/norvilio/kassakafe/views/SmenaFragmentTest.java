/*
 * Exercises the shift screen against a fiscal register whose printout goes to a temporary journal
 * file. till() seeds the cafe, the register row and cashier 5 in the base, and each test starts
 * the app itself and opens shift 1 through the keypad dialog. Amounts are typed in roubles and
 * stored in kopecks, so "150" becomes 15000. Results are checked in the local Smena and Kassa rows
 * and in the journal text, which waitFor polls while the main looper keeps running.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Basket;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Order;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;

/** The shift screen of a till with an Atol register (equipment tip 1) and the cashier Сидоров logged in. */
@RunWith(RobolectricTestRunner.class)
public class SmenaFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test; waitForJournal reads it as UTF-8.
     */
    private File journal;
    private MainActivity activity;

    @Before
    public void till() throws Exception {
        journal = File.createTempFile("fptr", ".txt");
        // The path is handed over as a system property before the app starts, and the tests then
        // wait for the register's printed text to appear in this file.
        System.setProperty("fptr.journal", journal.getPath());
        Cafe cafe = new Cafe();
        cafe.setIdcafe("7"); cafe.setName("1"); cafe.setNamecafe("Кафе"); cafe.setCtype("0"); cafe.setToken("t"); cafe.setSklad(3);
        cafe.setRoutFr(true);
        cafe.saveToBase(ctx);
        Equipment kkm = new Equipment();
        // The register row is saved with sklad 3, matching the cafe's setSklad(3).
        kkm.setTip(1); kkm.setIdSklad(3); kkm.setInterf("0"); kkm.setAddress("127.0.0.1"); kkm.setPort("5555"); kkm.setModel("ККМ");
        kkm.saveToBase(ctx);
        Numerator numerator = new Numerator().getFromBase(ctx);
        // Personal 5 is the cashier loaded in openShift and printed on the reports.
        numerator.setPersonal(5);
        numerator.saveToBase(ctx);
    }

    @After
    public void stop() {
        AppRun.stop();
        // Cleared and deleted so that the next test's register writes to a fresh file of its own.
        System.clearProperty("fptr.journal");
        journal.delete();
    }

    @Test
    public void openingTheShiftStartsItLocallyAndOnTheRegisterWithTheCountedCash() throws Exception {
        openShift("150");
        // Opening from shift 0 moves the numerator to shift 1, and the counted 150 is kept as
        // 15000 kopecks in that shift's close sum.
        assertEquals(1, activity.getNumerator().getSmena());
        assertEquals(15000, new Smena().getFromBase(1, ctx).getCloseSumma());
        // get(0) is the newest Kassa row of shift 1, here the opening entry that carries the
        // counted cash.
        Kassa opened = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals("смена открыта", opened.getComment());
        assertEquals(15000, opened.getSumNal());
        // Waiting for ВНЕСЕНИЕ is taken to mean the opening report is in the journal too, and both
        // are checked in the returned text.
        String printed = waitForJournal("ВНЕСЕНИЕ");
        assertTrue(printed, printed.contains("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\nСМЕНА:                         1\nКАССИР:                  Сидоров"));
        assertTrue(printed, printed.contains("СУММА                    =150.00"));
    }

    @Test
    public void aShortfallWithKopecksIsShownWithOneMinus() throws Exception {
        Kassa deposit = new Kassa();   // 200.50 put in the drawer before the shift
        deposit.setTip(0); deposit.setSmena(0); deposit.setNum(1); deposit.setNumDok(" "); deposit.setSumNal(20050);
        deposit.setComment("внесение"); deposit.setDate("2026-01-05 08:00:00");
        deposit.saveToBase(ctx);
        openShift("150");   // 50.50 short
        showSmena();
        // 20050 in the drawer against 15000 counted gives -5050 kopecks, shown as -50.50 with a
        // single minus before the roubles.
        assertEquals("-50.50", ((TextView) activity.findViewById(R.id.tvSumDelta)).getText().toString());
    }

    @Test
    public void closingTheShiftBooksTheCountedSumsAndPrintsTheZReport() throws Exception {
        openShift("150");
        waitForJournal("ВНЕСЕНИЕ");
        showSmena();
        // On an open shift the same button closes it; the keypad then asks twice, for cash first
        // and card second.
        activity.findViewById(R.id.btSmenaOpen).performClick();
        AppRun.settle(0.5);
        amount("140");   // cash counted in the drawer
        amount("20");    // card total of the terminal
        Smena closed = new Smena().getFromBase(1, ctx);
        assertTrue(closed.getCloseDate().length() > 1);
        // The counted 140 becomes the close sum 14000.
        assertEquals(14000, closed.getCloseSumma());
        Kassa close = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);   // newest first
        assertEquals("смена закрыта", close.getComment());
        // The closing row books the cash difference, 14000 − 15000 = −1000, and the card total of
        // 20 as 2000.
        assertEquals(-1000, close.getSumNal());
        assertEquals(2000, close.getSumBeznal());
        assertTrue(waitForJournal("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ").contains("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ\nСМЕНА:                         1"));
    }

    @Test
    public void theXButtonPrintsTheRegistersShiftTotals() throws Exception {
        openShift("150");
        waitForJournal("ВНЕСЕНИЕ");
        showSmena();
        activity.findViewById(R.id.xButton).performClick();
        String printed = waitForJournal("X-ОТЧЕТ");
        // 0 receipts and 150.00 in cash mean only the opening deposit has gone through the
        // register.
        assertTrue(printed, printed.contains("X-ОТЧЕТ\nСМЕНА:                         1\nЧЕКОВ ЗА СМЕНУ:                0\nНАЛИЧНЫХ В КАССЕ         =150.00"));
    }

    @Test
    public void anUnfiscalisedPaymentIsPrintedByTheRegisterAndGetsItsFiscalData() throws Exception {
        // Opened with 0, so the drawer holds only the payment below.
        openShift("0");
        Order order = new Order();
        order.setOrder("1k1-1"); order.setSmena(1); order.setPay(1); order.setState(6); order.setSumma(15000);
        Basket line = new Basket();
        line.setName("Капучино"); line.setOption("0,3 л"); line.setUnit("шт"); line.setAmount(1); line.setOrdid("1k1-1");
        line.setPrice(15000); line.setDiscont(15000); line.setSumma(150000);
        order.getProducts().add(line);
        Basket salad = new Basket();   // two portions of 200 г
        salad.setName("Салат"); salad.setOption("200 г"); salad.setUnit("г"); salad.setAmount(2); salad.setOrdid("1k1-1");
        salad.setPrice(10000); salad.setDiscont(10000); salad.setSumma(200000);
        order.getProducts().add(salad);
        order.saveToBase(ctx);
        Kassa paid = new Kassa();
        // Cash of 35000 equals 150.00 for the coffee plus 2 × 100.00 for the salad, which matches
        // ИТОГ =350.00 in the printout.
        paid.setTip(1); paid.setSmena(1); paid.setNum(1); paid.setNumDok("1k1-1"); paid.setSumNal(35000);
        paid.setDate("2026-01-05 10:00:00");
        paid.saveToBase(ctx);
        showSmena();
        activity.findViewById(R.id.btKkmStart).performClick();   // shown while receipts wait for the register
        String printed = waitForJournal("КАССОВЫЙ ЧЕК");
        assertTrue(printed, printed.contains("ПРИХОД\nКапучино 0,3 л\n1 шт x 150.00            =150.00\nСалат 200 г\n2 г x 100.00             =200.00\nИТОГ                     =350.00\nНАЛИЧНЫМИ                =350.00"));
        // checkFiscal turns false once no payment waits for the register, so after this the Kassa
        // row holds its fiscal data.
        waitFor(() -> !activity.checkFiscal());
        Kassa fiscalised = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals("2", fiscalised.getFd());
        // The stored ФД and ФП must match the lines the register printed.
        assertTrue(printed, printed.contains("ФД:                            2\nФП:") && printed.contains(fiscalised.getFp() + "\n"));
    }

    /** Logs the cashier in, and opens a shift on the shift screen with this many roubles in the drawer. */
    private void openShift(String roubles) {
        activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        // The shift is opened only after the register is found; waitFor fails the test if
        // getKkmFind stays false for about 30 s.
        waitFor(() -> activity.getKkmFind());
        showSmena();
        ((ViewGroup) activity.findViewById(R.id.linList)).getChildAt(0).performClick();   // shift 0 chosen in the list: the screen reloads
        activity.findViewById(R.id.btSmenaOpen).performClick();
        AppRun.settle(0.5);
        amount(roubles);
    }

    private void showSmena() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_smena, 0);
        AppRun.settle(0.5);
    }

    /** Types the amount on the amount dialog's keypad and confirms it. */
    private void amount(String digits) {
        // The keypad is the latest dialog shown, so amount must be called only after the button
        // that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // digit - '0' maps '0'..'9' onto the key array, so "150" presses 1, 5 and 0; any other
        // character indexes out of range.
        for (char digit : digits.toCharArray()) dialog.findViewById(keys[digit - '0']).performClick();
        dialog.findViewById(R.id.buttonEnter).performClick();
        AppRun.settle(0.5);
    }

    private String waitForJournal(String text) throws Exception {
        // read() is called again for the return value, so the text includes anything written after
        // the match.
        waitFor(() -> read().contains(text));
        return read();
    }

    private String read() {
        try {
            // A journal that does not exist yet reads as empty, so waitFor keeps polling.
            return journal.exists() ? new String(Files.readAllBytes(journal.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            // Wrapped as unchecked because read() runs inside BooleanSupplier lambdas.
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) AppRun.settle(0.1);   // at most about 30 s
        // Unlike Till.await, this ends in an assertion, so a condition that never turns true fails
        // the test here.
        assertTrue(condition.getAsBoolean());
    }
}
