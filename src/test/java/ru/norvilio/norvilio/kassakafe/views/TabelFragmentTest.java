/*
 * Marks the start and end of the cashier's work on the timesheet screen and reads the rows back
 * from the base. Till.open seeds shift 1 and cashier 5. The test picks shift 1, then clicks the
 * first staff row twice, and each click asks a question that is confirmed with the positive
 * button. A row's cdate holds "0" while work is open and changes once the work is ended.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Tabel;

/** Timesheet: the cashier's work in the open shift is started and ended from the list of staff. */
@RunWith(RobolectricTestRunner.class)
public class TabelFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void startingAndEndingWorkWritesATimesheetRow() throws Exception {
        MainActivity activity = Till.open(ctx);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tabel, 0);
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linList)).getChildAt(0).performClick();   // shift 1
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linTabel)).getChildAt(0).performClick();   // the cashier: "Начать смену?"
        confirm();
        // Exactly one row exists for shift 1, and it belongs to cashier 5.
        List<Tabel> tabels = Tabel.Companion.getFromBaseList(1, ctx);
        assertEquals(1, tabels.size());
        assertEquals(5, tabels.get(0).getIdpers());
        assertEquals("0", tabels.get(0).getCdate());
        ((ViewGroup) activity.findViewById(R.id.linTabel)).getChildAt(0).performClick();   // "Завершить смену?"
        confirm();
        // Read again from the base: ending the work replaces the "0" in cdate.
        assertNotEquals("0", Tabel.Companion.getFromBaseList(1, ctx).get(0).getCdate());
    }

    /**
     * Confirms the latest AlertDialog and lets the main looper process the result before the base
     * is read.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0.5);
    }
}
