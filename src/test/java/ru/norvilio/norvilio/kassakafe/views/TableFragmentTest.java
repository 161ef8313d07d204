package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;

/** Tables: with tables in use, a free table chosen from the room's map is put on the new order. */
@RunWith(RobolectricTestRunner.class)
public class TableFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void aTableChosenOnTheMapIsPutOnTheOrder() throws Exception {
        MainActivity activity = Till.open(ctx, ",\"usetable\":true,\"rooms\":[{\"id\":1,\"name\":\"Зал\",\"numTables\":6,\"numColTables\":3,\"numFirstTable\":1}]");
        activity.findViewById(R.id.btTable).performClick();
        AppRun.settle(0.5);
        TableLayout map = activity.findViewById(R.id.tableMenu);
        assertEquals(2, map.getChildCount());   // six tables, three a row
        ((ViewGroup) map.getChildAt(0)).getChildAt(2).performClick();   // table 3
        AppRun.settle(0.5);
        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        assertEquals(3, basket.getOrder().getTable());
    }
}
