/*
 * Shows one product and the option selected in MainActivity, lets the user shift the product's
 * list position and send that position and a new option price to the server, and lists the
 * option's barcodes with a delete action for each. The product, option and barcodes are read from
 * the activity and local storage in onCreate and onCreateView, and read again by reloadView after
 * every change. The host must implement OnFragmentInteractionListener, because onAttach enforces
 * it, and must have option and product set before this fragment is created. Changes to position
 * are reported back to the host through onButtonPressed.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.SendPosition
import ru.norvilio.norvilio.kassakafe.models.SendPrice

class OptionFragment : Fragment() {
    private var smena_id = 0
    lateinit var btSetPrice: Button
    lateinit var btSetPosition: Button
    lateinit var mainActivity: MainActivity
    lateinit var option: Option
    lateinit var product: Item
    lateinit var etPrice: EditText
    lateinit var context1: Context
    lateinit var tvNameProduct: TextView
    lateinit var tvNameOption: TextView
    lateinit var tvPosition: TextView
    lateinit var btUp: Button
    lateinit var btDown: Button

    lateinit var nameOrders: Button
    lateinit var linBasket: LinearLayout
    lateinit var ltInflater: LayoutInflater

    lateinit var barcodes: ArrayList<Barcode>

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onButtonPressed silently drops
     * events.
     */
    private var mListener: OnFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is assumed to be MainActivity; any other activity makes this cast throw, and a
        // null option makes the next lines throw.
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext
        smena_id = mainActivity.numerator.smena
        barcodes = Barcode.getBarcodes(mainActivity.option!!.optid.toString(), context1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_option, container, false)

        nameOrders = view.findViewById(R.id.tvMenuTextOrders)
        val btBack = view.findViewById<Button>(R.id.btBack)
        //генерируем событие для родителей по нажатию кнопки
        btBack.setOnClickListener { onButtonPressed("back") }
        nameOrders.text = "Штрихкоды"
        //отображаем товар, опцию, номер позиции для данной опции
        tvNameProduct = view.findViewById(R.id.tvProductName)
        tvNameOption = view.findViewById(R.id.tvProductOption)
        tvPosition = view.findViewById(R.id.tvNumPosition)
        btSetPosition = view.findViewById(R.id.btSavePosition)
        btSetPrice = view.findViewById(R.id.btSetPrice)
        etPrice = view.findViewById(R.id.etPrice)
        btUp = view.findViewById(R.id.btUp)
        btDown = view.findViewById(R.id.btDown)
        option=mainActivity.option!!
        product = mainActivity.product!!
        tvNameProduct.text = product.name
        tvNameOption.text = option.opt
        tvPosition.text = product.pos.toString()
        // Prices are held as integer hundredths, so 12345 shows as "123.45" and 5 shows as "0.05".
        etPrice.setText(String.format("%d.%02d", option.price / 100, option.price % 100))
        btDown.setOnClickListener {
            // Moving down means a larger position number; the change is saved locally first, then
            // the screen is refreshed, then the host gets "reNew" so it can refresh as well.
            product.pos=product.pos + 1
            product.updatePosition(context1)
            reloadView()
            onButtonPressed("reNew")
        }
        btUp.setOnClickListener {
            // The guard keeps the position from going below zero through this button.
            if (product.pos > 0) {
                product.pos=product.pos - 1
                product.updatePosition(context1)
                reloadView()
                onButtonPressed("reNew")
            }
        }
        btSetPosition.setOnClickListener {
            // Only the product id and current position are filled in here; the activity does the
            // actual sending.
            val sendPosition = SendPosition.getForSend(context1)
            sendPosition.prodid=product.id
            sendPosition.pos=product.pos
            mainActivity.sendPositionToServer(sendPosition)
        }
        btSetPrice.setOnClickListener {
            val strPrice = etPrice.getText().toString()
            var price = strPrice
            // Converts the typed text to hundredths by joining whole and fractional digits padded
            // or cut to two places: "12.5" becomes "1250", "12.345" becomes "1234", "12." and "12"
            // both become "1200". Text that is not digits after this, such as an empty field,
            // makes toInt throw NumberFormatException.
            if (price.contains(".")) {
                val after = price.split("\\.".toRegex(), 2).toTypedArray()
                if (after[1].length > 2) {
                    after[1] = after[1].substring(0, 2)
                } else if (after[1].length == 1) {
                    after[1] = after[1] + "0"
                } else if (after[1].length == 0) {
                    after[1] = "00"
                }
                price = after[0] + after[1]
            } else {
                price += "00"
            }
            val sendPrice = SendPrice.getForSend(context1)
            // The price is keyed by the option id, not the product id.
            sendPrice.priceid = option.optid
            sendPrice.cena = price.toInt()
            mainActivity.sendPriceToServer(sendPrice)
        }

        linBasket = view.findViewById(R.id.linOrders)
        // Each barcode gets its own row, and tapping a row opens the delete confirmation for that
        // barcode.
        if (barcodes.size > 0) {
            for (barcode in barcodes) {
                val barcodeView = inflater.inflate(R.layout.barcode_item, linBasket, false)
                val tvBarcode: TextView
                tvBarcode = barcodeView.findViewById(R.id.tvBarcode)
                tvBarcode.text = barcode.code
                barcodeView.setOnClickListener { v: View? -> showAlertBarcode(barcode) }
                linBasket.addView(barcodeView)
            }
        }
        return view
    }

    /**
     * Re-reads barcodes, option and product so the screen matches what was just saved or deleted;
     * it needs the fragment's view to exist, otherwise getView()!! throws.
     */
    fun reloadView() {
        barcodes=Barcode.getBarcodes(mainActivity.option!!.optid.toString(), context1)
        option=mainActivity.option!!
        product=mainActivity.product!!
        tvPosition.text = product.pos.toString()
        tvNameProduct.text = product.name
        tvNameOption.text = option.opt
        etPrice.setText(String.format("%d.%02d", option.price / 100, option.price % 100))

        val view: View = getView()!!
        ltInflater = layoutInflater
        linBasket = view.findViewById(R.id.linOrders)
        // Old rows are cleared first, so rebuilding does not duplicate barcodes.
        linBasket.removeAllViews()
        if (barcodes.size > 0) {
            for (barcode in barcodes) {
                val barcodeView: View =
                    ltInflater.inflate(R.layout.barcode_item, linBasket, false)
                val tvBarcode: TextView
                tvBarcode = barcodeView.findViewById(R.id.tvBarcode)
                tvBarcode.text = barcode.code

                barcodeView.setOnClickListener { v: View? -> showAlertBarcode(barcode) }
                linBasket.addView(barcodeView)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; "Да" deletes the barcode from the
     * local base, then asks the activity to delete it on the server, then rebuilds the list, and
     * "Нет" does nothing.
     */
    fun showAlertBarcode(barcode: Barcode){
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Удаление штрихкода")
            .setMessage("Удалить штрихкод для товара "+product.name+"?")
            .setCancelable(false)
            .setPositiveButton(
                "Да"
            ) { dialog, id ->
                barcode.delFromBase(context1)
                mainActivity.delFromServerBarcode(barcode)
                reloadView()
            }
            .setNegativeButton(
                "Нет"
            ) { dialog, id -> }

        val alert = builder.create()
        alert.show()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time if the host cannot receive the "back" and "reNew" events.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " должен реализовывать интерфейс OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    // Этой вот штукой мы в главной активности подцепляеся к классу фрагмента.
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    /**
     * Implemented by the host activity to receive the link strings "back" and "reNew" sent from
     * this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
