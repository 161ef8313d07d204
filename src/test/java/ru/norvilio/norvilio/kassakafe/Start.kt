package ru.norvilio.norvilio.kassakafe

import android.app.Dialog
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
import kotlin.system.exitProcess
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.norvilio.norvilio.kassakafe.views.MainActivity

/**
 * The start: does the host's part for MainActivity under Robolectric with the stand-ins on loopback,
 * prints the screen, then acts on it from standard input, one line a step:
 * tap <id-name or shown text>, type <id-name> <text>, menu <item-id-name>, item <list-id-name> <position>,
 * back, scan <code>, wait <seconds>, quit.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private lateinit var activity: MainActivity
    private var toasts = 0

    @Test
    fun run() {
        activity = AppRun.start()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val words = line.split(Regex("\\s+"), limit = 3)
            if (words[0] == "quit") break
            println("> $line")
            try {
                act(words)
            } catch (e: Exception) {
                println("! $e")
            }
            AppRun.settle(if (words[0] == "wait") words[1].toDouble() else 0.5)
            printScreen()
        }
        AppRun.stop()
    }

    private fun act(words: List<String>) {
        when (words[0]) {
            "tap" -> find(words[1]).performClick()
            "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "menu" -> menu(words[1])
            "item" -> item(find(words[1]), words[2].toInt())
            "back" -> activity.onBackPressed()
            "scan" -> {
                val scanner = roots().firstNotNullOfOrNull { all(it).filterIsInstance<CodeScannerView>().firstOrNull() }
                if (scanner?.codeScanner?.decode(words[1]) != true) println("! the scanner is not running")
            }
            "wait" -> {}
            else -> println("! unknown: ${words[0]}")
        }
    }

    private fun menu(name: String) {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        val nav = activity.findViewById<NavigationView>(R.id.nav_view)
        if (nav.menu.findItem(id) != null) nav.menu.performIdentifierAction(id, 0)
        else shadowOf(activity).clickMenuItem(id)
    }

    private fun item(view: View, position: Int) {
        when (view) {
            is AbsSpinner -> view.setSelection(position, false)   // as a hand does: the listener gets the row view
            is AdapterView<*> -> view.performItemClick(view.getChildAt(position - view.firstVisiblePosition), position, view.adapter.getItemId(position))
            is RecyclerView -> view.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            else -> println("! not a list: ${name(view)}")
        }
    }

    /** The shown view with this id name (the app's or Android's), else the shown view with this text; dialogs first. */
    private fun find(name: String): View {
        val ids = listOf(activity.packageName, "android").map { activity.resources.getIdentifier(name, "id", it) }
        val shown = roots().reversed().flatMap { all(it) }.filter { it.isShown }
        return shown.firstOrNull { it.id != View.NO_ID && it.id in ids }
            ?: shown.firstOrNull { it is TextView && it.text.toString() == name }
            ?: throw IllegalArgumentException("no view $name on the screen")
    }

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
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            val toast = ShadowToast.getLatestToast()
            println("-- toast: " + (ShadowToast.getTextOfLatestToast() ?: toast.view?.let { all(it).filterIsInstance<TextView>().joinToString(" ") { it.text } }))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            JUnitCore().run(Start::class.java).failures.forEach { println(it.trace) }
            exitProcess(0) // the app's and the stand-ins' threads would keep the host running
        }
    }
}
