/*
 * Robolectric tests that drive the catalogue fragment by clicking tiles in its menu table and then
 * check what the tap produced. The first test checks that, on a registered till, a category tap
 * then a product tap leaves a line with that product's name and price in the basket fragment's
 * order. The second test checks that, with a pending new barcode, a product tap and the dialog's
 * positive button send the code to the backend and empty the pending value. AppRun.stop ends the
 * app after each test.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Basket;
import ru.norvilio.norvilio.kassakafe.models.Personal;

/** The catalogue screen of a registered till: a tap on a product of the local base sells it. */
@RunWith(RobolectricTestRunner.class)
public class KatalogFragmentTest {
    /**
     * The application context that PaymentFragmentTest.openShift uses to seed the local base
     * before the activity starts.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void tappingAProductOfTheLocalCatalogueAddsItToTheBasket() {
        PaymentFragmentTest.openShift(ctx, "7", "t");   // category "Кофе" with "Капучино" 150.00 in the local base
        MainActivity activity = AppRun.start();
        // what the authorisation screen does once the cashier's password is right
        activity.setPersonal(new Personal().getFromBase(5, activity));
        // Only after "registered" does the activity show the till screens, which is why the
        // fragments tagged "katalog" and "basket" can be looked up below.
        activity.onFragmentInteraction("registered");
        AppRun.settle(0.1);

        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        firstTile(katalog).performClick();   // the category
        // The first tap only enters the category; the index is pinned at 10 before the same
        // first-tile position is tapped again for the product.
        assertEquals(10, katalog.getCategoryIndex());
        firstTile(katalog).performClick();   // its product
        AppRun.settle(0.1);

        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        assertEquals(1, basket.getOrder().getProducts().size());
        Basket line = basket.getOrder().getProducts().get(0);
        assertEquals("Капучино", line.getName());
        // Prices are integers in hundredths, so 150.00 becomes 15000.
        assertEquals(15000, line.getPrice());
    }

    @Test
    public void theProductChosenForAnAdminsNewBarcodeGetsItOnTheServer() throws Exception {
        MainActivity activity = OpenTill.start("1");
        activity.cafe.setStat(true);
        activity.setNewBarcode("4601234567893");   // an unknown code scanned, "Да" on "Новый штрихкод"
        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        firstTile(katalog).performClick();
        firstTile(katalog).performClick();   // Кофе
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Till.await(() -> "Штрихкод отправлен".equals(ShadowToast.getTextOfLatestToast()));
        // The cafe is fetched again from the backend; its JSON must now hold an entry with opt
        // 1001 and the scanned code.
        assertTrue(Till.post("getCafe", new JsonPrimitive("1")).toString().contains("{\"opt\":1001,\"code\":\"4601234567893\""));
        // Once the code is sent, the activity resets the pending barcode to an empty string.
        assertEquals("", activity.getNewBarcode());
    }

    /**
     * Returns the first cell of the first TableRow in tableMenu; an empty table fails here with a
     * NullPointerException rather than a clear assertion.
     */
    private static View firstTile(KatalogFragment katalog) {
        TableLayout table = katalog.requireView().findViewById(R.id.tableMenu);
        return ((TableRow) table.getChildAt(0)).getChildAt(0);
    }
}
