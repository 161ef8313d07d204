/*
 * Robolectric tests of the operation screen, opened through the drawer's new-operation item after
 * the cashier is registered. They check that with no shift ever opened the screen shows "Смена
 * закрыта.", and that a cash-in is booked in the till rows and in the shift total. They check a
 * supplier payment capped at the cash in the drawer, which leaves the rest of his plan, and that
 * switching supplier drops the first amount. They also check that a rejected enter does not repeat
 * the comment, and that a buyer's plan paid in is printed on a register whose output is written to
 * a journal file. Amounts are typed in whole units and stored in hundredths.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.CashCheck;
import ru.norvilio.norvilio.kassakafe.models.Equipment;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.PayPlan;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper;

/** Cash operations on the operation screen: none before any shift is opened; of an open shift a cash-in, a supplier paid by his plan, and a buyer's credit paid in. */
@RunWith(RobolectricTestRunner.class)
public class OperationFragmentTest {
    /**
     * The application context used to seed shifts, till rows, people and plans before the activity
     * starts.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
        // The journal property is cleared so that a register in a later test does not write into
        // this test's file.
        System.clearProperty("fptr.journal");
    }

    @Test
    public void cashInIsBookedInTheTillAndTheShift() {
        PaymentFragmentTest.openShift(ctx, "7", "t");
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        OperationFragment operation = operationScreen(activity);
        // Spinner positions select the operation type; position 1 is the cash-in.
        operation.spOperation.setSelection(1);   // Внесение
        AppRun.settle(0.5);
        // The keys 5, 0 and 0 type 500, stored as 50000 hundredths.
        operation.num5.performClick(); operation.num0.performClick(); operation.num0.performClick();
        operation.btEnter.performClick();
        AppRun.settle(0.5);
        // The only till row of shift 1; tip 0 is the type the cash-in books.
        Kassa kassa = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals(0, kassa.getTip());
        assertEquals(50000, kassa.getSumNal());
        // recalcSmena rebuilds the shift from its rows, so one cash-in of 50000 gives a closing
        // sum of 50000.
        assertEquals(50000, Smena.Companion.recalcSmena(1, ctx).getCloseSumma());
    }

    @Test
    public void beforeAnyShiftTheShiftIsClosed() {
        // No openShift here, so only the seeded shift 0 exists.
        MainActivity activity = AppRun.start();   // a new install: only the seeded shift 0, never opened
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        operationScreen(activity);
        assertEquals("Смена закрыта.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void supplierIsPaidHisChosenPlanUpToTheCashInTheDrawer() {
        PaymentFragmentTest.openShift(ctx, "7", "t");
        Kassa cashIn = new Kassa();
        // This row puts 500 in the drawer before the app starts, which caps the payment below.
        cashIn.setTip(0); cashIn.setSmena(1); cashIn.setNum(1); cashIn.setSumNal(50000); cashIn.setDate("2026-01-05 09:00:00");
        cashIn.saveToBase(ctx);
        Personal supplier = new Personal();
        supplier.setId(9); supplier.setParent(2); supplier.setLastName("Пекарня"); supplier.setPhone("+79990000200");
        supplier.saveToBase(ctx);
        PayPlan plan = new PayPlan();
        // The plan of 700 for person 9 is what appears in linPays once that supplier is chosen.
        plan.setId(2); plan.setIdpers(9); plan.setSum(700); plan.setVid("2");
        plan.saveToBase(ctx);
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        OperationFragment operation = operationScreen(activity);
        operation.spOperation.setSelection(2);   // Расход
        AppRun.settle(0.5);
        operation.spRashod.setSelection(1, false);   // Оплата поставщику
        AppRun.settle(0.5);
        operation.spKontragent.setSelection(1, false);   // Пекарня
        AppRun.settle(0.5);
        // Choosing the plan fills the amount, but 700 is more than the drawer's 500, so only 500
        // is offered.
        operation.linPays.getChildAt(0).performClick();   // his plan of 700, more than the 500 in the drawer
        assertEquals("500", operation.tvNalOper.getText().toString());
        operation.btEnter.performClick();
        AppRun.settle(0.5);
        Kassa paid = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        // The payment is booked as tip 2 with the supplier's id as contragent.
        assertEquals(2, paid.getTip());
        assertEquals(9, paid.getIdKontragent());
        assertEquals(50000, paid.getSumNal());
        // The plan keeps its unpaid part: 700 minus 500 leaves 200.
        assertEquals(200, PayPlan.Companion.getFromBaseList(ctx).get(0).getSum());
    }

    @Test
    public void switchingSupplierDropsTheAmountOfTheFirstSuppliersPlan() {
        PaymentFragmentTest.openShift(ctx, "7", "t");
        Kassa cashIn = new Kassa();
        cashIn.setTip(0); cashIn.setSmena(1); cashIn.setNum(1); cashIn.setSumNal(50000); cashIn.setDate("2026-01-05 09:00:00");
        cashIn.saveToBase(ctx);
        Personal bakery = new Personal();
        bakery.setId(9); bakery.setParent(2); bakery.setLastName("Пекарня"); bakery.setPhone("+79990000200");
        bakery.saveToBase(ctx);
        Personal dairy = new Personal();
        dairy.setId(10); dairy.setParent(2); dairy.setLastName("Молочник"); dairy.setPhone("+79990000201");
        dairy.saveToBase(ctx);
        PayPlan bakeryPlan = new PayPlan();
        bakeryPlan.setId(2); bakeryPlan.setIdpers(9); bakeryPlan.setSum(300); bakeryPlan.setVid("2");
        bakeryPlan.saveToBase(ctx);
        PayPlan dairyPlan = new PayPlan();   // the list of suppliers holds only those with a plan
        dairyPlan.setId(3); dairyPlan.setIdpers(10); dairyPlan.setSum(400); dairyPlan.setVid("2");
        dairyPlan.saveToBase(ctx);
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        OperationFragment operation = operationScreen(activity);
        operation.spOperation.setSelection(2);   // Расход
        AppRun.settle(0.5);
        operation.spRashod.setSelection(1, false);   // Оплата поставщику
        AppRun.settle(0.5);
        operation.spKontragent.setSelection(1, false);   // Пекарня
        AppRun.settle(0.5);
        operation.linPays.getChildAt(0).performClick();   // its plan of 300
        assertEquals("300", operation.tvNalOper.getText().toString());
        // Changing the supplier must clear the amount taken from the first supplier's plan, even
        // though no plan of the second is chosen.
        operation.spKontragent.setSelection(2, false);   // Молочник, none of his plans chosen
        AppRun.settle(0.5);
        assertEquals("", operation.tvNalOper.getText().toString());
        operation.btEnter.performClick();
        AppRun.settle(0.5);
        // No row of shift 1 may be a supplier payment; the message names the sum and contragent of
        // any row that is.
        for (Kassa row : Kassa.Companion.getFromBaseBySmena(1, ctx)) assertTrue("paid " + row.getSumNal() + " to " + row.getIdKontragent(), row.getTip() != 2);
    }

    @Test
    public void aRejectedEnterDoesNotRepeatTheCommentOfTheCashIn() {
        PaymentFragmentTest.openShift(ctx, "7", "t");
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        OperationFragment operation = operationScreen(activity);
        operation.spOperation.setSelection(1);   // Внесение
        AppRun.settle(0.5);
        operation.etKomment.setText("аванс");
        // With the comment set but no amount, enter is refused and nothing is booked.
        operation.btEnter.performClick();   // no amount yet: rejected
        AppRun.settle(0.5);
        operation.num5.performClick(); operation.num0.performClick(); operation.num0.performClick();
        operation.btEnter.performClick();
        AppRun.settle(0.5);
        Kassa kassa = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals(50000, kassa.getSumNal());
        // split with limit -1 keeps trailing empty parts, so the count of parts minus 1 is the
        // number of times "аванс" occurs; the comment doubled would give 3 parts and a count of 2.
        assertEquals(kassa.getComment(), 1, kassa.getComment().split("аванс", -1).length - 1);
    }

    @Test
    public void creditOfABuyerIsPaidOnTheRegisterAndItsPlanEntered() throws Exception {
        // The printed text is read back from this temporary file, which the fptr.journal property
        // points at.
        File journal = File.createTempFile("fptr", ".txt");
        journal.deleteOnExit();
        System.setProperty("fptr.journal", journal.getPath());
        Equipment kkm = new Equipment();   // an Atol register
        // A tip 1 register on warehouse 3 at a local address and port.
        kkm.setTip(1); kkm.setIdSklad(3); kkm.setInterf("0"); kkm.setAddress("127.0.0.1"); kkm.setPort("5555"); kkm.setModel("ККМ");
        kkm.saveToBase(ctx);
        Personal buyer = new Personal();   // as the settings download keeps him; the backend holds his plan and his order 7-1
        buyer.setId(8); buyer.setParent(3); buyer.setFirstName("Илья"); buyer.setLastName("Орлов"); buyer.setPhone("+79990000300");
        buyer.saveToBase(ctx);
        MainActivity activity = Till.open(ctx);
        // With the unit set to "мл", the receipt is expected to print Чай by that unit and not as
        // a weighed item.
        new DatabaseHelper(ctx).getWritableDatabase().execSQL("update items set unit = 'мл' where siteid = 102");   // Чай counted in мл, not weighed
        // Waits until the activity reports it has found the register.
        Till.await(activity::getKkmFind);
        CashCheck opening = new CashCheck();   // the register's shift, opened in the morning
        opening.cashierName = "Сидоров";
        // The register's own shift has to be open before a receipt can be printed; the call must
        // answer "OK".
        assertEquals("OK", activity.getAtolPrinter().openShift(activity.getFptr(), opening));
        OperationFragment operation = operationScreen(activity);
        // Position 4 selects the buyer's payment in.
        operation.spOperation.setSelection(4);   // Приход
        AppRun.settle(0.5);
        operation.spKontragent.setSelection(1, false);   // Орлов, chosen as a hand does (the listener gets the row)
        AppRun.settle(0.5);
        operation.linPays.getChildAt(0).performClick();   // his plan of 180
        // 180 is typed to match his plan of 180, which is booked as 18000.
        operation.num1.performClick(); operation.num8.performClick(); operation.num0.performClick();
        operation.btEnter.performClick();
        // The buyer's plan list is emptied once it is paid, which is the signal that the
        // asynchronous payment has finished.
        Till.await(() -> PayPlan.Companion.getPayListByIdPers(8, 3, ctx).isEmpty());
        assertTrue(PayPlan.Companion.getPayListByIdPers(8, 3, ctx).isEmpty());
        Kassa paid = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals(6, paid.getTip());
        // The row carries the buyer's order number as its document.
        assertEquals("7-1", paid.getNumDok());
        assertEquals(18000, paid.getSumNal());
        String printed = new String(Files.readAllBytes(journal.toPath()), "UTF-8");
        // The receipt must show its title, the Чай line with "мл" as its unit, and a total of
        // 180.00.
        assertTrue(printed, printed.contains("КАССОВЫЙ ЧЕК") && printed.contains("Чай 300 мл\n2 мл x 90.00") && printed.contains("ИТОГ                     =180.00"));
        // The digits after "ФД:" in the printout must equal the document number saved in the till
        // row.
        assertEquals(paid.getFd(), printed.replaceAll("(?s).*ФД: +(\\d+).*", "$1"));
    }

    /** The drawer's "new operation" screen. */
    private static OperationFragment operationScreen(MainActivity activity) {
        // The menu item goes straight to the activity's listener, as a drawer tap would, without
        // opening the drawer.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_newoper));
        AppRun.settle(0.5);
        return (OperationFragment) activity.getManager().findFragmentByTag("operation");
    }
}
