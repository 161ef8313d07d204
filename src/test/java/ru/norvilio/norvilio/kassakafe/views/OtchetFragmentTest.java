/*
 * Seeds a closed shift and its cash records directly in the local database, signs in with personal
 * 4, opens the shift report from the drawer and checks each figure it shows. Each figure is
 * derived from the seeded amounts, which are held in hundredths. The last step checks that leaving
 * the report ends with a single basket.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;

/** The shift report (drawer "nav_smotchet") of a closed shift, as the administrator sees it. */
@RunWith(RobolectricTestRunner.class)
public class OtchetFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void theShiftReportSumsTheShiftsCashRecords() {
        Cafe cafe = new Cafe();
        cafe.setIdcafe("7"); cafe.setName("1"); cafe.setNamecafe("Кафе"); cafe.setCtype("0"); cafe.setToken("t"); cafe.setSklad(3);
        cafe.saveToBase(ctx);
        // shift 1 of the cashier Сидоров: opened with 100.00, a cash sale of 150.00, a card sale of 50.00, an expense of 20.00
        Smena smena = new Smena(1, "2026-01-05 09:00:00", 10000, 5);
        smena.setCloseDate("2026-01-05 21:00:00");
        smena.saveToBase(ctx);
        // All three records belong to shift 1, so the report of that shift sums them all.
        kassa(1, 1, 15000, 0);
        kassa(2, 1, 0, 5000);
        kassa(3, 2, 2000, 0);
        Numerator numerator = new Numerator().getFromBase(ctx);
        // The selected shift, 1, is the one whose records were seeded above, so the report reads
        // them.
        numerator.setSmena(1); numerator.setNumSmenaSelect(1); numerator.setPersonal(4);
        numerator.saveToBase(ctx);

        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(4, activity));
        // Moves past sign-in, and the settle afterwards lets queued UI work run before the drawer
        // is used.
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.5);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_smotchet, 0);
        AppRun.settle(0.5);

        // From the seeded records: 150.00 + 50.00 = 200.00 over two sale checks, an average of
        // 200.00 / 2 = 100.00, and the till holds 100.00 opening + 150.00 cash - 20.00 expense =
        // 230.00, with the card share not in it.
        assertEquals("Смена: 1", text(activity, R.id.tvNumSmena));
        assertEquals("по: 2026-01-05 21:00:00", text(activity, R.id.tvDateClose));
        assertEquals("кассир: Сидоров", text(activity, R.id.tvKassirSmena));
        assertEquals("200.00", text(activity, R.id.tvAllMoney));
        assertEquals("150.00", text(activity, R.id.tvNalMoney));
        assertEquals("50.00", text(activity, R.id.tvBeznalMoney));
        assertEquals("2", text(activity, R.id.tvNumCheks));
        assertEquals("100.00", text(activity, R.id.tvAverCheck));
        assertEquals("230.00", text(activity, R.id.tvKassaMoney));
        assertEquals("20.00", text(activity, R.id.tvRashod));

        activity.getManager().findFragmentByTag("otchet").requireView().findViewById(R.id.btOtchetBack).performClick();
        AppRun.settle(0.5);   // back to the catalogue and one basket
        // Counting basket fragments catches a second basket added on the way back.
        assertEquals(1, activity.getManager().getFragments().stream().filter(f -> f instanceof BasketFragment).count());
    }

    /**
     * Writes one record of shift 1 with the given number, type, and cash and card sums in
     * hundredths, all at the same time of day.
     */
    private void kassa(int num, int tip, int cash, int card) {
        Kassa kassa = new Kassa();
        kassa.setNum(num); kassa.setTip(tip); kassa.setSmena(1); kassa.setSumNal(cash); kassa.setSumBeznal(card); kassa.setFd("1");
        kassa.setDate("2026-01-05 12:00:00");
        kassa.saveToBase(ctx);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.getManager().findFragmentByTag("otchet").requireView().findViewById(id)).getText().toString();
    }
}
