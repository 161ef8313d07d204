package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Looper
import android.widget.TableLayout
import android.widget.TableRow

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Smena

/** The catalogue screen of a registered till: a tap on a product of the local base sells it. */
@RunWith(RobolectricTestRunner::class)
class KatalogFragmentTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun tappingAProductOfTheLocalCatalogueAddsItToTheBasket() {
        // a registered till whose shift 1 is open and kept by the seeded cashier (idpers 5)
        val cafe = Cafe()
        cafe.idcafe = "7"; cafe.name = "1"; cafe.namecafe = "Кафе"; cafe.ctype = "0"; cafe.token = "t"; cafe.sklad = 3
        cafe.saveToBase(ctx)
        val smena = Smena()
        smena.numSmena = 1; smena.openDate = "2026-01-05 09:00:00"; smena.closeDate = "0"
        smena.saveToBase(ctx)
        val numerator = Numerator().getFromBase(ctx)
        numerator.smena = 1; numerator.personal = 5; numerator.kassirId = 5
        numerator.saveToBase(ctx)
        // the catalogue as the server sends it: category "Кофе" with one product and its price
        Gson().fromJson("""{"ipcook":"0","stat":"False","prices":[{"pid":101,"optid":1001,"opt":"0,3 л","price":15000}],
            "cafemenu":[{"category_id":10,"parent":0,"category":"Кофе","photo":"","nalog":"",
              "products":[{"id":101,"name":"Капучино","photo":"","sale":"","sklad":"3","unit":"шт","make":"False","akcis":"0","sum":"False"}]}],
            "seller":[],"sellerprice":[],"moover":[],"mitems":[],"enddate":[],"payplan":[]}""", DataResive::class.java).saveToBase(ctx)

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // what the authorisation screen does once the cashier's password is right
        activity.personal = Personal().getFromBase(5, activity)
        activity.onFragmentInteraction("registered")
        shadowOf(Looper.getMainLooper()).idle()

        val katalog = activity.manager.findFragmentByTag("katalog") as KatalogFragment
        tile(katalog, 0).performClick()   // the category
        assertEquals(10, katalog.categoryIndex)
        tile(katalog, 0).performClick()   // its product
        shadowOf(Looper.getMainLooper()).idle()

        val line = (activity.manager.findFragmentByTag("basket") as BasketFragment).order.products.single()
        assertEquals("Капучино", line.name)
        assertEquals(15000, line.price)
    }

    private fun tile(katalog: KatalogFragment, k: Int) =
        (katalog.requireView().findViewById<TableLayout>(R.id.tableMenu).getChildAt(0) as TableRow).getChildAt(k)
}
