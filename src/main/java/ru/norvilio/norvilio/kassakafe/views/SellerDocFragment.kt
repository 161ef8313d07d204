/*
 * Shows the selected seller's document as a list of price rows, and lets the user switch its type
 * between receipt, order, return, exchange and bonus, enter quantities, sums, sell-by dates and
 * VAT, then print or send it. onCreate and reloadView load the seller, its price lines and the
 * stored document total from the database using mAct.numerator.numSellerSelect, and insertPrice
 * builds one row view per line. Tapping a field records the row and field being edited in shared
 * fields (editText, summaText, dateText, sellerPriceEdit, editLinear, tipText) and sends
 * onButtonPressed messages asking for a keyboard. Typed text comes back through
 * inputKeyboardResult, which dispatches on tipText, saves the line, refreshes totals and moves
 * tipText on to the next field. Money is held as integer hundredths and shown with two decimals.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Seller
import ru.norvilio.norvilio.kassakafe.models.SellerPrice
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

/**
 * The host must implement OnFragmentInteractionListener, or onAttach throws, and it must also be a
 * MainActivity, or the cast in onCreate throws.
 */
class SellerDocFragment : Fragment() {

    lateinit var v:View
    /**
     * Kept so that insertPrice and insertPriceAndEdit can inflate rows after onCreateView has
     * returned.
     */
    lateinit var ltInflater: LayoutInflater
    /**
     * Set in onAttach and cleared in onDetach. While it is null, onButtonPressed sends nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    /**
     * Order total in hundredths, taken from the database by updateSummaZakaz. It is shown in
     * tvSumDoc only while tipDoc is 1.
     */
    private var summaZakaz = 0
    /**
     * Document total in hundredths, always re-read from SellerPrice.sumSellerDoc rather than added
     * up from sellerPrices.
     */
    private var summaDoc = 0
    /**
     * -1 means VAT has not been entered yet, and a receipt send then opens VAT entry instead of
     * sending. Any type switch on btOper, and any VAT entry, sets it to 0 or more, so later sends
     * go straight through.
     */
    var summaNDS = 0
    lateinit var personal: Personal
    /**
     * True only when numSellerSelect > 0. The lateinit seller and sellerPrices are assigned only
     * in that case, so any code that reads them needs a selected seller.
     */
    private var sellerSelected = false

    //View
    lateinit var linDocSeller: LinearLayout
    lateinit var btOper: Button
    lateinit var btGetDoc: ImageButton
    lateinit var btPrint: Button
    lateinit var tvSumDoc: TextView
    lateinit var btSendDoc: Button

    lateinit var btBackDoc : Button

    lateinit var tvDocSeller: TextView
    lateinit var etNumDocSeller: TextView
    lateinit var etDateDocSeller: TextView
    lateinit var tvNds: TextView

    lateinit var seller: Seller
    lateinit var sellerPrices: ArrayList<SellerPrice>

    /**
     * editText, summaText, dateText, sellerPriceEdit and editLinear describe the row currently
     * being edited. A row click sets them before the keyboard opens. inputKeyboardResult reads
     * them, and reading one before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var editText: TextView
    lateinit var summaText: TextView
    lateinit var dateText: TextView
    private lateinit var sellerPriceEdit: SellerPrice
    private var kassirName = ""
    /**
     * Names the field the next keyboard result belongs to: "numDoc", "dateDoc", "amount", "zakaz",
     * "summa", "date" or "nds". inputKeyboardResult ignores any other value.
     */
    private var tipText = ""
    lateinit var editLinear: LinearLayout
    /**
     * btOper cycles it 2 → 1 → 5 → 6 → 7 → 2. Every value above 1 shows received quantities per
     * row, while 1 shows order quantities.
     */
    var tipDoc = 2

    // 1 - заказ
    // 2 поступление
    // 5 возврат
    // 6 обмен
    // 7 бонус

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the activity as MainActivity, because most actions here (sending, printing,
        // editedText1/2, numerator) go through it.
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        personal = Personal()
        sellerSelected = mAct.numerator.numSellerSelect > 0
        // Looks up the cashier record by mAct.numerator.kassirId and keeps only the last name.
        kassirName = personal.getFromBase(mAct.numerator.kassirId, ctx).lastName
        if (sellerSelected) {
            seller = Seller().getFromBase(mAct.numerator.numSellerSelect, ctx)
            sellerPrices = SellerPrice.getFromBaseList(ctx, mAct.numerator.numSellerSelect)
            // Total from the database for this seller's sid, so it already includes lines saved
            // earlier.
            summaDoc = SellerPrice.sumSellerDoc(ctx, seller.sid)
        }else{
            summaDoc = 0
        }
        // Reset on every creation, so the first receipt send of each fragment instance asks for
        // VAT.
        summaNDS = -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view
        // itself.
        v =  inflater.inflate(R.layout.fragment_seller_doc, container, false)
        ltInflater = inflater

        btBackDoc = v.findViewById(R.id.btBackDoc)

        btSendDoc = v.findViewById(R.id.btSendDoc)
        btOper = v.findViewById(R.id.btOper)
        btPrint = v.findViewById(R.id.btPrintZakaz)
        btGetDoc = v.findViewById(R.id.btGetDoc)
        tvDocSeller = v.findViewById(R.id.tvDocSeller)
        etNumDocSeller = v.findViewById(R.id.etNumDocSeller)
        etDateDocSeller = v.findViewById(R.id.etDateDocSeller)
        tvSumDoc = v.findViewById(R.id.tvSumDoc)
        tvNds = v.findViewById(R.id.tvNds)

        // The print button is visible only in order mode, which is also the only place its click
        // listener is set.
        btPrint.visibility = View.GONE
        btOper.text = "поступление"
        // Each tap moves to the next type. Order mode hides the document number, date and VAT
        // fields, and every other mode shows them again. reloadView then rebuilds the rows,
        // because insertPrice draws different fields for order and non-order types.
        btOper.setOnClickListener {
            when (tipDoc) {
                1 -> {
                    tipDoc = 5
                    btOper.text = "возврат"
                    // Return, exchange, bonus and receipt all set summaNDS to 0, so after one
                    // switch the receipt send no longer stops to ask for VAT.
                    summaNDS = 0
                    btPrint.visibility = View.GONE
                    etNumDocSeller.visibility = View.VISIBLE
                    etDateDocSeller.visibility = View.VISIBLE
                    tvNds.visibility = View.VISIBLE
                }
                2 -> {
                    tipDoc = 1
                    // Cleared here, and then re-read from the database by updateSummaZakaz inside
                    // reloadView.
                    summaZakaz = 0
                    btOper.text = "заказ"
                    btPrint.visibility = View.VISIBLE
                    // Set again every time order mode is entered, replacing the earlier listener.
                    // It prints the order of the seller selected at the moment of the click.
                    btPrint.setOnClickListener {
                        mAct.printZakaz(mAct.numerator.numSellerSelect)
                    }
                    etNumDocSeller.visibility = View.INVISIBLE
                    etDateDocSeller.visibility = View.INVISIBLE
                    tvNds.visibility = View.INVISIBLE
                }
                5 -> {
                    tipDoc = 6
                    btOper.text = "обмен"
                    summaNDS = 0
                    btPrint.visibility = View.GONE
                    etNumDocSeller.visibility = View.VISIBLE
                    etDateDocSeller.visibility = View.VISIBLE
                    tvNds.visibility = View.VISIBLE
                }
                6 -> {
                    tipDoc = 7
                    btOper.text = "бонус"
                    summaNDS = 0
                    btPrint.visibility = View.GONE
                    etNumDocSeller.visibility = View.VISIBLE
                    etDateDocSeller.visibility = View.VISIBLE
                    tvNds.visibility = View.VISIBLE
                }
                else -> {
                    tipDoc = 2
                    btOper.text = "поступление"
                    summaNDS = 0
                    btPrint.visibility = View.GONE
                    etNumDocSeller.visibility = View.VISIBLE
                    etDateDocSeller.visibility = View.VISIBLE
                    tvNds.visibility = View.VISIBLE
                }
            }
            // Reloads the seller and lines from the database and redraws every row for the new
            // tipDoc.
            reloadView()
        }
        btGetDoc.setOnClickListener{
            mAct.getSellerDocFromServer()
        }

/////////////////////////////// BACK ///////////////////////////////////////////////
        btBackDoc.setOnClickListener {
            onButtonPressed("back")
        }

        // Receipt (2) does nothing while summaDoc is 0 or negative. With summaNDS at -1 it opens
        // VAT entry instead, and the next tap after VAT is entered sends. Order (1) sends the
        // order, and every other type sends the document without these checks.
        btSendDoc.setOnClickListener {
            when(tipDoc){
                2->{
                    if(summaDoc > 0){
                        if(summaNDS < 0){
                            tipText = "nds"
                            // editedText1 and editedText2 are set on the activity before the
                            // messages, so they are already in place when the listener handles
                            // them.
                            mAct.editedText1 = "сумма НДС"
                            mAct.editedText2 = ""
                            onButtonPressed("set keyboard edited")
                            onButtonPressed("set keyboard nds")
                        }else {
                            mAct.sendToServerSellerDoc()
                        }
                    }
                }
                1 -> mAct.sendToServerZakaz()
                else->mAct.sendToServerSellerDoc()
            }
        }

        // Tapping the VAT field opens VAT entry in any mode, not only after a receipt send.
        tvNds.setOnClickListener {
            tipText = "nds"
            mAct.editedText1 = "сумма НДС"
            mAct.editedText2 = ""
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard nds")
        }

        // Row container. It is looked up even without a selected seller, because reloadView and
        // cleanDocSeller use it later.
        linDocSeller = v.findViewById(R.id.linDocSeller)
        if (sellerSelected) {

            tvDocSeller.text = seller.name

            // beforeTextChanged colours the field blue (3) while it is edited. afterTextChanged
            // copies the text to seller.numdoc and saves on every change, green if filled and
            // payBack if empty. Setting etNumDocSeller.text from code also fires this watcher, so
            // it saves the seller again.
            etNumDocSeller.addTextChangedListener( object : TextWatcher {
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                }
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                    activeColor(etNumDocSeller,3)
                }
                override fun afterTextChanged(editable: Editable) {
                    seller.numdoc = etNumDocSeller.text.toString()
                    if (seller.numdoc.isNotEmpty())
                        activeColor(etNumDocSeller,1)
                    else
                        activeColor(etNumDocSeller,0)
                    seller.saveToBase(ctx)
                }
            })

            // The date is not typed into the field. It opens the date keyboard with tipText
            // "dateDoc", and inputKeyboardResult stores the result.
            etDateDocSeller.setOnClickListener {
                activeColor(etDateDocSeller,3)
                editText = etDateDocSeller
                tipText = "dateDoc"
                mAct.editedText1 = "дата документа"
                mAct.editedText2 = ""
                onButtonPressed("set keyboard edited")
                onButtonPressed("set keyboard date")
            }

            if (tipDoc>1){
                etNumDocSeller.text = seller.numdoc
                if(seller.numdoc.isNotEmpty())
                    activeColor(etNumDocSeller,1)
                etDateDocSeller.text = seller.datedoc
                if(seller.datedoc.isNotEmpty())
                    activeColor(etDateDocSeller,1)
                // Example: summaDoc 123456 is shown as "1234.56 р.".
                tvSumDoc.text = "${"%d.%02d".format(summaDoc / 100, summaDoc % 100)} р."

                // Only a positive VAT is displayed. Both 0 and the -1 "not entered" value leave
                // the field empty.
                if(summaNDS > 0){
                    tvNds.text = "${"%d.%02d".format(summaNDS / 100, summaNDS % 100)} р."
                    activeColor(tvNds, 1)
                }else{
                    tvNds.text = ""
                    activeColor(tvNds, 0)
                }

            }


            // Sorted first, so lines with a quantity (or an order quantity in order mode) come
            // before the others.
            if (sellerPrices.size>0) {
                sortSellerPrices()
                for (sp in sellerPrices) {
                    insertPrice(sp)
                }
                // In order mode tvSumDoc shows the order total instead of the document total.
                if (tipDoc == 1) updateSummaZakaz()
            }
        }
        return v
    }
    /**
     * Background codes: 0 is empty (payBack), 1 is filled (lightGreen), 2 is ordered
     * (lightOrange), 3 is being edited (lightBlue) and 4 is a cleared row (menuBack). Any other
     * number leaves the background unchanged.
     */
    fun activeColor(view: View,num:Int){
        when(num){
            0->view.setBackgroundColor(resources.getColor(R.color.payBack))
            1->view.setBackgroundColor(resources.getColor(R.color.lightGreen))
            2->view.setBackgroundColor(resources.getColor(R.color.lightOrange))
            3->view.setBackgroundColor(resources.getColor(R.color.lightBlue))
            4->view.setBackgroundColor(resources.getColor(R.color.menuBack))
        }
    }
    /**
     * Stable split that keeps the original order inside each group. Non-order types use col as the
     * key and order mode uses zakaz. Example: lines A,B,C,D with col 0,3,0,1 become B,D,A,C.
     */
    fun sortSellerPrices(){
        val withZakaz = ArrayList<SellerPrice>()
        val noZakaz = ArrayList<SellerPrice>()
        for (sp in sellerPrices) {
            if(tipDoc>1){
                if(sp.col>0) {
                    withZakaz.add(sp)
                }else {
                    noZakaz.add(sp)
                }
            }else{
                if(sp.zakaz>0) {
                    withZakaz.add(sp)
                }else {
                    noZakaz.add(sp)
                }

            }
        }

        // Replaces sellerPrices with a new list, so any list obtained earlier is not reordered.
        sellerPrices = (withZakaz+noZakaz) as ArrayList<SellerPrice>
    }
    fun showButtonBackDok(show:Boolean){
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if(show) btBackDoc.visibility = View.VISIBLE else btBackDoc.visibility = View.INVISIBLE
    }

    /**
     * Receives the text typed for the field named by tipText. The row chain runs "amount" →
     * "summa" → "date" → "amount", and each step saves, then reopens the keyboard for the next
     * field. The chain never ends on its own.
     */
    fun inputKeyboardResult(inputText: String) {
        if (tipText == "numDoc") {
            etNumDocSeller.text = inputText
            activeColor(etNumDocSeller,1)
            seller.numdoc = inputText
            seller.saveToBase(ctx)
        } else if(tipText == "dateDoc"){
            etDateDocSeller.text = inputText
            activeColor(etDateDocSeller,1)
            seller.datedoc = inputText
            seller.saveToBase(ctx)
        } else if (tipText == "amount"){
            // Empty input clears the whole row: quantity, sum and sell-by date are zeroed or
            // blanked, saved, and the row is coloured as cleared (4).
            if (inputText.isNotEmpty()) {
                // Input that is not all digits, or too long for an Int, is ignored, but the
                // keyboard still moves on to the sum.
                if (TextUtils.isDigitsOnly(inputText) && inputText.toIntOrNull() != null) {
                    sellerPriceEdit.col = inputText.toInt()
                    // The line sum is price per pricecol units times the quantity. Example: price
                    // 5000 for pricecol 10 and col 3 gives 5000*3/10 = 1500 (15.00). Integer
                    // division drops fractions of a kopeck, and pricecol 0 gives 0.
                    sellerPriceEdit.summa = if (sellerPriceEdit.pricecol != 0) sellerPriceEdit.price * sellerPriceEdit.col / sellerPriceEdit.pricecol else 0
                    summaText.text = "${"%d.%02d".format(sellerPriceEdit.summa / 100, sellerPriceEdit.summa % 100)}"
                    editText.text = inputText
                    sellerPriceEdit.saveToBase(ctx)
                    // updateSummaDoc reads the total from the database, so it must run after
                    // saveToBase or it shows the old total.
                    updateSummaDoc()
                    activeColor(editLinear,1)
                    activeColor(editText,1)
                    activeColor(summaText,1)
                }
            } else{
                sellerPriceEdit.col = 0
                sellerPriceEdit.summa = 0
                sellerPriceEdit.rdate = ""
                summaText.text = ""
                editText.text = ""
                dateText.text = ""
                sellerPriceEdit.saveToBase(ctx)
                updateSummaDoc()
                activeColor(editLinear,4)
                activeColor(editText,0)
                activeColor(summaText,0)
                activeColor(dateText,0)
            }

            // Runs whether the quantity was accepted, ignored or cleared, so sum entry always
            // follows quantity entry.
            tipText = "summa"
            mAct.editedText1 = "Сумма"
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")
        } else if(tipText == "zakaz"){
            if (inputText.isNotEmpty()) {
                // Same digit and Int checks as for quantity. Non-empty invalid input changes
                // nothing, and unlike the quantity branch no further keyboard is opened.
                if (TextUtils.isDigitsOnly(inputText) && inputText.toIntOrNull() != null) {
                    sellerPriceEdit.zakaz = inputText.toInt()
                    editText.text = inputText
                    sellerPriceEdit.saveToBase(ctx)
                    updateSummaZakaz()
                    activeColor(editLinear,2)
                    activeColor(editText,2)
                }
            } else{
                // Empty input sets the order quantity to 0 and marks the row as cleared (4).
                sellerPriceEdit.zakaz = 0
                editText.text = inputText
                sellerPriceEdit.saveToBase(ctx)
                updateSummaZakaz()
                activeColor(editLinear,4)
                activeColor(editText,0)
            }
        }else if(tipText == "summa"){
            if (inputText.isNotEmpty()) {
                // The parsed value is converted with toInt() and stored as the row sum, overriding
                // the sum worked out from the quantity.
                val digSumma = MainActivity.stringToMoney(inputText).toInt()
                if(digSumma!=0) {
                    sellerPriceEdit.summa = digSumma
                    summaText.text = "${"%d.%02d".format(sellerPriceEdit.summa / 100, sellerPriceEdit.summa % 100)}"
                    sellerPriceEdit.saveToBase(ctx)
                    activeColor(summaText,1)
                    updateSummaDoc()
                }else if (digSumma == 0){
                    sellerPriceEdit.col = 0
                    editText.text = ""
                    sellerPriceEdit.summa = 0
                    summaText.text = "${"%d.%02d".format(sellerPriceEdit.summa / 100, sellerPriceEdit.summa % 100)}"
                    sellerPriceEdit.saveToBase(ctx)
                    activeColor(editLinear,4)
                    activeColor(editText,0)
                    activeColor(summaText,0)
                    updateSummaDoc()
                }
            }
            tipText = "date"
            mAct.editedText1 = "Срок реализации"
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard date")
        }else if(tipText == "date"){
            // Empty input removes the sell-by date. Either way the line is saved before the chain
            // returns to quantity entry.
            if (inputText.isNotEmpty()) {
                sellerPriceEdit.rdate = inputText
                sellerPriceEdit.saveToBase(ctx)
                dateText.text = inputText
                activeColor(dateText,1)
            } else{
                sellerPriceEdit.rdate = ""
                sellerPriceEdit.saveToBase(ctx)
                dateText.text = ""
                activeColor(dateText,0)
            }
            tipText = "amount"
            mAct.editedText1 = "Количество"
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")

        }else if(tipText == "nds"){
            // Reset first, so empty input leaves VAT at 0 rather than -1, and the next receipt
            // send goes through. It is stored on the seller only when a seller is selected.
            summaNDS = 0
            if (inputText.isNotEmpty()) {
                var toMoney = inputText
                if(toMoney == "") toMoney = "0"
                summaNDS = MainActivity.stringToMoney(toMoney).toInt()

                // Shown without the " р." suffix that onCreateView and reloadView add.
                tvNds.text = "${"%d.%02d".format(summaNDS / 100, summaNDS % 100)}"
                if (sellerSelected) {
                    seller.nds = summaNDS
                    seller.saveToBase(ctx)
                }

            }
        }
    }

    /**
     * Needs seller to be set. It writes into the same tvSumDoc that updateSummaZakaz uses.
     */
    private fun updateSummaDoc() {
        summaDoc = SellerPrice.sumSellerDoc(ctx,seller.sid)
        tvSumDoc.text = "${"%d.%02d".format(summaDoc / 100, summaDoc % 100)} р."
    }

    /**
     * The order total replaces whatever tvSumDoc showed before, even if the document is not in
     * order mode.
     */
    private fun updateSummaZakaz() {
        summaZakaz = SellerPrice.sumSellerZakaz(ctx,seller.sid)
        tvSumDoc.text = "${"%d.%02d".format(summaZakaz / 100, summaZakaz % 100)} р."
    }

    /**
     * Re-reads the selection, seller, lines and total from the database and redraws everything.
     * When no seller is selected, nothing changes, including rows already shown. cleanDocSeller
     * removes those.
     */
    fun reloadView() {
        sellerSelected = mAct.numerator.numSellerSelect > 0
        if (sellerSelected) {
            seller = Seller().getFromBase(mAct.numerator.numSellerSelect, ctx)
            sellerPrices = SellerPrice.getFromBaseList(ctx, mAct.numerator.numSellerSelect)
            summaDoc = SellerPrice.sumSellerDoc(ctx, seller.sid)
            // Existing rows are removed first, so repeated calls do not stack duplicate rows.
            linDocSeller.removeAllViews()
            tvDocSeller.text = seller.name
            if (tipDoc>1) {
                etNumDocSeller.text = seller.numdoc
                if(seller.numdoc.isNotEmpty()) {
                    activeColor(etNumDocSeller,1)
                } else {
                    activeColor(etNumDocSeller,0)
                }

                etDateDocSeller.text = seller.datedoc
                if(seller.datedoc.isNotEmpty()) {
                    activeColor(etDateDocSeller, 1)
                } else {
                    activeColor(etDateDocSeller,0)
                }

                tvSumDoc.text = "${"%d.%02d".format(summaDoc / 100, summaDoc % 100)} р."
                // summaNDS is not reset here, so a VAT entered earlier stays displayed across
                // reloads.
                if(summaNDS > 0){
                    tvNds.text = "${"%d.%02d".format(summaNDS / 100, summaNDS % 100)} р."
                    activeColor(tvNds, 1)
                }else{
                    tvNds.text = ""
                    activeColor(tvNds,0)
                }

            }else{
                updateSummaZakaz()
            }
            if (sellerPrices.size>0) {
                sortSellerPrices()
                for (sp in sellerPrices) {
                    insertPrice(sp)
                }
            }

        }
    }

    fun cleanDocSeller(){
            // Removes only the row views. The seller, lines and totals held in fields stay as they
            // were.
            linDocSeller.removeAllViews()
    }

    /**
     * Inflates one row with the container as parent for layout parameters and appends it at the
     * end. Non-order types show quantity, sum and date in green when set, and an orange price when
     * the line also has an order quantity. Order mode shows only the order quantity and its
     * computed sum.
     */
    private fun insertPrice(sp: SellerPrice) {
        val priceItemView: View = ltInflater.inflate(R.layout.seller_doc_item, linDocSeller, false)
        val ll: LinearLayout = priceItemView.findViewById(R.id.linDocItem)
        val brand: TextView = priceItemView.findViewById(R.id.tvSellerProductName)
        val price: TextView = priceItemView.findViewById(R.id.tvSellerProductPrice)
        val colPrice: TextView = priceItemView.findViewById(R.id.etDocProductCol)
        val summaPrice: TextView = priceItemView.findViewById(R.id.etDocProductSumma)
        val datePrice: TextView = priceItemView.findViewById(R.id.etDateReal)

        brand.text = sp.name
        price.text = "${"%d.%02d".format(sp.price / 100, sp.price % 100)}"
        // Every type above 1 uses this receipt-style row, not only the receipt type.
        if (tipDoc>1){ //поступление
            if(sp.col>0) {
                colPrice.text = sp.col.toString()
                activeColor(ll,1)
                activeColor(colPrice,1)
            }
            if(sp.summa>0) {
                summaPrice.text = "${"%d.%02d".format(sp.summa / 100, sp.summa % 100)}"
                activeColor(summaPrice,1)
            }
            if(sp.rdate.isNotEmpty()) {
                datePrice.text = sp.rdate
                activeColor(datePrice,1)
            }
            if(sp.zakaz>0) activeColor(price,2)
            // brand name
            brand.setOnClickListener(SellerDocFragmentLambda3(this, colPrice, summaPrice, datePrice, sp, ll))
            // colPrice
            colPrice.setOnClickListener{
                editText = colPrice
                summaText = summaPrice
                dateText = datePrice
                sellerPriceEdit = sp
                editLinear = ll
                tipText = "amount"
                mAct.editedText1 = "Количество"
                mAct.editedText2 = sp.name
                onButtonPressed("set keyboard edited")
                onButtonPressed("set keyboard key")
                activeColor(colPrice,3)
            }
            // summaPrice TextView
            summaPrice.setOnClickListener{
                // The check uses the displayed quantity text, not sp.col. With no quantity shown,
                // sum entry falls back to quantity entry, so a sum cannot be entered before a
                // quantity.
                if(colPrice.text.isNotEmpty()) {
                    editText = colPrice
                    summaText = summaPrice
                    dateText = datePrice
                    sellerPriceEdit = sp
                    editLinear = ll
                    tipText = "summa"
                    mAct.editedText1 = "Сумма"
                    mAct.editedText2 = sp.name
                    onButtonPressed("set keyboard edited")
                    onButtonPressed("set keyboard key")
                    activeColor(summaPrice,3)
                }else{
                    editText = colPrice
                    summaText = summaPrice
                    dateText = datePrice
                    sellerPriceEdit = sp
                    editLinear = ll
                    tipText = "amount"
                    mAct.editedText1 = "Количество"
                    mAct.editedText2 = sp.name
                    onButtonPressed("set keyboard edited")
                    onButtonPressed("set keyboard key")
                    activeColor(colPrice,3)
                }
            }
            // date TextView
            datePrice.setOnClickListener{
                // Without a shown quantity the date cannot be set. The line's sell-by date is
                // cleared and saved, and quantity entry opens instead.
                if(colPrice.text.isNotEmpty()) {
                    editText = colPrice
                    summaText = summaPrice
                    dateText = datePrice
                    sellerPriceEdit = sp
                    editLinear = ll
                    tipText = "date"
                    mAct.editedText1 = "Срок реализации"
                    mAct.editedText2 = sp.name
                    onButtonPressed("set keyboard edited")
                    onButtonPressed("set keyboard date")
                    activeColor(datePrice,3)
                } else {
                    sp.rdate = ""
                    sp.saveToBase(ctx)
                    editText = colPrice
                    summaText = summaPrice
                    dateText = datePrice
                    sellerPriceEdit = sp
                    editLinear = ll
                    tipText = "amount"
                    mAct.editedText1 = "Количество"
                    mAct.editedText2 = sp.name
                    onButtonPressed("set keyboard edited")
                    onButtonPressed("set keyboard key")
                    activeColor(colPrice,3)
                }
            }
        } else { // заказ
            if (sp.zakaz > 0) {
                activeColor(price,2)
                colPrice.text = sp.zakaz.toString()
                activeColor(ll,2)
                activeColor(colPrice,2)
                // The order row sum is worked out for display only and is not stored. Example:
                // zakaz 4, price 2500 per pricecol 1 gives 10000 (100.00); pricecol 0 gives 0.
                val summaTemp = if (sp.pricecol != 0) sp.zakaz * sp.price / sp.pricecol else 0
                summaPrice.text = "${"%d.%02d".format(summaTemp / 100, summaTemp % 100)}"
                activeColor(summaPrice,2)
            }
            // colPrice
            colPrice.setOnClickListener {
                editText = colPrice
                summaText = summaPrice
                dateText = datePrice
                sellerPriceEdit = sp
                editLinear = ll
                tipText = "zakaz"
                mAct.editedText1 = "Количество заказа"
                mAct.editedText2 = sp.name
                onButtonPressed("set keyboard edited")
                onButtonPressed("set keyboard key")
                activeColor(colPrice,3)
            }
        }
        linDocSeller.addView(priceItemView)
    }

    /**
     * Appends a receipt-style row whatever tipDoc is, and at once makes it the row being edited
     * with tipText "amount". Only "set keyboard edited" is sent, with no keyboard-kind message.
     * Unlike insertPrice, sum and date taps open their own entry even with no quantity.
     */
    fun insertPriceAndEdit(sp: SellerPrice){
        val priceItemView: View = ltInflater.inflate(R.layout.seller_doc_item, linDocSeller, false)
        val ll: LinearLayout = priceItemView.findViewById(R.id.linDocItem)
        val brand: TextView = priceItemView.findViewById(R.id.tvSellerProductName)
        val price: TextView = priceItemView.findViewById(R.id.tvSellerProductPrice)
        val colPrice: TextView = priceItemView.findViewById(R.id.etDocProductCol)
        val summaPrice: TextView = priceItemView.findViewById(R.id.etDocProductSumma)
        val datePrice: TextView = priceItemView.findViewById(R.id.etDateReal)

        brand.text = sp.name
        datePrice.text = sp.rdate
        price.text = "${"%d.%02d".format(sp.price / 100, sp.price % 100)}"
        // A line without a quantity has its sum and sell-by date cleared and saved before the row
        // is drawn, so a leftover sum or date is never shown.
        if(sp.col>0){
            activeColor(ll,1)
            activeColor(colPrice,1)
        }else{
            sp.summa = 0
            sp.rdate = ""
            sp.saveToBase(ctx)
            datePrice.text = ""
        }
        if(sp.summa>0) {
            summaPrice.text = "${"%d.%02d".format(sp.summa / 100, sp.summa % 100)}"
            activeColor(summaPrice,1)
        }

        if(sp.rdate.isNotEmpty()) {
            datePrice.text = sp.rdate
            activeColor(datePrice,1)
        }
        // brand name
        brand.setOnClickListener{
            editText = colPrice
            summaText = summaPrice
            dateText = datePrice
            sellerPriceEdit = sp
            editLinear = ll
            tipText = "amount"
            mAct.editedText1 = "Количество"
            mAct.editedText2 = sp.name
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")
            activeColor(colPrice,3)
        }
        // colPrice
        colPrice.setOnClickListener{
            editText = colPrice
            summaText = summaPrice
            dateText = datePrice
            sellerPriceEdit = sp
            editLinear = ll
            tipText = "amount"
            mAct.editedText1 = "Количество"
            mAct.editedText2 = sp.name
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")
            activeColor(colPrice,3)
        }
        // summaPrice TextView
        summaPrice.setOnClickListener{
            editText = colPrice
            summaText = summaPrice
            dateText = datePrice
            sellerPriceEdit = sp
            editLinear = ll
            tipText = "summa"
            mAct.editedText1 = "Сумма"
            mAct.editedText2 = sp.name
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard key")
            activeColor(summaPrice,3)

        }
        // date TextView
        datePrice.setOnClickListener{
            editText = colPrice
            summaText = summaPrice
            dateText = datePrice
            sellerPriceEdit = sp
            editLinear = ll
            tipText = "date"
            mAct.editedText1 = "Срок реализации"
            mAct.editedText2 = sp.name
            onButtonPressed("set keyboard edited")
            onButtonPressed("set keyboard date")
            activeColor(datePrice,3)
        }

        linDocSeller.addView(priceItemView)
        editText = colPrice
        tipText = "amount"
        sellerPriceEdit = sp
        summaText = summaPrice
        dateText = datePrice
        editLinear = ll
        mAct.editedText1 = "Количество"
        mAct.editedText2 = sp.name
        onButtonPressed("set keyboard edited")
    }

    /**
     * Does nothing unless mAct.printerPresent. It re-reads the seller, lines and total from the
     * database, builds the document text into the printer's command list and hands the printer to
     * mAct.addPrinter.
     */
    fun createCheck(){
        if(mAct.printerPresent) {
            val printer = Printer().getFromBase(mAct.cafe.printer, ctx)
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)

            seller = Seller().getFromBase(mAct.numerator.numSellerSelect,ctx)
            // The default date and the "б/н" number are placed on the loaded seller only for
            // printing. Nothing in this method saves them.
            if(seller.datedoc.isEmpty()) seller.datedoc = DateUtils.getCurrentDate("dd.MM.yyyy")
            if(seller.numdoc.isEmpty()) seller.numdoc = "б/н"

            sellerPrices = SellerPrice.getFromBaseList(ctx, mAct.numerator.numSellerSelect)
            summaDoc = SellerPrice.sumSellerDoc(ctx,seller.sid)

            printer.addText("------------------------------------------------\n", 0, "center")
            // Order mode (1) has no branch here, so no title line is printed for it.
            when(tipDoc){
                2 -> printer.addText("Поступление\n", 17, "center")
                5 -> printer.addText("Возврат\n", 17, "center")
                6 -> printer.addText("Обмен\n", 17, "center")
                7 -> printer.addText("Бонус\n", 17, "center")
            }
            printer.addText(seller.name + " " + seller.phone + "\n", 0, "center")
            printer.addText("по накладной ${seller.numdoc} от ${seller.datedoc}\n", 0, "center")
            printer.addText("Кассир ${mAct.numerator.kassirLastName}\n", 0, "left")
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addText(" Наименование                   Кол-во    Сумма \n", 0, "center")
            printer.addText("------------------------------------------------\n", 0, "center")
            val sizeSp: Int = sellerPrices.size

            // Only lines with a quantity are printed, but the number comes from the position in
            // the whole list. Example: col 2, 0, 1 print as "1." and "3.".
            for (i in 0 until sizeSp) {
                val sp = sellerPrices.get(i)
                if(sp.col>0){
                    var textPrint = "${i+1}. ${sp.name}"
                    val printPrice = "%d.%02d".format(sp.summa / 100, sp.summa % 100)
                    val printColPrice = sp.col.toString()
                    val printPriceL = Printer.probelCheck(printPrice, 9) + printPrice
                    val printColPriceL = Printer.probelCheck(printColPrice, 7) + printColPrice
                    // The name column is cut or padded to 32 characters. With the 7-character
                    // quantity and 9-character sum columns, each line fills the 48 characters of
                    // the separator lines.
                    textPrint = if (textPrint.length > 32)
                        textPrint.substring(0,32)
                    else
                        textPrint + Printer.probelCheck(textPrint, 32)
                    printer.addText("$textPrint$printColPriceL$printPriceL\n", 0, "left")
                }
            }
            val printPriceZakaz = "%d.%02d".format(summaDoc / 100, summaDoc % 100)
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addText("СУММА: ${Printer.probelCheck("СУММА: $printPriceZakaz", 24)}$printPriceZakaz"+"\n", 17,"right")
            printer.addText("------------------------------------------------\n", 0, "center")
            printer.addPrintCut()

            mAct.addPrinter(printer)

        }
    }

    /**
     * The messages used here are "back", "set keyboard edited", "set keyboard nds", "set keyboard
     * date" and "set keyboard key".
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    companion object {
        /**
         * Opens quantity entry for a receipt row: the row's views and price line become the ones
         * edited.
         */
        @JvmStatic
        fun handleClick(fragment: SellerDocFragment, colPrice: TextView, summaPrice: TextView, datePrice: TextView,
                        sp: SellerPrice, ll: LinearLayout, view: View) = with(fragment) {
                editText = colPrice
                summaText = summaPrice
                dateText = datePrice
                sellerPriceEdit = sp
                editLinear = ll
                tipText = "amount"
                mAct.editedText1 = "Количество"
                mAct.editedText2 = sp.name
                onButtonPressed("set keyboard edited")
                onButtonPressed("set keyboard key")
                activeColor(colPrice,3)
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity arrives here as the context. If it does not implement the listener,
        // attaching fails with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared, so that messages sent after detaching are dropped and the activity is not held.
        mListener = null
    }

}
