package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.servers.StandIns
import ru.norvilio.norvilio.kassakafe.utils.Controller

/** For tests: till 1 of a stand-in cafe with its catalogue loaded and shift 1 open, kept by the seeded cashier (idpers 5). */
object OpenTill {
    /**
     * Saves the backend stand-in's catalogue of [idcafe] as the app does, opens shift 1, runs [seed],
     * starts MainActivity and logs in [idpers].
     */
    @JvmStatic
    @JvmOverloads
    fun start(idcafe: String, idpers: Int = 5, seed: Runnable = Runnable {}): MainActivity {
        val ctx = RuntimeEnvironment.getApplication()
        StandIns.start()
        val catalogue = runBlocking { Controller.api.getCafe(idcafe) }.body()!!
        val cafe = Cafe()
        cafe.idcafe = idcafe; cafe.name = "1"; cafe.token = "1"; cafe.sklad = 3; cafe.ctype = "cafe"
        cafe.saveToBase(ctx)
        DataResive.clearUpdatedBase(ctx)
        catalogue.saveToBase(ctx)
        val smena = Smena()
        smena.numSmena = 1; smena.openDate = "2026-01-05 09:00:00"; smena.closeDate = "0"
        smena.saveToBase(ctx)
        val numerator = Numerator().getFromBase(ctx)
        numerator.smena = 1; numerator.personal = 5; numerator.kassirId = 5
        numerator.saveToBase(ctx)
        seed.run()
        val activity = AppRun.start()
        // what the authorisation screen does once the password is right
        activity.personal = Personal().getFromBase(idpers, activity)
        activity.onFragmentInteraction("registered")
        AppRun.settle(0.5)
        return activity
    }

    /** Runs the app until [condition] holds, for at most 30 s. */
    @JvmStatic
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) AppRun.settle(0.1)
        assertTrue(condition())
    }
}
