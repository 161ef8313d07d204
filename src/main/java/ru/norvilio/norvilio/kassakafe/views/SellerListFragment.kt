/*
 * Shows the sellers loaded from the local base as a list of rows, and reports a tap on a row to
 * the hosting activity. onCreate takes MainActivity and loads the seller list. onCreateView
 * inflates the layout and calls makeView, which rebuilds every row. onAttach requires the host to
 * implement the listener interface, and onDetach clears it. A tap stores the seller id on
 * mainActivity.numerator, saves it, signals the host and redraws the list.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Seller
import ru.norvilio.norvilio.kassakafe.models.SellerPrice

class SellerListFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null

    lateinit var linSellers: LinearLayout
    lateinit var sellers: ArrayList<Seller>
    lateinit var ctx: Context
    lateinit var mainActivity: MainActivity
    lateinit var v: View
    lateinit var ltInflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity
        ctx = mainActivity.applicationContext!!
        sellers = Seller.getFromBaseList(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_list, container, false)
        (v.findViewById(R.id.tvMenuTextList) as TextView).setText("Поставщики")
        ltInflater = inflater
        linSellers = v.findViewById(R.id.linList) as LinearLayout
        makeView()
        return v
    }

    fun makeView() {
        // makeView runs again after each click, so old rows must be cleared or they would be added
        // twice.
        linSellers.removeAllViews()
        var view: View
        for (seller in sellers) {
            view = ltInflater.inflate(R.layout.seller_item, linSellers, false)
            val tvSeller: TextView = view.findViewById(R.id.tvSeller)
            val tvSellerPhone: TextView = view.findViewById(R.id.tvSellerPhone)
            val tvSellerBalance: TextView = view.findViewById(R.id.tvSellerBalance)
            // The ids are compared as strings, so their types need not match. The selected seller
            // gets the active colour and skips the document sum. Any other seller turns light
            // green only if its sum is above zero, so a sum of 0 keeps the default background.
            if (mainActivity.numerator.numSellerSelect.toString() == seller.sid.toString())
                view.setBackgroundColor(resources.getColor(R.color.menuActivItem))
            else {
                val sum = SellerPrice.sumSellerDoc(ctx, seller.sid)
                if (sum > 0) view.setBackgroundColor(resources.getColor(R.color.lightGreen))
            }
            // This check is separate from selection: the name cell turns orange whenever the order
            // sum is above zero.
            val sum = SellerPrice.sumSellerZakaz(ctx, seller.sid)
            if (sum > 0) tvSeller.setBackgroundColor(resources.getColor(R.color.lightOrange))
            tvSeller.setText(seller.name)
            tvSellerPhone.setText(seller.phone)
            tvSellerBalance.setText(seller.balance)
            // The id is saved before the host is notified, and the redraw then moves the highlight
            // to this row.
            view.setOnClickListener {
                mainActivity.numerator.numSellerSelect = seller.sid
                mainActivity.numerator.saveToBase(ctx)
                onButtonPressed("open sellerdoc")
                makeView()
            }
            linSellers.addView(view)
        }
    }


    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This fails at attach time rather than later, when onButtonPressed is first used.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    /**
     * Does nothing while the fragment is detached, because mListener is null.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }
}
