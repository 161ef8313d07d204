package ru.norvilio.norvilio.kassakafe

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.servers.StandIns
import ru.norvilio.norvilio.kassakafe.views.MainActivity

/** For tests: the stand-ins on loopback and MainActivity started as the host starts it; stop() in @After. */
object AppRun {
    @JvmStatic
    fun start(): MainActivity {
        prepare()
        val activity = launch(MainActivity::class.java).get()
        settle(0.5)
        return activity
    }

    /** The stand-ins started and the network equipment pointed at them. */
    @JvmStatic
    fun prepare() {
        StandIns.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
        // the network equipment (the seeded receipt printer) is set to this machine, as its settings screen would
        val context = RuntimeEnvironment.getApplication()
        for (equipment in Equipment.getFromBaseList(context).filter { it.interf == "0" }) {
            equipment.address = "127.0.0.1"
            equipment.saveToBase(context)
        }
    }

    /** Starts an activity of the app as the system does, with the intent that asked for it; one that finishes in onCreate goes no further. */
    @JvmStatic
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent).create()
        return if (controller.get().isFinishing) controller else controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper for about this long, so that background work and what it posts get done. */
    @JvmStatic
    fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @JvmStatic
    fun stop() = StandIns.stop()
}
