/*
 * Inflates every layout file in the module's res/layout folder under the app theme, and fails with
 * the layout's name on the first one that throws.
 */
package ru.norvilio.norvilio.kassakafe

import android.view.LayoutInflater
import java.io.File
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflates() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        // The folder is found relative to the working directory, and each file name needs a
        // matching R.layout field, or getField throws.
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
            .map { it to R.layout::class.java.getField(it).getInt(null) }
        // Keeps a missing or nearly empty folder from passing with nothing inflated.
        assertTrue(layouts.size >= 70)
        for ((name, id) in layouts) {
            try {
                inflater.inflate(id, FrameLayout(context), false)
            } catch (e: Exception) {
                throw AssertionError("layout $name", e)
            }
        }
    }
}
