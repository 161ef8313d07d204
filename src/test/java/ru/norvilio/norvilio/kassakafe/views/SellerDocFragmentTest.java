/*
 * Drives the supplier-receipt screen end to end against the backend. Till.printer binds a loopback
 * socket as the receipt printer, and Till.open registers the till and loads its catalogue. The
 * test then picks the first supplier, types 5 on the first document line and sends it. Success is
 * judged outside the app: by the stock in the backend's getProd reply and by the text that reaches
 * the printer socket.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;

/** Supplier receipt: the document fetched from the backend, a quantity typed in, sent; the backend's stock grows and the document prints. */
@RunWith(RobolectricTestRunner.class)
public class SellerDocFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void aSentReceiptAddsToTheBackendStockAndIsPrintedWithItsTitle() throws Exception {
        // Must run before Till.open, because it rewrites the port of the stored interface-0
        // printer to this socket; ",\"printer\":1" is then passed to open as one more Cafe
        // setting.
        StringBuffer paper = Till.printer(ctx);   // the seeded receipt printer, listening here
        MainActivity activity = Till.open(ctx, ",\"printer\":1");
        // This is the baseline for the 12 + 5 = 17 check below, and it is read from the backend,
        // not the local base.
        assertEquals(12, Till.stock(ctx, 201));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_input, 0);
        AppRun.settle(0.5);
        activity.findViewById(R.id.btGetDoc).performClick();
        Till.await(() -> ((ViewGroup) activity.findViewById(R.id.linList)).getChildCount() > 0);
        ((ViewGroup) activity.findViewById(R.id.linList)).getChildAt(0).performClick();   // supplier "Пекарня"
        AppRun.settle(0.5);
        View line = ((ViewGroup) activity.findViewById(R.id.linDocSeller)).getChildAt(0);
        line.findViewById(R.id.etDocProductCol).performClick();
        Till.type(activity, "5");
        activity.findViewById(R.id.btSendDoc).performClick();   // asks for the VAT sum first
        AppRun.settle(0.5);
        Till.type(activity, "0");
        activity.findViewById(R.id.btSendDoc).performClick();
        // Till.await loops without asserting, so this only waits, for up to about 30 s, until the
        // stock leaves 12; the next line makes the check.
        Till.awaitStock(ctx, 201, 12);
        assertEquals(17, Till.stock(ctx, 201));
        // The listener appends a connection's text only after readAllBytes returns at its close,
        // so once the title appears the whole job is in the buffer; the assertTrue shows the
        // buffer on failure.
        Till.await(() -> paper.indexOf("Поступление\n") >= 0);   // the receipt document printed with its title
        assertTrue(paper.toString(), paper.indexOf("Поступление\n") >= 0);
    }
}
