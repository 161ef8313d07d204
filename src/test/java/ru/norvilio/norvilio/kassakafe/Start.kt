package ru.norvilio.norvilio.kassakafe

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSpinner
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.budiyev.android.codescanner.CodeScannerView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import java.io.File
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.norvilio.norvilio.kassakafe.servers.BluetoothDevices
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.views.MainActivity

/**
 * The start: does the host's part for MainActivity (or the activity named by System property start.activity) under
 * Robolectric with the stand-ins on loopback, prints the screen, then acts on it from standard input, one line a step:
 * tap <id-name or shown text>[ #n], hold <the same>, type <id-name or -[ #n]> <text>, menu <item-id-name>,
 * item <list-id-name> <position>, back, restart, scan <code>, feed <bluetooth-address> <text>, wait <seconds>, quit.
 * As the system would, it answers permission prompts as a user who allows them, opens the app's own activities that
 * the app starts (steps act on the top one; back hands its result to the one that started it) and prints other intents.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /** The open activities, the top one last, and the request code that each but the first was started for. */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private val requestCodes = mutableListOf<Int>()
    private val activity get() = screens.last().get()
    private val first = Class.forName(System.getProperty("start.activity", MainActivity::class.java.name)).asSubclass(Activity::class.java)
    private var toasts = 0

    @Test
    fun run() {
        AppRun.prepare()
        open()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (screens.isNotEmpty()) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val words = line.split(Regex("\\s+"), limit = 2)
            if (words[0] == "quit") break
            println("> $line")
            try {
                act(words[0], words.getOrElse(1) { "" })
            } catch (e: Exception) {
                println("! $e")
            }
            AppRun.settle(if (words[0] == "wait") words[1].toDouble() else 0.5)
            host()
            if (screens.isNotEmpty()) printScreen()
        }
        AppRun.stop()
    }

    private fun open() {
        // the till as a device: Bluetooth present and on, connecting allowed (the manifest's BLUETOOTH covers it for an app
        // that targets 29), the app's SerialService bound when the app asks, a Download folder
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SerialService::class.java),
            Robolectric.setupService(SerialService::class.java).onBind(Intent(app, SerialService::class.java)))
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs()
        screens += AppRun.launch(first)
        AppRun.settle(0.5)
        host()
    }

    private fun act(step: String, rest: String) {
        when (step) {
            "tap" -> press(find(rest), false)
            "hold" -> press(find(rest), true)
            "type" -> Regex("(\\S+(?: #\\d+)?)\\s*(.*)").matchEntire(rest)!!.groupValues.let { type(find(it[1]) as EditText, it[2]) }
            "menu" -> menu(rest)
            "item" -> item(find(rest.substringBeforeLast(' ')), rest.substringAfterLast(' ').toInt())
            "back" -> activity.onBackPressed()
            "restart" -> {   // the app closed and opened again on the same data
                screens.reversed().forEach { it.pause().stop().destroy() }
                screens.clear()
                requestCodes.clear()
                open()
            }
            "scan" -> {
                val scanner = roots().firstNotNullOfOrNull { all(it).filterIsInstance<CodeScannerView>().firstOrNull() }
                if (scanner?.codeScanner?.decode(rest) != true) println("! the scanner is not running")
            }
            "feed" -> {   // what a Bluetooth device sends; \r, \n and \xNN stand for those bytes
                val bytes = Regex("\\\\(r|n|x..)").replace(rest.substringAfter(' ')) {
                    when (it.groupValues[1]) { "r" -> "\r"; "n" -> "\n"; else -> it.groupValues[1].substring(1).toInt(16).toChar().toString() }
                }
                BluetoothDevices.feed(rest.substringBefore(' '), bytes.toByteArray(Charsets.ISO_8859_1))
            }
            "wait" -> {}
            else -> println("! unknown: $step")
        }
    }

    /** Typed into the field, which then loses the focus, as when the finger goes on to another view. */
    private fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        field.clearFocus()
    }

    /** A finger on this view: the nearest view up from it that takes the touch gets it, or the list row it lies in. */
    private fun press(view: View, long: Boolean) {
        var at: View? = view
        while (at != null) {
            val parent = at.parent
            if (if (long) at.isLongClickable else at.isClickable) {
                if (long) at.performLongClick() else at.performClick()
                return
            }
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(at)
                if (long) parent.onItemLongClickListener?.onItemLongClick(parent, at, position, parent.getItemIdAtPosition(position))
                else parent.performItemClick(at, position, parent.getItemIdAtPosition(position))
                return
            }
            at = parent as? View
        }
        if (long) view.performLongClick() else view.performClick()
    }

    /** The permission prompt answered by a user who allows what the manifest asks for, the answer handed back as the system does. */
    private fun answer(prompt: Intent, requestCode: Int) {
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val asked = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        val granted = names.filter { it in asked }
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        val results = names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /** The system's part after a step: started activities opened (permission prompts answered), finished ones closed. */
    private fun host() {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            val component = started.intent.component
            if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                answer(started.intent, started.requestCode)
            } else if (component?.packageName == activity.packageName) {
                screens.last().pause()
                screens += AppRun.launch(Class.forName(component.className).asSubclass(Activity::class.java), started.intent)
                requestCodes += started.requestCode
            } else {
                println("-- started: ${started.intent.action} ${started.intent.data ?: ""}")
            }
        }
        while (screens.isNotEmpty() && activity.isFinishing) {
            val done = screens.removeAt(screens.size - 1)
            val result = shadowOf(done.get()).resultIntent
            val code = shadowOf(done.get()).resultCode
            done.pause().stop().destroy()
            if (screens.isEmpty()) {
                println("-- finished: ${if (code == Activity.RESULT_OK) "RESULT_OK" else code} " +
                    (result?.extras?.keySet()?.joinToString(" ") { "$it=${result.extras!!.get(it)}" } ?: ""))
            } else {
                val requestCode = requestCodes.removeAt(requestCodes.size - 1)
                if (requestCode >= 0) shadowOf(activity).callOnActivityResult(requestCode, code, result)
                screens.last().resume()
            }
        }
        AppRun.settle(0.1)
    }

    private fun menu(name: String) {
        val id = ids(name).first { it != 0 }
        val nav: NavigationView? = activity.findViewById(R.id.nav_view)
        if (nav?.menu?.findItem(id) != null) nav.menu.performIdentifierAction(id, 0)
        else shadowOf(activity).clickMenuItem(id)
    }

    private fun item(view: View, position: Int) {
        when (view) {
            is AbsSpinner -> view.setSelection(position, false)   // as a hand does: the listener gets the row view
            is AdapterView<*> -> {   // scrolled to the row first, as a finger would
                view.setSelection(position)
                AppRun.settle(0.1)
                view.performItemClick(view.getChildAt(position - view.firstVisiblePosition), position, view.adapter.getItemId(position))
            }
            is RecyclerView -> view.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            else -> println("! not a list: ${name(view)}")
        }
    }

    /** The shown view with this id name (the app's or Android's), else with this text, "-" an EditText with no id;
     *  dialogs first; " #n" picks the n-th. */
    private fun find(name: String): View {
        val nth = Regex("(.*) #(\\d+)").matchEntire(name)
        val key = nth?.groupValues?.get(1) ?: name
        val ids = ids(key)
        val shown = roots().reversed().flatMap { all(it) }.filter { it.isShown }
        return (shown.filter { it.id != View.NO_ID && it.id in ids } + shown.filter { it is TextView && it.text.toString() == key } +
                shown.filter { key == "-" && it is EditText && it.id == View.NO_ID })
            .getOrNull((nth?.groupValues?.get(2)?.toInt() ?: 1) - 1) ?: throw IllegalArgumentException("no view $name on the screen")
    }

    /** The ids of this name, the app's and Android's (0 where there is none). */
    private fun ids(name: String): List<Int> = listOf(activity.packageName, "android").map { activity.resources.getIdentifier(name, "id", it) }

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun name(view: View): String =
        if (view.id <= 0) "-" else try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "#${view.id}" }

    private fun printScreen() {
        println("== screen")
        roots().forEachIndexed { i, root ->
            if (i > 0) println("-- dialog")
            all(root).filter { it.isShown && (it.id != View.NO_ID && it !is ViewGroup || it is TextView) }.forEach { view ->
                val text = when (view) {
                    is CompoundButton -> "${view.text} [${if (view.isChecked) "on" else "off"}]"
                    is EditText -> "[${view.text}] ${view.hint ?: ""}"
                    is TextView -> view.text.ifEmpty { view.contentDescription ?: "" }.toString()
                    else -> view.javaClass.simpleName
                }
                println("${name(view)}: $text")
            }
            all(root).filter { it.isShown && it is AdapterView<*> && it.adapter != null }.forEach {
                val list = it as AdapterView<*>
                println("${name(list)}: list of ${list.adapter.count}" + if (list is AbsSpinner) ", selected ${list.selectedItem}" else "")
            }
        }
        shadowOf(activity.application).shownToasts.drop(toasts).forEach { toast ->
            println("-- toast: " + (ReflectionHelpers.getField<String?>(Shadow.extract(toast), "text") ?: toast.view?.let { all(it).filterIsInstance<TextView>().joinToString(" ") { it.text } }))
        }
        toasts = ShadowToast.shownToastCount()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("start.activity", it) }
            JUnitCore().run(Start::class.java).failures.forEach { println(it.trace) }
            exitProcess(0) // the app's and the stand-ins' threads would keep the host running
        }
    }
}
