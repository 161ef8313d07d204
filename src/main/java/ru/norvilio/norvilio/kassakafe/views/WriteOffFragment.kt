/*
 * Shows a write-off document: the products of one category, one inflated row each, in the linDoc
 * container. Tapping a row puts that product in MainActivity and asks the listener to show a
 * keyboard. The typed quantity comes back through inputKeyboardResult, which saves it with
 * updateWriteOff. It then either updates the tapped row or, when the activity's
 * barcodeInvaOrWriteoff flag is set, rebuilds the list from Item.getListWriteOff. sendDoc becomes
 * true once any row has a positive quantity, and only then does the send button forward its event.
 * createCheck prints the saved write-off list through the activity's printer queue.
 */
package ru.norvilio.norvilio.kassakafe.views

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
import ru.norvilio.norvilio.kassakafe.models.CafeMenu
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Printer

class WriteOffFragment : Fragment() {
    /**
     * Starts at 0, so onCreate loads category 0; reloadView replaces it with mAct.menuSelected.
     */
    private var categoryId: Int = 0
    lateinit var products: ArrayList<Item>
    /**
     * Gates the send button; set by any row shown with a positive quantity or by a positive
     * keyboard entry.
     */
    private var sendDoc: Boolean = false
    /**
     * Assigned in onAttach and cleared in onDetach; onButtonPressed drops events while it is null.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mAct: MainActivity
    lateinit var ctx: Context

    /**
     * These two hold the views of the row tapped last, so the keyboard result can be written back
     * into that row.
     */
    lateinit var editText: TextView
    lateinit var editLayout: LinearLayout

    //Объявляем views
    lateinit var ltInflater: LayoutInflater
    lateinit var v:View
    lateinit var btBackDoc:Button
    lateinit var btSendDoc:Button
    lateinit var linDoc:LinearLayout

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        // Loaded here, before onCreateView runs, because onCreateView iterates this list to build
        // the rows.
        products = CafeMenu.getKassaProductListByCategory(categoryId, mAct.cafe.sklad, ctx)
        sendDoc = false
        // Starts in row mode, where a keyboard result updates only the tapped row instead of
        // rebuilding the list.
        mAct.barcodeInvaOrWriteoff = false

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View? {
        // Inflate the layout for this fragment

        ltInflater = layoutInflater
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = inflater.inflate(R.layout.fragment_writeoff, container, false)

        //Находим views
        btBackDoc = v.findViewById(R.id.btBackDoc)
        btSendDoc = v.findViewById(R.id.btSendDoc)

        //action listeners
        btBackDoc.setOnClickListener { onButtonPressed("back")  }
        // Taps are ignored until at least one product has a write-off quantity.
        btSendDoc.setOnClickListener{
            if (sendDoc) {
                onButtonPressed("send writeoff")
            }
        }

        //заполняем список товаров для списания
        linDoc = v.findViewById(R.id.linDoc)

        if (products.size > 0){
            for (i in products){
                insertProductToView(i)
            }
        }

        return v
    }


    /**
     * Builds one row; a product with colWroff 3 shows "3" on a lightOrange background and turns
     * sendDoc on, while a product with 0 keeps an empty count and default background.
     */
    fun insertProductToView(product: Item){
        //Создаём строку товара
        val row = ltInflater.inflate(R.layout.writeoff_item, linDoc, false)
        val linDocItem = row.findViewById<LinearLayout>(R.id.linDocItem)
        val sellerProductName = row.findViewById<TextView>(R.id.tvSellerProductName)
        val tvpr = row.findViewById<TextView>(R.id.etDocProductCol)
        sellerProductName.text = product.name+", "+product.unit
        if (product.colWroff > 0) {
            sendDoc = true
            tvpr.text = product.colWroff.toString()
            linDocItem.setBackgroundColor(this.resources.getColor(R.color.lightOrange))
        }

        // The click captures this row's product and views, then sends "set keyboard edited" before
        // "set keyboard key".
        linDocItem.setOnClickListener {
            mAct.product = product
            editText = tvpr
            editLayout = linDocItem
            mAct.editedText1 = ""
            mAct.editedText2 = product.name+", "+product.unit
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")
        }
        linDoc.addView(row)
    }

    /**
     * Handles three inputs: empty or "0" store 0, a positive digit string stores that number, and
     * anything with non-digits changes nothing. Digits too large for Int make toIntOrNull return
     * null, so the method returns without saving.
     */
    fun inputKeyboardResult(inputText: String){
        //функция записывает результат, полученный от клавиатуры

        if (mAct.product == null) return
        //если удалили, то записываем 0
        if (inputText.isEmpty()) {
            mAct.product?.colWroff = 0
            mAct.product?.updateWriteOff(ctx)
            // In barcode mode the list is rebuilt from the saved write-off list, so a product
            // whose quantity just became 0 is redrawn from that list rather than patched in place.
            if (mAct.barcodeInvaOrWriteoff){
                products = Item.getListWriteOff(ctx)
                linDoc.removeAllViews()
                if (products.size > 0){
                    for (i in products){insertProductToView(i)}
                }
            } else{
                // inputText is empty here, so this clears the count shown in the row.
                editText.text = inputText
                editLayout.setBackgroundColor(this.resources.getColor(R.color.menuBack))
            }
        } else if (TextUtils.isDigitsOnly(inputText)) {
            //проверка на правильность введенного значения
            val num = inputText.toIntOrNull() ?: return
            //если 0, то тоже обнуляем
            if (num == 0) {
                mAct.product?.colWroff = 0
                mAct.product?.updateWriteOff(ctx)
                if (mAct.barcodeInvaOrWriteoff){
                    products = Item.getListWriteOff(ctx)
                    linDoc.removeAllViews()
                    if (products.size > 0){
                        for (i in products){insertProductToView(i)}
                    }
                } else{
                    editText.text = ""
                    editLayout.setBackgroundColor(this.resources.getColor(R.color.menuBack))
                }
            } else {
                // For example, input "5" stores colWroff 5, shows "5" and paints the row
                // lightOrange.
                mAct.product?.colWroff = num
                mAct.product?.updateWriteOff(ctx)
                if (mAct.barcodeInvaOrWriteoff){
                    products = Item.getListWriteOff(ctx)
                    linDoc.removeAllViews()
                    if (products.size > 0){
                        for (i in products){insertProductToView(i)}
                    }
                } else{
                    editText.text = inputText
                    editLayout.setBackgroundColor(this.resources.getColor(R.color.lightOrange))
                }
                // Only a positive entry turns sendDoc on; storing 0 never turns it back off.
                sendDoc = true
            }
        }
    }

    fun showButtonBackDok(show: Boolean) {
        // INVISIBLE hides the button but keeps its space in the layout.
        if (show) btBackDoc.visibility = View.VISIBLE
        else btBackDoc.visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the list for the category chosen in the activity. sendDoc is reset first and then
     * recomputed from the rows, and the barcode flag goes back to row mode.
     */
    fun reloadView() {
        mAct.barcodeInvaOrWriteoff = false
        sendDoc = false
        categoryId = mAct.menuSelected
        products = CafeMenu.getKassaProductListByCategory(categoryId, mAct.cafe.sklad, ctx)
        linDoc.removeAllViews()
        var row:View
        if (products.size > 0){
            for (product in products){
                //Создаём строку товара
                row = ltInflater.inflate(R.layout.writeoff_item, linDoc, false)
                val linDocItem = row.findViewById<LinearLayout>(R.id.linDocItem)
                val sellerProductName = row.findViewById<TextView>(R.id.tvSellerProductName)
                val tvpr = row.findViewById<TextView>(R.id.etDocProductCol)
                sellerProductName.text = product.name+", "+product.unit
                if (product.colWroff > 0) {
                    sendDoc = true
                    tvpr.text = product.colWroff.toString()
                    linDocItem.setBackgroundColor(this.resources.getColor(R.color.lightOrange))
                }

                linDocItem.setOnClickListener {
                    mAct.product = product
                    editText = tvpr
                    editLayout = linDocItem
                    mAct.editedText1 = ""
                    mAct.editedText2 = product.name+", "+product.unit
                    onButtonPressed("set keyboard edited")
                    onButtonPressed("set keyboard key")
                }
                linDoc.addView(row)
            }
        }
    }

    /**
     * Does nothing when no printer is present; otherwise it prints every product from
     * Item.getListWriteOff with its write-off quantity.
     */
    fun createCheck(){
        if (mAct.printerPresent){
            val check = Printer().getFromBase(mAct.cafe.printer, ctx)
            val checkProducts = Item.getListWriteOff(ctx)

            //печатаем заголовок и данные о кассире
            check.addText("------------------------------------------------\n", 0, "center")
            check.addText("Списание\n",17, "center")
            // The cashier's last name comes from the activity's numerator object.
            check.addText("Кассир "+mAct.numerator.kassirLastName+"\n",0,"left")
            check.addText("------------------------------------------------\n",0,"center")
            //печатаем заголовки товаров
            check.addText(" Наименование                           Кол-во  \n", 0, "center")
            check.addText("------------------------------------------------\n", 0, "center")

            // Numbers the printed lines from 1.
            var i = 0
            var stProduct:String
            var stCol:String
            var stCost:String

            for (item in checkProducts) {
                i++
                stProduct = i.toString() + ". " + item.name
                stCol = item.colWroff.toString()
                // The quantity column is probelCheck(stCol, 7) followed by the quantity itself.
                stCost = Printer.probelCheck(stCol, 7)+stCol
                // A name line longer than 41 characters is cut to its first 41; a shorter one,
                // such as "2. Tea" with 6 characters, gets probelCheck(stProduct, 41) appended.
                stProduct = if (stProduct.length > 41) stProduct.substring(0, 41) else stProduct + Printer.probelCheck(stProduct, 41)
                check.addText("$stProduct$stCost\n", 0, "left")
            }

            //печатаем нижнюю границу
            check.addText("------------------------------------------------\n", 0, "center")

            //Отрезаем чек
            check.addPrintCut()
            //Добавим в очередь печатей

            mAct.addPrinter(check)
        }

    }

    //служебные функции
    fun onButtonPressed(link: String) {
        // Events are only delivered while the fragment is attached to a host that implements the
        // interface.
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnFragmentInteractionListener, otherwise attaching fails
        // with a RuntimeException.
        mListener = if (context is OnFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops events from reaching a host the fragment has left.
        mListener = null
    }

}
