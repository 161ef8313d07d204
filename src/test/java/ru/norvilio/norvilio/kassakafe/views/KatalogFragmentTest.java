package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Basket;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.models.Smena;

/** The catalogue screen of a registered till: a tap on a product of the local base sells it. */
@RunWith(RobolectricTestRunner.class)
public class KatalogFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void tappingAProductOfTheLocalCatalogueAddsItToTheBasket() {
        // a registered till whose shift 1 is open and kept by the seeded cashier (idpers 5)
        Cafe cafe = new Cafe();
        cafe.setIdcafe("7"); cafe.setName("1"); cafe.setNamecafe("Кафе"); cafe.setCtype("0"); cafe.setToken("t"); cafe.setSklad(3);
        cafe.saveToBase(ctx);
        Smena smena = new Smena();
        smena.setNumSmena(1); smena.setOpenDate("2026-01-05 09:00:00"); smena.setCloseDate("0");
        smena.saveToBase(ctx);
        Numerator numerator = new Numerator().getFromBase(ctx);
        numerator.setSmena(1); numerator.setPersonal(5); numerator.setKassirId(5);
        numerator.saveToBase(ctx);
        // the catalogue as the server sends it: category "Кофе" with one product and its price
        new Gson().fromJson("{\"ipcook\":\"0\",\"stat\":\"False\",\"prices\":[{\"pid\":101,\"optid\":1001,\"opt\":\"0,3 л\",\"price\":15000}],"
                + "\"cafemenu\":[{\"category_id\":10,\"parent\":0,\"category\":\"Кофе\",\"photo\":\"\",\"nalog\":\"\",\"products\":[{\"id\":101,"
                + "\"name\":\"Капучино\",\"photo\":\"\",\"sale\":\"\",\"sklad\":\"3\",\"unit\":\"шт\",\"make\":\"False\",\"akcis\":\"0\",\"sum\":\"False\"}]}],"
                + "\"seller\":[],\"sellerprice\":[],\"moover\":[],\"mitems\":[],\"enddate\":[],\"payplan\":[]}", DataResive.class).saveToBase(ctx);

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(0, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // what the authorisation screen does once the cashier's password is right
        activity.setPersonal(new Personal().getFromBase(5, activity));
        activity.onFragmentInteraction("registered");
        shadowOf(Looper.getMainLooper()).idle();

        KatalogFragment katalog = (KatalogFragment) activity.getManager().findFragmentByTag("katalog");
        firstTile(katalog).performClick();   // the category
        assertEquals(10, katalog.getCategoryIndex());
        firstTile(katalog).performClick();   // its product
        shadowOf(Looper.getMainLooper()).idle();

        BasketFragment basket = (BasketFragment) activity.getManager().findFragmentByTag("basket");
        assertEquals(1, basket.getOrder().getProducts().size());
        Basket line = basket.getOrder().getProducts().get(0);
        assertEquals("Капучино", line.getName());
        assertEquals(15000, line.getPrice());
    }

    private static View firstTile(KatalogFragment katalog) {
        TableLayout table = katalog.requireView().findViewById(R.id.tableMenu);
        return ((TableRow) table.getChildAt(0)).getChildAt(0);
    }
}
