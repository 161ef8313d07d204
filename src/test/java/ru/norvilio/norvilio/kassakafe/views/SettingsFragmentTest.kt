/*
 * Checks that the administrator's main settings screen writes straight to the local base. The test
 * ticks chSchet and types into the single editable field, then reads both values back through Cafe
 * and Equipment with no save step in between.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.norvilio.norvilio.kassakafe.AppRun
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.Equipment

/** The administrator's main settings: a flag and an equipment address are kept in the local base. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AppRun.stop()

    @Test
    fun theAdministratorSetsAFlagAndThePrintersAddress() {
        val activity = AppRun.start()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button2).performClick() // demo prompt "Нет": the administrator
        AppRun.settle(0.5)
        // Opens the settings menu; its btMainSettings button then shows the main settings held in
        // linSettings.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        activity.findViewById<View>(R.id.btMainSettings).performClick()
        AppRun.settle(0.5)

        activity.findViewById<CheckBox>(R.id.chSchet).performClick()
        // single() fails the test unless linSettings holds exactly one touchable EditText, so
        // adding another editable field there means changing this lookup.
        activity.findViewById<View>(R.id.linSettings).touchables.filterIsInstance<EditText>().single().setText("127.0.0.1") // the printer's
        assertTrue(Cafe().getFromBase(app).schet)
        // Reads the first stored equipment row, which the fresh base is expected to hold.
        assertEquals("127.0.0.1", Equipment.getFromBaseList(app)[0].address)
    }
}
