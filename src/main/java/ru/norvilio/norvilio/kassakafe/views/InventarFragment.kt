/*
 * Shows the goods of one menu category as rows for a stock count, lets the user tap a row and
 * enter a quantity through the host activity's keyboard, and can send the counted list to the cafe
 * printer. onCreate loads the products, onCreateView builds one row per product with
 * insertProductToView, and a row tap records the product and row views in shared fields. The host
 * then calls inputKeyboardResult, which saves the quantity and repaints that row, or rebuilds the
 * whole list in barcode mode. reloadView switches to the activity's selected category, and
 * createCheck queues a printed inventory slip.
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
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.CafeMenu
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer

class InventarFragment  : Fragment() {

    private var listener: OnFragmentInteractionListener? = null
    lateinit var personal: Personal
    lateinit var products: ArrayList<Item>//товары
    lateinit var btBackDoc: Button
    lateinit var btSendDoc: Button
    /**
     * Starts at 0, so onCreate loads category 0. Only reloadView replaces it with the activity's
     * selected menu.
     */
    var categoryId = 0//ид. категории товара
    lateinit var linDoc: LinearLayout  // вертикальный список
    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var view1: View
    lateinit var ltInflater: LayoutInflater
    lateinit var editLayout: LinearLayout
    lateinit var editText: TextView
    /**
     * Becomes true once any row has a quantity. The send button ignores taps until then.
     */
    var sendDoc = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not MainActivity.
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        personal =Personal()
        products = CafeMenu.getKassaProductListByCategory(categoryId,mAct.cafe.sklad,ctx)
        sendDoc = false
        // False means keyboard results update the tapped row in place instead of rebuilding the
        // list from Item.getListInventar.
        mAct.barcodeInvaOrWriteoff = false
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view1 = inflater.inflate(R.layout.fragment_inventar, container, false)!!

        ltInflater = layoutInflater

        btBackDoc = view1.findViewById<Button>(R.id.btBackDoc)
        btSendDoc = view1.findViewById<Button>(R.id.btSendDoc)
        btBackDoc.setOnClickListener {
                onButtonPressed("back")
        }
        btSendDoc.setOnClickListener {
            // Sends "send inventar" only while at least one counted quantity exists.
            if(sendDoc) {
                onButtonPressed("send inventar")
            }
        }

        linDoc =view1.findViewById<LinearLayout>(R.id.linDoc)
        //делаем список продуктов
        if (products.size > 0){
            for (i in products)
                insertProductToView( i)
        }
        return view1
    }
    //наполнение товарами списки
    fun insertProductToView( product: Item){
            var item=ltInflater.inflate(R.layout.inventar_item,linDoc,false)
            var et= item.findViewById<LinearLayout>(R.id.linDocItem)
            var name = item.findViewById<TextView>(R.id.tvSellerProductName)
            var et1= item.findViewById<TextView>(R.id.etDocProductCol)
            name.text=product.name+", "+product.unit

            // A colInventar of -1 marks an uncounted item, and inputKeyboardResult writes -1 when
            // the input is cleared. Zero or more shows the value, colours the row green and
            // enables sending.
            if(product.colInventar>-1){
                sendDoc = true
                et1.text = product.colInventar.toString()
                et.setBackgroundColor(resources.getColor(R.color.lightGreen))
            }
            // Stores this product and its row views in shared fields so inputKeyboardResult knows
            // which item and row to change. Until a row is tapped, editText and editLayout are
            // uninitialised, and the in-place branch would throw.
            et.setOnClickListener {
                mAct.product=product
                editText=et1
                editLayout=et
                mAct.editedText1=""
                mAct.editedText2=product.name+", "+product.unit
                // The host receives two link strings in this order, first the edited text and then
                // the key.
                onButtonPressed("set keyboard edited")
                onButtonPressed("set keyboard key")
            }

            linDoc.addView(item)
    }

    fun showButtonBackDok(show: Boolean){
        if(show)btBackDoc.visibility= View.VISIBLE
        else btBackDoc.visibility= View.INVISIBLE
    }
    /**
     * Applies text typed for mAct.product. For example, "12" saves 12 and turns the row green. ""
     * saves -1 and restores the menuBack colour. "12a" changes nothing. The update is saved with
     * updateInventar before the view changes.
     */
    fun inputKeyboardResult(inputText: String){
        if (mAct.product!=null) {

            if (inputText.isNotEmpty()) {
                if (TextUtils.isDigitsOnly(inputText) && inputText.toIntOrNull() != null) {
                    // Digits-only input that fits in an Int is stored as the counted quantity;
                    // digit strings too long for an Int are ignored.
                    mAct.product?.colInventar = inputText.toInt()
                    mAct.product?.updateInventar(ctx)
                    // In barcode mode the tapped row views may not belong to this product, so the
                    // list is rebuilt from the stored inventory instead.
                    if(mAct.barcodeInvaOrWriteoff){
                        this.products=Item.getListInventar(this.ctx)
                        linDoc.removeAllViews()
                        //наполнение списка
                        if (this.products.size > 0){
                            for (i in products)
                                insertProductToView(i)
                        }
                    }
                    else{
                        editText.text=inputText
                        editLayout.setBackgroundColor(resources.getColor(R.color.lightGreen))
                    }
                    sendDoc = true
                }
            } else {
                mAct.product?.colInventar = -1
                mAct.product?.updateInventar(ctx)
                if(mAct.barcodeInvaOrWriteoff){
                    this.products=Item.getListInventar(this.ctx)
                    linDoc.removeAllViews()
                    //наполнение списка
                    if (this.products.size > 0){
                        for (i in products)
                            insertProductToView(i)
                    }

                }
                else{
                    editText.text=inputText
                    editLayout.setBackgroundColor(resources.getColor(R.color.menuBack))
                }
            }
        }
    }
    //перезагрузка вью
    fun reloadView() {
        // Cleared first, then set again by insertProductToView if any reloaded item already has a
        // quantity.
        sendDoc = false
        mAct.barcodeInvaOrWriteoff = false
        categoryId = mAct.menuSelected
        products = CafeMenu.getKassaProductListByCategory(categoryId,mAct.cafe.sklad,ctx)
        // Old rows are removed so rows are not duplicated when the list is filled again.
        linDoc.removeAllViews()
        //наполнение списка
        if (this.products.size > 0){
            for (i in products)
                insertProductToView(i)
        }
    }
    fun createCheck(){
        // Nothing is printed or queued when no printer is present.
        if(mAct.printerPresent) {
            // The printer settings come from the cafe's stored printer, and its command list is
            // cleared before new commands are added.
            var printer=Printer().getFromBase(mAct.cafe.printer,ctx)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)
            // Prints every item returned by Item.getListInventar, not just the current category.
            var invar=Item.getListInventar(this.ctx)
            var ss=""
            //печать
            printer.addText("------------------------------------------------\n",0,"center")
            printer.addText("Инвентаризация\n",17,"center")
            printer.addText("""
    Кассир ${mAct.numerator.kassirLastName}
    
    """.trimIndent(),     0  ,"left")
            printer.addText("------------------------------------------------\n",0,"center")
            printer.addText(" Наименование                            Кол-во \n",0,"center")
            printer.addText("------------------------------------------------\n",0,"center")
            var i = 0
            for (item in invar) {
                i++
                var name: String
                var spaces ="  "
                var work=""
                ss = item.name
                // Each line starts with a running number from 1, such as "1. Tea", and is then cut
                // or padded to 41 characters.
                name = "$i. $ss"
                spaces=item.colInventar.toString()
                spaces = Printer.probelCheck(spaces, 7)

                // The probelCheck result is placed before the quantity to form the right-hand
                // column.
                work = spaces + item.colInventar

                if (name.length > 41) {
                    name = name.substring(0, 41)
                } else {
                    name += Printer.probelCheck(name,41)
                }
                printer.addText(name+work+"\n",0,"left")
            }
            printer.addText("------------------------------------------------\n",0,"center")
            printer.addPrintCut()
            // The finished command list goes to the activity, which handles sending it to the
            // printer.
            mAct.addPrinter(printer)
        }
    }
    /**
     * Calls are dropped silently while the fragment is detached and listener is null.
     */
    fun onButtonPressed(link: String) {
        if (listener != null) {
            listener!!.onFragmentInteraction(link)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, so attaching elsewhere fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Released on detach so onButtonPressed stops forwarding to the old host.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
