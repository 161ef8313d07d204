/*
 * Shows and prints stock movement for one shift, grouped by warehouse. The host activity supplies
 * the selected shift number, menu category, printer settings and the print queue. onCreate loads
 * the shift, the warehouse list and the category's product filter. onCreateView and reloadView use
 * those to build a heading row per warehouse, each followed by rows for that warehouse's products.
 * printList builds a separate receipt from all of the shift's products and hands it to the
 * activity's printer queue.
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

class TovarFragment : Fragment() {

    /**
     * Shift number taken from the activity's numerator. It is re-read in reloadView so the screen
     * can follow a new selection.
     */
    private var smenaNum = 0
    /**
     * Product filter string built from the selected menu category. It is passed unchanged to
     * SmenaProduct.getFromBaseByProducts.
     */
    private var products = ""
    lateinit var ctx: Context
    lateinit var mAct: MainActivity
    lateinit var smena: Smena
    lateinit var sklads: ArrayList<Sklad>
    /**
     * Holds the rows last loaded by onCreateView, reloadView or printList, whichever ran most
     * recently.
     */
    lateinit var smenaProducts: ArrayList<SmenaProduct>
    lateinit var ltInflater: LayoutInflater
    lateinit var linLayout: LinearLayout

    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Runs before any view exists and fills the lateinit fields used later. mAct must be assigned
     * first because every later lookup reads from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        smenaNum = mAct.numerator.numSmenaSelect
        smena = Smena().getFromBase(smenaNum,ctx)
        sklads = Sklad.getFromBaseList(ctx)
        products = CafeMenu.getProductStringListByCategory(mAct.menuSelected,ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tovar, container, false)
        val tvNumSmena = view.findViewById<TextView>(R.id.tvNumSmena)
        val tvDateOpen = view.findViewById<TextView>(R.id.tvDateOpen)
        val tvDateClose = view.findViewById<TextView>(R.id.tvDateClose)

        tvNumSmena.text = "№: ${smena.numSmena}"
        tvDateOpen.text = smena.openDate
        tvDateClose.text = smena.closeDate

        // Only products matching the category filter from onCreate are loaded here. The printout
        // uses an unfiltered list instead.
        smenaProducts = SmenaProduct.getFromBaseByProducts(smenaNum,products,ctx)

        // Rows are grouped by warehouse. Each shift product is matched against every warehouse in
        // turn, so each product's Item is fetched once per warehouse.
        for(sklad in sklads){

            // Resolves the same container on every pass through the loop. Warehouse headings and
            // product rows are appended to it in order.
            linLayout = view.findViewById(R.id.linTovar)
            // The warehouse heading reuses the product row layout, with only the name field
            // filled, in capitals and in the status9 colour.
            val headStrSklad: View = inflater.inflate(R.layout.tovar_item, linLayout, false)
            val tvTovarName = headStrSklad.findViewById<TextView>(R.id.tvTovarName)
            tvTovarName.setAllCaps(true)
            tvTovarName.setTextColor(resources.getColor(R.color.status9))
            tvTovarName.text = sklad.name
            linLayout.addView(headStrSklad)

            for(prod in smenaProducts) {
                val product = Item().getFromBase(prod.idProduct,ctx)

                // Item.sklad is a string, so the warehouse id is converted to text before the two
                // are compared.
                if(product.sklad == sklad.id.toString()) {

                    val tovarStrLayout: View = inflater.inflate(R.layout.tovar_item, linLayout, false)
                    val tvTovarName = tovarStrLayout.findViewById<TextView>(R.id.tvTovarName)
                    val tvTovarOpen = tovarStrLayout.findViewById<TextView>(R.id.tvTovarOpen)
                    val tvTovarIn = tovarStrLayout.findViewById<TextView>(R.id.tvTovarIn)
                    val tvTovarOut = tovarStrLayout.findViewById<TextView>(R.id.tvTovarOut)
                    val tvTovarClose = tovarStrLayout.findViewById<TextView>(R.id.tvTovarClose)

                    tvTovarName.text = product.name
                    tvTovarOpen.text = prod.openCol.toString()
                    // Negative opening or closing quantities are shown in the status9 colour to
                    // flag them.
                    if (prod.openCol < 0) {
                        tvTovarOpen.setTextColor(resources.getColor(R.color.status9))
                    }
                    tvTovarIn.text = prod.inCol.toString()
                    tvTovarOut.text = prod.outCol.toString()
                    tvTovarClose.text = prod.closeCol.toString()
                    if (prod.closeCol < 0) {
                        tvTovarClose.setTextColor(resources.getColor(R.color.status9))
                    }

                    linLayout.addView(tovarStrLayout)
                }

            }
        }

        val btBackTovar = view.findViewById<Button>(R.id.btBackTovar)
        btBackTovar.text = "Назад"
        // The back button only sends "open otchet" to the host listener, which chooses what to
        // show next.
        btBackTovar.setOnClickListener {
            onButtonPressed("open otchet")
        }

        val btPrintTovar: Button = view.findViewById(R.id.btPrintTovar)
        btPrintTovar.text = "Печать"

        btPrintTovar.setOnClickListener {
            printList()
        }

        return view
    }

    /**
     * Does nothing when the activity reports no printer. Otherwise it loads the cafe's printer and
     * clears any earlier commands. It then queues a header, one line per product and a cut, and
     * passes the printer to mAct.addPrinter.
     */
    private fun printList(){
        if(mAct.printerPresent) {
            val printer = Printer()
            printer.getFromBase(mAct.cafe.printer, ctx)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)

            val strLen: Int
            val lineStr: String
            val nameCountStr: String
            // Printers with a width of 42 or less get a 32-character layout; wider ones get 48.
            // The divider and header strings match that width.
            if (printer.width <= 42) {
                strLen = 32
                lineStr = "--------------------------------\n"
                nameCountStr = " Наименование        Количество \n"
            } else {
                strLen = 48
                lineStr = "------------------------------------------------\n"
                nameCountStr = " Наименование                        Количество \n"
            }

            printer.addText("""
                    ОТЧЕТ ЗА СМЕНУ #$smenaNum
                    
                    """.trimIndent(), 0, "center")
            printer.addText("РАСХОД ТОВАРОВ\n", 0, "center")
            printer.addText(lineStr, 0, "center")
            printer.addText(nameCountStr, 0, "center")
            printer.addText(lineStr, 0, "center")

            // Reloads every product of the shift, ignoring the category filter, and overwrites the
            // field the on-screen rows came from.
            smenaProducts = SmenaProduct.getFromBase(smenaNum,ctx)
            for (sklad in sklads) {
                printer.addText(sklad.name + "\n", 0, "center")
                for (prod in smenaProducts) {
                    val product = Item().getFromBase(prod.idProduct, ctx)

                    if(product.sklad == sklad.id.toString()) {
                        // The product name and outCol are joined with padding, so the quantity
                        // ends at column strLen. For example, "Чай" with outCol 5 gives "Чай5"
                        // (length 4). probelCheck(…, 32) then returns 28 spaces, making a
                        // 32-character line.
                        printer.addText(product.name + probelCheck(product.name + prod.outCol,strLen) + prod.outCol + "\n", 0, "left")
                    }
                }
            }

            printer.addText(lineStr, 0, "center")
            printer.addPrintCut()
            mAct.addPrinter(printer)
        }
    }

    /**
     * Rebuilds the screen in place for the current shift and category, without recreating the
     * fragment. It must run after onCreateView, because requireView throws when no view exists.
     * The warehouse list is the one loaded in onCreate.
     */
    fun reloadView(){
        smenaNum = mAct.numerator.numSmenaSelect
        // The return value is discarded, so the header shows whatever this call leaves in the
        // existing smena object.
        smena.getFromBase(smenaNum,ctx)
        products = CafeMenu.getProductStringListByCategory(mAct.menuSelected,ctx)
        ltInflater = layoutInflater
        val view = requireView()

        val tvNumSmena = view.findViewById<TextView>(R.id.tvNumSmena)
        val tvDateOpen = view.findViewById<TextView>(R.id.tvDateOpen)
        val tvDateClose = view.findViewById<TextView>(R.id.tvDateClose)

        tvNumSmena.text = "№: ${smena.numSmena}"
        tvDateOpen.text = smena.openDate
        tvDateClose.text = smena.closeDate

        linLayout = view.findViewById(R.id.linTovar)
        // Clears the old rows first so that the rebuilt rows do not stack below them.
        linLayout.removeAllViews()
        smenaProducts = SmenaProduct.getFromBaseByProducts(smenaNum,products,ctx)

        for(sklad in sklads){

            // As in onCreateView, a heading view is added for each warehouse before its product
            // rows.
            val headStrSklad: View = ltInflater.inflate(R.layout.tovar_item, linLayout, false)
            val tvSkladName = headStrSklad.findViewById<TextView>(R.id.tvTovarName)
            tvSkladName.setAllCaps(true)
            tvSkladName.setTextColor(resources.getColor(R.color.status9))
            tvSkladName.text = sklad.name
            linLayout.addView(headStrSklad)

            for(prod in smenaProducts) {
                val product = Item().getFromBase(prod.idProduct,ctx)

                if(product.sklad == sklad.id.toString()) {

                    val tovarStrLayout: View = ltInflater.inflate(R.layout.tovar_item, linLayout, false)
                    val tvTovarName = tovarStrLayout.findViewById<TextView>(R.id.tvTovarName)
                    val tvTovarOpen = tovarStrLayout.findViewById<TextView>(R.id.tvTovarOpen)
                    if (prod.openCol < 0) {
                        tvTovarOpen.setTextColor(resources.getColor(R.color.status9))
                    }
                    val tvTovarIn = tovarStrLayout.findViewById<TextView>(R.id.tvTovarIn)
                    val tvTovarOut = tovarStrLayout.findViewById<TextView>(R.id.tvTovarOut)
                    val tvTovarClose = tovarStrLayout.findViewById<TextView>(R.id.tvTovarClose)

                    tvTovarName.text = product.name
                    tvTovarOpen.text = prod.openCol.toString()
                    tvTovarIn.text = prod.inCol.toString()
                    tvTovarOut.text = prod.outCol.toString()
                    tvTovarClose.text = prod.closeCol.toString()
                    if (prod.closeCol < 0) {
                        tvTovarClose.setTextColor(resources.getColor(R.color.status9))
                    }

                    linLayout.addView(tovarStrLayout)
                }
            }
        }
    }

    /**
     * Forwards the link to the host when it is attached. After onDetach the call is ignored.
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }
    /**
     * Returns col minus len spaces when str is shorter than col: one initial space plus col-len-1
     * from the loop. When str is as long as or longer than col, a single space is returned and the
     * printed line runs past the width.
     */
    private fun probelCheck(str: String, col: Int): String{
        var out = " "
        val len = str.length
        if (len < col){
            for(i in 1 until col-len){
                out += " "
            }
        }
        return out
    }
    /**
     * The host context must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Drops the listener reference so that button presses after detaching reach no one.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Must be implemented by the activity that hosts this fragment
     * to receive interaction events from it.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives a string key naming the screen or action requested by this fragment, such as
         * "open otchet".
         */
        fun onFragmentInteraction(link: String)
    }
}
