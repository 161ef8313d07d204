package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;

/** Cash operations of an open shift: a cash-in through the operation screen. */
@RunWith(RobolectricTestRunner.class)
public class OperationFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void cashInIsBookedInTheTillAndTheShift() {
        PaymentFragmentTest.openShift(ctx, "7", "t");
        MainActivity activity = AppRun.start();
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_newoper));
        AppRun.settle(0.5);
        OperationFragment operation = (OperationFragment) activity.getManager().findFragmentByTag("operation");
        operation.spOperation.setSelection(1);   // Внесение
        AppRun.settle(0.5);
        operation.num5.performClick(); operation.num0.performClick(); operation.num0.performClick();
        operation.btEnter.performClick();
        AppRun.settle(0.5);
        Kassa kassa = Kassa.Companion.getFromBaseBySmena(1, ctx).get(0);
        assertEquals(0, kassa.getTip());
        assertEquals(50000, kassa.getSumNal());
        assertEquals(50000, Smena.Companion.recalcSmena(1, ctx).getCloseSumma());
    }
}
