/*
 * Robolectric test that walks three stock document screens from the navigation drawer, sends each
 * document, and follows the backend's stock of product 101 after each. A transfer of 3 takes it
 * from 50 to 47, an inventory count sets it to 40 and prints the count, and a write-off of 2
 * leaves 38. The count helper does the shared steps for the inventory and the write-off: it waits
 * for the previous upload, opens the screen and the first list entry, and types the amount on the
 * matching line.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;

/** Stock documents: a transfer out of coffee, an inventory count of it, a write-off; the backend's stock follows each. */
@RunWith(RobolectricTestRunner.class)
public class MooverDocFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void aTransferAnInventoryAndAWriteOffChangeTheBackendStock() throws Exception {
        // The returned buffer gathers printed text, and the extra ",\"printer\":1" settings passed
        // to Till.open go with it, since the inventory step checks its printout.
        StringBuffer paper = Till.printer(ctx);
        MainActivity activity = Till.open(ctx, ",\"printer\":1");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_output, 0);
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linList)).getChildAt(0).performClick();   // to "Кафе Юг"
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linDocMoover)).getChildAt(0).findViewById(R.id.etDocProductCol).performClick();
        Till.type(activity, "3");
        activity.findViewById(R.id.btSendDoc).performClick();
        // The value before the transfer, 50, is passed as the one to wait past; then 50 minus the
        // 3 typed gives 47.
        Till.awaitStock(ctx, 101, 50);
        assertEquals(47, Till.stock(ctx, 101));

        count(activity, nav, R.id.nav_inventar, "40");
        activity.findViewById(R.id.btSendDoc).performClick();
        Till.awaitStock(ctx, 101, 47);
        // The inventory sets the count outright: 40 replaces 47, whatever the difference.
        assertEquals(40, Till.stock(ctx, 101));
        // (?s) lets .* cross lines; the text must hold a line "Инвентаризация" and a line "1.
        // Кофе" followed by spaces and 40.
        Till.await(() -> paper.toString().matches("(?s).*Инвентаризация\n.*1\\. Кофе +40\n.*"));   // the count is printed, and the basket is back
        assertTrue(activity.getManager().findFragmentByTag("basket").isVisible());

        count(activity, nav, R.id.nav_writeoff, "2");
        activity.findViewById(R.id.btSendDoc).performClick();
        Till.awaitStock(ctx, 101, 40);
        // The write-off subtracts: 40 minus 2 gives 38.
        assertEquals(38, Till.stock(ctx, 101));
    }

    /** Opens the inventory or write-off screen on "Напитки" and types the count of "Кофе". */
    private static void count(MainActivity activity, NavigationView nav, int item, String col) {
        // Waits up to 100 steps of 0.1 s while getInternetFree is false, so a new document does
        // not start while the last send is still running.
        for (int i = 0; i < 100 && !activity.getInternetFree(); i++) AppRun.settle(0.1);   // the last upload has finished
        AppRun.settle(0.5);
        nav.getMenu().performIdentifierAction(item, 0);
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linList)).getChildAt(0).performClick();
        AppRun.settle(0.5);
        // The document view can appear late, so this polls up to 50 times for linDoc before
        // reading it.
        for (int i = 0; i < 50 && activity.findViewById(R.id.linDoc) == null; i++) AppRun.settle(0.2);
        ViewGroup lines = activity.findViewById(R.id.linDoc);
        // Every line whose name starts with "Кофе" is clicked, so with several matches the last
        // one clicked is the one still selected when typing.
        for (int i = 0; i < lines.getChildCount(); i++)
            if (((TextView) lines.getChildAt(i).findViewById(R.id.tvSellerProductName)).getText().toString().startsWith("Кофе"))
                lines.getChildAt(i).findViewById(R.id.linDocItem).performClick();
        Till.type(activity, col);
    }
}
