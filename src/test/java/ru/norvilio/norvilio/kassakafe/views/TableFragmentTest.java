/*
 * Tests the table map. ROOM is appended to the Cafe JSON in Till.open; it turns tables on and
 * describes one room of six tables laid out three to a row and numbered from 1. One test picks a
 * free table and checks that the basket's order carries its number. The other saves a client and
 * an order on table 1, so tapping that table opens a choice dialog whose second item shows the
 * table's orders.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Klient;
import ru.norvilio.norvilio.kassakafe.models.Order;

/** Tables: with tables in use, a free table chosen from the room's map is put on the new order; a taken one's "Показать заказы" lists its open orders with their client. */
@RunWith(RobolectricTestRunner.class)
public class TableFragmentTest {
    /**
     * numTables 6 with numColTables 3 gives two TableRows, and with numFirstTable 1, row r and
     * column c show table 1 + 3r + c, so row 0, column 2 is 3.
     */
    private static final String ROOM = ",\"usetable\":true,\"rooms\":[{\"id\":1,\"name\":\"Зал\",\"numTables\":6,\"numColTables\":3,\"numFirstTable\":1}]";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void aTableChosenOnTheMapIsPutOnTheOrder() throws Exception {
        MainActivity activity = Till.open(ctx, ROOM);
        activity.findViewById(R.id.btTable).performClick();
        AppRun.settle(0.5);
        TableLayout map = activity.findViewById(R.id.tableMenu);
        assertEquals(2, map.getChildCount());   // six tables, three a row
        ((ViewGroup) map.getChildAt(0)).getChildAt(2).performClick();   // table 3
        AppRun.settle(0.5);
        // The basket fragment is found by its tag, and the chosen table is set on the order it
        // holds.
        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        assertEquals(3, basket.getOrder().getTable());
    }

    @Test
    public void theTablesOrderListShowsTheFirstOrdersClient() throws Exception {
        MainActivity activity = Till.open(ctx, ROOM);
        // kid 1 is the key that the order's setKlient(1) refers to.
        new Gson().fromJson("{\"kid\":1,\"name\":\"Сидоров\",\"phone\":\"+79990000100\",\"id\":5}", Klient.class).saveToBase(ctx);
        Order order = new Order();   // order _id 1, the client's, on table 1
        order.setOrder("1k1-1"); order.setKlient(1); order.setTable(1);
        order.saveToBase(ctx);
        activity.findViewById(R.id.btTable).performClick();
        AppRun.settle(0.5);
        ((ViewGroup) ((TableLayout) activity.findViewById(R.id.tableMenu)).getChildAt(0)).getChildAt(0).performClick();   // table 1, taken
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);   // "Показать заказы"
        AppRun.settle(0.5);
        // The client appears as the name and phone joined by a slash.
        assertEquals("Сидоров/+79990000100", ((TextView) activity.findViewById(R.id.tvOrderKlient)).getText().toString());
    }
}
