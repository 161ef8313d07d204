/*
 * Shows the warehouse stock of the currently selected shift, builds the list of rows on screen and
 * can print it as a report. onCreate loads the shift, the products of the selected menu category
 * and the full menu from the database, with the host MainActivity supplying the shift number and
 * the category. onCreateView and reloadView each build a header and one row per product, reading
 * its open, in, out and close quantities from SmenaProduct. printList queues a text report for the
 * activity's printer, and the Back button reports to the host through the listener set in
 * onAttach.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.CafeMenu
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Sklad
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.SmenaProduct

class SkladFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onButtonPressed does nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Copied from the activity's numerator in onCreate and read again in reloadView, so both the
     * rows and the report use the shift selected at that moment.
     */
    private var smenaNum: Int = 0
    lateinit var ltInflater: LayoutInflater
    lateinit var ctx: Context
    lateinit var mainActivity: MainActivity
    lateinit var smena: Smena
    lateinit var linLayout: LinearLayout
    lateinit var cafeMenus: ArrayList<CafeMenu>
    lateinit var products: ArrayList<Item>
    lateinit var sklads: ArrayList<Sklad>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = activity as MainActivity
        ctx = mainActivity.applicationContext
        smenaNum = mainActivity.numerator.numSmenaSelect
        smena = Smena().getFromBase(smenaNum, ctx)
        sklads = Sklad.getFromBaseList(ctx)
        // products holds only the selected category and drives the rows on screen, while cafeMenus
        // holds the whole menu grouped by category and drives the printed report.
        products = CafeMenu.getProductListByCategory(mainActivity.menuSelected, ctx)
        cafeMenus = CafeMenu.getFullList(ctx, smenaNum)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tovar, container, false)
        val tvNumSmena: TextView = view.findViewById(R.id.tvNumSmena)
        val tvDateOpen: TextView = view.findViewById(R.id.tvDateOpen)
        val tvDateClose: TextView = view.findViewById(R.id.tvDateClose)
        val tvHeader : TextView = view.findViewById(R.id.tvTovarText)
        tvNumSmena.text = "№: ${smena.numSmena}"
        tvDateOpen.text = smena.openDate
        tvDateClose.text = smena.closeDate
        tvHeader.text = "товары на складе"
        // находим список
        linLayout = view.findViewById<LinearLayout>(R.id.linTovar)
        inflater.inflate(R.layout.tovar_item, linLayout, false)
        for (entry in products) {
            // добавляем view
            val item: View = inflater.inflate(R.layout.tovar_item, linLayout, false)
            val tvTovarName : TextView = item.findViewById<TextView>(R.id.tvTovarName)
            val tvTovarOpen : TextView = item.findViewById<TextView>(R.id.tvTovarOpen)
            val tvTovarIn : TextView = item.findViewById<TextView>(R.id.tvTovarIn)
            val tvTovarOut : TextView = item.findViewById<TextView>(R.id.tvTovarOut)
            val tvTovarClose : TextView = item.findViewById<TextView>(R.id.tvTovarClose)
            tvTovarName.text = entry.name
            // Each row makes its own database lookup for this shift and product, so building the
            // list costs one query per product.
            val smes = SmenaProduct().getFromBase(smenaNum, entry.id, ctx)
            tvTovarOpen.text = smes.openCol.toString()
            // Negative stock is shown in the status9 colour, both for the opening quantity and,
            // below, for the closing quantity.
            if (smes.openCol < 0 ) tvTovarOpen.setTextColor(resources.getColor(R.color.status9))
            tvTovarIn.text = smes.inCol.toString()
            tvTovarOut.text = smes.outCol.toString()
            tvTovarClose.text = smes.closeCol.toString()
            if (smes.closeCol < 0 ) tvTovarClose.setTextColor(resources.getColor(R.color.status9))
            linLayout.addView(item)
        }
        //кнопка назад
        val btBackTovar : Button = view.findViewById(R.id.btBackTovar)
        btBackTovar.text = "Назад"
        btBackTovar.setOnClickListener {
            // The host receives the string "open otchet" and decides where to navigate.
            onButtonPressed("open otchet")
        }
        val btPrintTovar : Button = view.findViewById(R.id.btPrintTovar)
        btPrintTovar.text = "Печать"
        btPrintTovar.setOnClickListener {
            printList()
        }
        return view
    }
    /**
     * Does nothing unless the activity reports a printer. Otherwise it loads the cafe's printer
     * settings, fills a fresh command list and hands the printer to the activity to be printed.
     */
    private fun printList(){
        if (mainActivity.printerPresent) {
            val printer = Printer()
            printer.getFromBase(mainActivity.cafe.printer, ctx)
            printer.clearCommandList()
            var comandPos: Int = 0
            printer.setFont(comandPos)
            val headerMeny: String
            val headerLine: String
            val nameLength: Int
            // Narrow printers (width 42 or less) get 32-character lines and wider ones get 48, and
            // nameLength sets how far each name is padded.
            if (printer.width <= 42) {
                nameLength = 32
                headerLine = "--------------------------------\n"
                headerMeny = " ${"Наименование"}        ${"Количество"} \n"
            } else {
                nameLength = 48
                headerLine = "------------------------------------------------\n"
                headerMeny = " ${"Наименование"}                        ${"Количество"} \n"
            }
            printer.addText("ОТЧЕТ ЗА СМЕНУ #${smenaNum}\n", comandPos, "center")
            printer.addText("ТОВАРЫ НА СКЛАДЕ\n", comandPos, "center")
            printer.addText(headerLine, comandPos, "center")
            printer.addText(headerMeny, comandPos, "center")
            printer.addText(headerLine, comandPos, "center")
            for (menu in cafeMenus) {
                printer.addText(menu.category+"\n", comandPos, "center")
                for (adit in menu.products ) {
                    val pm = SmenaProduct().getFromBase(smenaNum, adit.id, ctx)
                    // Pads so that the name and count together span nameLength. For example, name
                    // "Чай" with closeCol 5 gives "Чай5" (length 4), and with nameLength 32
                    // probelCheck returns 28 spaces, so the line is 3 + 28 + 1 = 32 characters.
                    var printStr = adit.name + probelCheck(adit.name + pm.closeCol, nameLength) + pm.closeCol
                    printer.addText("$printStr\n", comandPos, "left")
                }
            }
            printer.addText(headerLine, comandPos, "center")
            printer.addPrintCut()
            mainActivity.addPrinter(printer)
        }
    }
    /**
     * Rebuilds the header and rows in the existing view after the shift or category changes. It
     * must be called only while the view exists, because getView()!! throws otherwise.
     */
    fun reloadView() {
        smenaNum = mainActivity.numerator.numSmenaSelect
        smena.getFromBase(smenaNum, ctx)
        products = CafeMenu.getProductListByCategory(mainActivity.menuSelected, ctx)
        cafeMenus = CafeMenu.getFullList(ctx, smenaNum)
        ltInflater = layoutInflater
        var view = getView()!!
        val tvNumSmena: TextView = view.findViewById(R.id.tvNumSmena)
        val tvDateOpen: TextView = view.findViewById(R.id.tvDateOpen)
        val tvDateClose: TextView = view.findViewById(R.id.tvDateClose)
        tvNumSmena.text = "№: ${smena.numSmena}"
        tvDateOpen.text = smena.openDate
        tvDateClose.text = smena.closeDate
        // находим список
        linLayout = view.findViewById<LinearLayout>(R.id.linTovar)
        // Clears the old rows first, otherwise each reload would add a second copy of the list
        // below the first.
        linLayout.removeAllViews() // убираем все View
        linLayout = view.findViewById<LinearLayout>(R.id.linTovar)
        ltInflater.inflate(R.layout.tovar_item, linLayout, false)
        for (entry in products) {
            // добавляем view
            val item: View =
                ltInflater.inflate(R.layout.tovar_item, linLayout, false)
            val tvTovarName: TextView = item.findViewById<TextView>(R.id.tvTovarName)
            val tvTovarOpen: TextView = item.findViewById<TextView>(R.id.tvTovarOpen)
            val tvTovarIn: TextView = item.findViewById<TextView>(R.id.tvTovarIn)
            val tvTovarOut: TextView = item.findViewById<TextView>(R.id.tvTovarOut)
            val tvTovarClose: TextView = item.findViewById<TextView>(R.id.tvTovarClose)
            tvTovarName.text = entry.name
            val smes = SmenaProduct().getFromBase(smenaNum, entry.id, ctx)
            tvTovarOpen.text = smes.openCol.toString()
            if (smes.openCol < 0 ) tvTovarOpen.setTextColor(resources.getColor(R.color.status9))
            tvTovarIn.text = smes.inCol.toString()
            tvTovarOut.text = smes.outCol.toString()
            tvTovarClose.text = smes.closeCol.toString()
            if (smes.closeCol < 0 ) tvTovarClose.setTextColor(resources.getColor(R.color.status9))
            linLayout.addView(item)
        }
    }
    /**
     * Forwards a navigation string to the host activity.
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }
    /**
     * Returns spaces that fill strin out to len characters. It always returns at least one space:
     * when strin is already len characters or longer, it returns exactly one, so an overlong name
     * and its count still stay apart.
     */
    private fun probelCheck(strin: String, len: Int): String {
        var result  = " "
            if(strin.length < len) {
                var ll = 1
                // Starting from one space, this adds len-strin.length-1 more, for a total of
                // len-strin.length spaces.
                while (ll < len-strin.length) {
                    result = "$result "
                    ll++
                }
        }
        return result
    }
    /**
     * Fails fast with RuntimeException if the host does not implement
     * OnFragmentInteractionListener, so a wrong host shows up as soon as the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Lets the host activity receive navigation requests from this fragment, such as the Back
     * button's "open otchet".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
