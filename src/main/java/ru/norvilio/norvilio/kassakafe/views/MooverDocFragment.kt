/*
 * Shows and edits the quantities of a moving document for the moover whose id is in
 * mainActivity.numerator.numMooverSelect, then prints it. onCreate loads the cafe, the cashier's
 * last name, the moover, its items and their total from storage, and onCreateView builds one row
 * per item. Tapping a quantity marks that row as the edit target and sends string commands to the
 * host through OnFragmentInteractionListener. The host is expected to return the typed text
 * through inputKeyboardResult, which saves the quantity and recomputes the total. reloadView
 * rebuilds the rows later, and createCheck queues a printout on the activity.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.MoovItem
import ru.norvilio.norvilio.kassakafe.models.Moover
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer

class MooverDocFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed drops commands while it is null.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mainActivity: MainActivity
    lateinit var personal: Personal
    lateinit var cafe: Cafe
    lateinit var moover: Moover
    lateinit var moovItems: ArrayList<MoovItem>
    /**
     * moovItemEdit, editText and editLinear are set together by a tap on a quantity field, so
     * calling inputKeyboardResult before any tap throws UninitializedPropertyAccessException.
     */
    lateinit var moovItemEdit: MoovItem
    lateinit var kassirName: String
    lateinit var ltInflater: LayoutInflater
    lateinit var linDocMoover: LinearLayout
    lateinit var btBackDoc: Button
    lateinit var btSendDoc: Button
    lateinit var view1: View
    lateinit var context1: Context
    /**
     * Total from MoovItem.sumMoovItem for the current moover, kept at 0 when none is selected; the
     * send button does nothing unless it is positive.
     */
    private var summaDoc: Int = 0
    /**
     * When false, moover and moovItems are not loaded by onCreate or reloadView, so code that
     * reads them must check this flag first.
     */
    private var mooverSelected = false

    lateinit var editText: TextView
    lateinit var editLinear: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = getActivity() as MainActivity
        context1 = mainActivity.applicationContext
        personal = Personal()
        // An id of 0 or below counts as no selection.
        mooverSelected = mainActivity.numerator.numMooverSelect > 0
        cafe = Cafe().getFromBase(context1)
        kassirName =
            personal.getFromBase(mainActivity.numerator.kassirId, context1).lastName
        if (mooverSelected) {
            moover = Moover().getFromBase(mainActivity.numerator.numMooverSelect, context1)
            moovItems = MoovItem.getFromBaseList(context1, mainActivity.numerator.numMooverSelect)
            // The items are loaded by the selected id, while the total is computed from moover.mid
            // of the loaded record.
            summaDoc = MoovItem.sumMoovItem(context1, moover.mid)
        } else {
            summaDoc = 0
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view1 = inflater.inflate(R.layout.fragment_moover_doc, container, false)
        btBackDoc = view1.findViewById(R.id.btBackDoc)
        btSendDoc = view1.findViewById(R.id.btSendDoc)

        btBackDoc.setOnClickListener {
            onButtonPressed("back")
        }
        btSendDoc.setOnClickListener {
            // With a total of 0, for example when every quantity has been cleared, the tap is
            // ignored and the host gets no command.
            if (summaDoc > 0) {
                onButtonPressed("send mooverdoc")
            }
        }

        val tvDocMoover: TextView = view1.findViewById(R.id.tvDocMoover)
        linDocMoover = view1.findViewById(R.id.linDocMoover)
        // With no selection, the header and list keep whatever the inflated layout holds.
        if (mooverSelected) {
            tvDocMoover.text = moover.name
            if (moovItems.size > 0) {
                for (moovItem: MoovItem in moovItems) {
                    val item = inflater.inflate(R.layout.moover_doc_item, linDocMoover, false)
                    val itemLinear: LinearLayout = item.findViewById(R.id.linDocItem)
                    val itemName: TextView = item.findViewById(R.id.tvMooverProductName)
                    val itemCol: TextView = item.findViewById(R.id.etDocProductCol)
                    itemName.text = moovItem.name
                    // Rows with a quantity of 0 keep the layout's default text and background, so
                    // only positive quantities are shown highlighted.
                    if (moovItem.col > 0) {
                        itemCol.text = moovItem.col.toString()
                        itemCol.setBackgroundColor(resources.getColor(R.color.lightGreen))
                        itemLinear.setBackgroundColor(resources.getColor(R.color.lightGreen))
                    }
                    // Each listener captures its own row views and item, so later keyboard input
                    // goes to the row tapped last. The two commands are sent in this order after
                    // the captions are stored on the activity, so the host can read them while
                    // handling either command.
                    itemCol.setOnClickListener {
                        editText = itemCol
                        editLinear = itemLinear
                        moovItemEdit = moovItem
                        mainActivity.editedText1 = "Количество"
                        mainActivity.editedText2 = moovItem.name
                        onButtonPressed("set keyboard edited")
                        onButtonPressed("set keyboard key")
                    }
                    linDocMoover.addView(item)
                }
            }
        }
        return view1
    }
    /**
     * INVISIBLE rather than GONE, so the button keeps its place in the layout.
     */
    fun showButtonBackDok(show: Boolean) {
        if (show) {
            btBackDoc.visibility = View.VISIBLE
        } else {
            btBackDoc.visibility = View.INVISIBLE
        }

    }
    /**
     * Applies text typed for the row tapped last. For example, "12" sets col to 12, saves it,
     * shows it with a green background and recomputes summaDoc. Empty input sets col to 0, saves
     * it and switches the row to the payBack and menuBack colours.
     */
    fun inputKeyboardResult(inputText: String) {
        // An item with an empty name is ignored, and nothing is saved.
        if (moovItemEdit.name.isNotEmpty()) {
            if (inputText.isNotEmpty()) {
                // Input that is not all digits leaves the item and its row unchanged. This covers
                // a minus sign, a decimal point or spaces, and a digit string longer than Int can
                // hold.
                if (TextUtils.isDigitsOnly(inputText) && inputText.toIntOrNull() != null) {
                    moovItemEdit.col = inputText.toInt()
                    moovItemEdit.saveToBase(context1)
                    editText.text = inputText
                    editText.setBackgroundColor(resources.getColor(R.color.lightGreen))
                    editLinear.setBackgroundColor(resources.getColor(R.color.lightGreen))
                    summaDoc = MoovItem.sumMoovItem(context1, moover.mid)
                }
            } else {
                // Empty input clears the quantity instead of leaving the old value.
                moovItemEdit.col = 0
                moovItemEdit.saveToBase(context1)
                editText.text = inputText
                editText.setBackgroundColor(resources.getColor(R.color.payBack))
                editLinear.setBackgroundColor(resources.getColor(R.color.menuBack))
                summaDoc = MoovItem.sumMoovItem(context1, moover.mid)
            }
        }
    }
    /**
     * Rereads the selection from the activity and rebuilds every row from storage. It uses view1,
     * so it must run after onCreateView. If nothing is selected now, the old header, rows and
     * total stay as they were.
     */
    @SuppressLint("ResourceType")
    fun reloadView() {
        ltInflater = layoutInflater
        mooverSelected = mainActivity.numerator.numMooverSelect > 0
        if (mooverSelected) {
            moover = Moover().getFromBase(mainActivity.numerator.numMooverSelect, context1)
            moovItems = MoovItem.getFromBaseList(context1, mainActivity.numerator.numMooverSelect)
            summaDoc = MoovItem.sumMoovItem(context1, moover.mid)
            val tvDocMoover: TextView = view1.findViewById(R.id.tvDocMoover)
            linDocMoover = view1.findViewById(R.id.linDocMoover)
            // Without this, each reload would append a second copy of every row.
            linDocMoover.removeAllViews()
            if (mooverSelected) {
                tvDocMoover.text = moover.name
                if (moovItems.size > 0) {
                    for (moovItem: MoovItem in moovItems) {
                        // Uses the fragment's layoutInflater, as reloadView has no inflater passed
                        // in the way onCreateView does.
                        val item = ltInflater.inflate(R.layout.moover_doc_item, linDocMoover, false)
                        val itemLinear: LinearLayout = item.findViewById(R.id.linDocItem)
                        val itemName: TextView = item.findViewById(R.id.tvMooverProductName)
                        val itemCol: TextView = item.findViewById(R.id.etDocProductCol)
                        itemName.text = moovItem.name
                        if (moovItem.col > 0) {
                            itemCol.text = moovItem.col.toString()
                            itemCol.setBackgroundColor(resources.getColor(R.color.lightGreen))
                            itemLinear.setBackgroundColor(resources.getColor(R.color.lightGreen))
                        }
                        itemCol.setOnClickListener {
                            editText = itemCol
                            editLinear = itemLinear
                            moovItemEdit = moovItem
                            mainActivity.editedText1 = "Количество"
                            mainActivity.editedText2 = moovItem.name
                            onButtonPressed("set keyboard edited")
                            onButtonPressed("set keyboard key")
                        }
                        linDocMoover.addView(item)
                    }
                }
            }
        }

    }

    /**
     * Does nothing when the activity reports no printer. It reloads the moover and items from
     * storage, so the printout shows the saved quantities rather than what the rows show. It then
     * builds the header, one line per item, a closing rule and a cut command before handing the
     * printer to the activity.
     */
    fun createCheck() {
        if (mainActivity.printerPresent) {
            val printer: Printer = Printer().getFromBase(cafe.printer, context1)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)
            moover = Moover().getFromBase(mainActivity.numerator.numMooverSelect, context1)
            moovItems = MoovItem.getFromBaseList(context1, mainActivity.numerator.numMooverSelect)
            val size: Int = moovItems.size

            // The 48 dashes match the 48-character line width used for the item lines below.
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addText("Отгрузка\n", 17, "center")
            printer.addText(moover.name+" "+ moover.phone +"\n", 0, "center")
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addText("Кассир " + mainActivity.numerator.kassirLastName + "\n", 0, "left")
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addText(" Наименование                       Количество  \n", 0, "center")
            printer.addText("------------------------------------------------\n", 0, "center")
            for (i in 0 until size) {
                val moovItem = moovItems[i]
                // Items with a quantity of 0 are left off the printout.
                if (moovItem.col > 0) {
                    // name and quantity padded apart to the 48-character line width
                    val string: String =
                        moovItem.name + Printer.probelCheck(
                            moovItem.name + moovItem.col,
                            48
                        ) + moovItem.col
                    printer.addText("$string\n", 0, "right")
                }
            }
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addPrintCut()
            mainActivity.addPrinter(printer)
        }
    }
    /**
     * Forwards a command string to the host; while the fragment is detached the command is dropped
     * without error.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; otherwise attaching throws a
        // RuntimeException naming that context.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw java.lang.RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(text: String)
    }
}
