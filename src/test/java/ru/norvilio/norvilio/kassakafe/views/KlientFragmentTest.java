/*
 * Robolectric tests of the loyalty client screen opened from the basket of a new check. They check
 * that a client found by a phone fragment, or by a scanned phone, is set on the order with the
 * client's discount, and that an unknown phone leaves the order's client unchanged. They also
 * check that top-level groups are saved in a fixed order, and that a renamed client keeps the new
 * name through an upload and a following settings download. The row helper finds list entries by
 * their visible name, so the tests do not depend on list positions.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Klient;
import ru.norvilio.norvilio.kassakafe.models.Timesend;

/** Loyalty client: found by phone from the basket and attached to the new order with the client's discount. */
@RunWith(RobolectricTestRunner.class)
public class KlientFragmentTest {
    /**
     * One client as JSON: kid 1 and skidka_id 1 are the values later expected on the order, and
     * parent_id 4 puts him inside a group rather than at the top level, which getListByParent
     * reads as parent 0.
     */
    private static final String SIDOROV = "{\"kid\":1,\"name\":\"Сидоров\",\"phone\":\"+79990000100\",\"dateReg\":\"2024-01-10\",\"address\":\"\","
            + "\"id\":5,\"parent_id\":4,\"isgroup\":0,\"skidka_id\":1,\"bonus\":0}";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppRun.stop();
    }

    @Test
    public void aClientFoundByPhoneIsAttachedToTheOrder() throws Exception {
        MainActivity activity = Till.open(ctx);
        // the client as the settings download brings it
        new Gson().fromJson(SIDOROV, Klient.class).saveToBase(ctx);
        // A new check must be opened first, so that the basket has an order the client can be
        // attached to.
        activity.findViewById(R.id.btNewCheck).performClick();
        AppRun.settle(0.5);
        activity.findViewById(R.id.btKlient).performClick();
        AppRun.settle(0.5);
        ((EditText) activity.findViewById(R.id.etKlient)).setText("0000100");
        // Typing a part of the phone, here the tail of +79990000100, filters the list until the
        // client's row comes first.
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linKlientList)).getChildAt(0).findViewById(R.id.linKlient).performClick();
        AppRun.settle(0.5);
        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        // The order stores the client's kid (1) and takes over his skidka_id (1) as its discount.
        assertEquals(1, basket.getOrder().getKlient());
        assertEquals(1, basket.getOrder().getSkidka());
        assertEquals("Сидоров", ((TextView) activity.findViewById(R.id.tvCheckKlient)).getText().toString());
        activity.findViewById(R.id.btOpenOrder).performClick();   // the open orders list shows the order's client
        AppRun.settle(0.5);
        // The open-orders row shows the client's name and phone joined by "/".
        assertEquals("Сидоров/+79990000100", ((TextView) activity.findViewById(R.id.tvOrderKlient)).getText().toString());
    }

    @Test
    public void groupsAreMadeAtTheTopLevel() throws Exception {
        MainActivity activity = Till.open(ctx);
        activity.findViewById(R.id.btNewCheck).performClick();
        AppRun.settle(0.5);
        activity.findViewById(R.id.btKlient).performClick();
        AppRun.settle(0.5);
        ((ViewGroup) activity.findViewById(R.id.linKlientList)).getChildAt(1).findViewById(R.id.linKlient).performClick();   // into "интернет"
        // Only at the top level does btNewKlient start a group, so the test leaves the group it
        // entered first.
        activity.findViewById(R.id.btBackKlient).performClick();   // and back to the top level
        activity.findViewById(R.id.btNewKlient).performClick();   // "новая группа"
        ((EditText) activity.findViewById(R.id.etNameKlient)).setText("Постоянные");
        // The same button saves the form that the previous press opened.
        activity.findViewById(R.id.btNewKlient).performClick();   // "сохранить"
        // Pressing it again after a save starts a fresh row, not an edit of the group just saved.
        activity.findViewById(R.id.btNewKlient).performClick();   // a second one, a new row too
        ((EditText) activity.findViewById(R.id.etNameKlient)).setText("Оптовики");
        activity.findViewById(R.id.btNewKlient).performClick();
        // The assertions fix this order: the "--" entry first, then the second group made, then
        // the first, and after them the groups already in the base.
        List<Klient> top = Klient.getListByParent(ctx, 0);   // "--" kept, then both before the seeded groups
        assertEquals("--", top.get(0).getName());
        assertEquals("Оптовики", top.get(1).getName());
        assertEquals("Постоянные", top.get(2).getName());
    }

    @Test
    public void aRenamedClientKeepsTheNewNameAfterTheUpload() throws Exception {
        MainActivity activity = Till.open(ctx);   // cafe 7, whose backend holds Сидоров as its settings bring him
        new Gson().fromJson(SIDOROV, Klient.class).saveToBase(ctx);
        // A Timesend record marks that the till has uploaded since the client was saved, so the
        // rename has to travel as a change in the next upload.
        Timesend sent = new Timesend();   // the till has uploaded since he came
        sent.setTimestamp("2026-01-05 09:00:00");
        sent.saveToBase(ctx);
        activity.findViewById(R.id.btNewCheck).performClick();
        AppRun.settle(0.5);
        activity.findViewById(R.id.btKlient).performClick();
        AppRun.settle(0.5);
        row(activity, "покупатели").findViewById(R.id.linKlient).performClick();
        AppRun.settle(0.5);
        // The ivKlient image opens the client's edit form, where only the name field is changed.
        row(activity, "Сидоров").findViewById(R.id.ivKlient).performClick();   // edit: only the name changes
        ((EditText) activity.findViewById(R.id.etNameKlient)).setText("Сидоров Иван");
        activity.findViewById(R.id.btNewKlient).performClick();
        // The server menu item uploads the till's data; its toast is what the wait below watches.
        shadowOf(activity).clickMenuItem(R.id.action_server);
        Till.await(() -> "Заказы отправлены на сервер".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Сидоров Иван", new Klient().findByPhone("+79990000100", ctx).getName());
        // the upload carried the rename, so the next settings download brings it back
        activity.dowloadSettings();
        Till.await(() -> "База данных обновлена".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Сидоров Иван", new Klient().findByPhone("+79990000100", ctx).getName());
    }

    @Test
    public void aScannedPhoneAttachesItsClientAndAnUnknownOneIsRefused() throws Exception {
        MainActivity activity = Till.open(ctx);
        new Gson().fromJson(SIDOROV, Klient.class).saveToBase(ctx);
        activity.findViewById(R.id.btNewCheck).performClick();
        AppRun.settle(0.5);
        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        // The scanned code has no "+", yet it must match the stored +79990000100.
        activity.barcodeProcess("79990000100");
        // The lookup finishes asynchronously, hence the wait on the order instead of a direct
        // assertion.
        Till.await(() -> basket.getOrder().getKlient() == 1);
        assertEquals(1, basket.getOrder().getSkidka());
        activity.barcodeProcess("79990000333");   // no client has this phone
        Till.await(() -> "Клиент не найден".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Клиент не найден", ShadowToast.getTextOfLatestToast());
        // The refused phone leaves the previously attached client (kid 1) in place.
        assertEquals(1, basket.getOrder().getKlient());
    }

    /**
     * Returns the first row of linKlientList whose tvKlientName text equals name exactly, and
     * fails with an AssertionError if there is none.
     */
    private static android.view.View row(MainActivity activity, String name) {
        ViewGroup list = activity.findViewById(R.id.linKlientList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvKlientName)).getText().toString().equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }
}
