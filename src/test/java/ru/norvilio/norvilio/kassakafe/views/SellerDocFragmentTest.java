package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Equipment;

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
        ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Equipment receiptPrinter = Equipment.Companion.getFromBaseListByInterf(0, ctx).get(0);   // the seeded receipt printer, listening here
        receiptPrinter.setPort(String.valueOf(printer.getLocalPort()));
        receiptPrinter.saveToBase(ctx);
        StringBuffer paper = new StringBuffer();
        new Thread(() -> {
            try {
                while (true) try (Socket job = printer.accept()) {
                    paper.append(new String(job.getInputStream().readAllBytes(), Charset.forName("cp866")));
                }
            } catch (IOException closed) {
            }
        }).start();
        MainActivity activity = Till.open(ctx, ",\"printer\":1");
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
        Till.awaitStock(ctx, 201, 12);
        assertEquals(17, Till.stock(ctx, 201));
        Till.await(() -> paper.indexOf("Поступление\n") >= 0);   // the receipt document printed with its title
        printer.close();
        assertTrue(paper.toString(), paper.indexOf("Поступление\n") >= 0);
    }
}
