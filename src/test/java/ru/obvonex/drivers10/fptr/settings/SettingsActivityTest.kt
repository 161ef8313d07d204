/*
 * A Robolectric test of SettingsActivity's TCP device address. It shows the stored IP and port
 * joined as one address, passes the IP on to TCPSettingsActivity, and writes the returned IP and
 * port back as separate keys. The activity's methods are called directly in the order a user would
 * trigger them.
 */
package ru.obvonex.drivers10.fptr.settings

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obvonex.drivers10.fptr.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun tcpAddressEditedOnItsScreenIsSavedSplit() {
        val settings = JSONObject().put("Port", "2").put("Model", "0").put("IPAddress", "127.0.0.2").put("IPPort", "5555").toString()
        val intent = Intent().putExtra(SettingsActivity.DEVICE_SETTINGS, settings)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.param_list)!!
        // Finds the list position of the device option by its type, so the test does not depend on
        // the order of the list.
        val device = (0 until list.adapter.count).first { (list.adapter.getItem(it) as OptionItem).type == OptionItem.itemType.itDevice }
        assertEquals("127.0.0.2:5555", (list.adapter.getItem(device) as OptionItemDevice).deviceAddr)
        activity.onItemClick(list, null, device, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TCPSettingsActivity::class.java.name, started.component!!.className)
        assertEquals("127.0.0.2", started.getStringExtra("IPAddress"))
        activity.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("IPAddress", "127.0.0.1").putExtra("IPPort", "7778"))
        activity.onBackPressed()
        // The back press puts the edited settings into the activity's result intent, and the
        // untouched Port key is expected to survive.
        val saved = JSONObject(shadowOf(activity).resultIntent.getStringExtra(SettingsActivity.DEVICE_SETTINGS)!!)
        assertEquals("127.0.0.1", saved.getString("IPAddress"))
        assertEquals("7778", saved.getString("IPPort"))
        assertEquals("2", saved.getString("Port"))
    }
}
