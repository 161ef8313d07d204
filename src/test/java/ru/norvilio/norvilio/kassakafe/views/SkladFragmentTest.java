/*
 * Prints the stock list and checks its layout. A SmenaProduct row gives product 201 a closing
 * quantity of 12 in shift 1. The stock screen's print button then sends the list to the loopback
 * printer set up by Till.printer, and the captured text is matched in order.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct;

/** The stock screen (drawer "nav_tovsklad") and its print. */
@RunWith(RobolectricTestRunner.class)
public class SkladFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void thePrintListsEachCategoryWithItsProductsClosingStock() throws Exception {
        StringBuffer paper = Till.printer(ctx);
        MainActivity activity = Till.open(ctx, ",\"printer\":1");
        SmenaProduct croissants = new SmenaProduct();   // 12 croissants left in shift 1
        croissants.setNumSmena(1); croissants.setIdProduct(201); croissants.setCloseCol(12);
        // It is saved after Till.open but before the stock screen is opened, so the screen reads
        // it when it loads.
        croissants.saveToBase(ctx);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tovsklad, 0);
        AppRun.settle(0.5);
        activity.findViewById(R.id.btPrintTovar).performClick();
        Till.await(() -> paper.indexOf("Круассан") >= 0);
        String printed = paper.toString();
        assertTrue(printed, printed.contains("ТОВАРЫ НА СКЛАДЕ\n"));
        // (?s) lets .* span lines, so this checks order only: each category title comes before its
        // products, Кофе shows 0 since no row is saved for it here, and Круассан shows 12; " +"
        // allows any padding.
        assertTrue(printed, printed.matches("(?s).*Напитки\n.*Кофе +0\n.*Выпечка\n.*Круассан +12\n.*"));
    }
}
