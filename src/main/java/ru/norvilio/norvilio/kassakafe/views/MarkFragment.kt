/*
 * Fragment that lists scanned marks grouped by product: checkNewMark records each new serial,
 * files the mark under its product's Item, and rebuilds the rows. Three lists share state: marks
 * holds accepted serials, products holds ids already in items, and items holds the rows shown with
 * their mark counts. The host must be a MainActivity implementing OnFragmentInteractionListener;
 * the back button reports "back" and the send button calls sendToServerNow.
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
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Mark

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [MarkFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class MarkFragment : Fragment() {
    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var v :View
    lateinit var linDoc: LinearLayout
    lateinit var ltInflater: LayoutInflater
    lateinit var btBackDoc: Button
    lateinit var btSend: Button
    lateinit var tvTextDoc: Button
    /**
     * Serials already accepted; checkNewMark uses it to drop repeat scans.
     */
    var marks: ArrayList<String> = arrayListOf()
    var items: ArrayList<Item> = arrayListOf()
    /**
     * Product ids kept alongside items, used to tell whether a product already has a row.
     */
    var products: ArrayList<Int> = arrayListOf()
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException when the host is not a MainActivity.
        mAct=activity as MainActivity
        ctx=mAct.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        v= inflater.inflate(R.layout.fragment_mark, container, false)
        // Kept so reloadView can inflate rows after onCreateView returns.
        ltInflater = layoutInflater
        btBackDoc=v.findViewById(R.id.btBackDoc)
        btSend=v.findViewById(R.id.btSend)
        btBackDoc.setOnClickListener(){onButtonPressed("back")}
        btSend.setOnClickListener(){mAct.sendToServerNow()}
        linDoc = v.findViewById(R.id.linDoc)
        // Builds rows for items collected before the view existed, one inventar_item row per
        // product with its name and mark count.
        if (items.size>0)
            for (it in items) {
                val view = ltInflater.inflate(R.layout.inventar_item, linDoc, false)
                val tvDocProductName = view.findViewById<TextView>(R.id.tvSellerProductName)
                val etDocProductCol = view.findViewById<TextView>(R.id.etDocProductCol)
                tvDocProductName.setText(it.name)
                etDocProductCol.setText(it.marks.size.toString())
                linDoc.addView(view)
            }
        return v
    }

    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    /**
     * Clears and re-inflates every row from items; onCreateView must have run first, since linDoc
     * and ltInflater are lateinit.
     */
    fun reloadView() {
        linDoc.removeAllViews()
        if (items.size>0)
            for (it in items) {
                val view = ltInflater.inflate(R.layout.inventar_item, linDoc, false)
                val tvDocProductName = view.findViewById<TextView>(R.id.tvSellerProductName)
                val etDocProductCol = view.findViewById<TextView>(R.id.etDocProductCol)
                tvDocProductName.setText(it.name)
                etDocProductCol.setText(it.marks.size.toString())
                linDoc.addView(view)
            }
    }

    fun clearArray() {
        marks = arrayListOf()
        items = arrayListOf()
        products = arrayListOf()
        reloadView()
    }

    /**
     * A serial already in marks is ignored entirely. Example: scanning serials A then B for
     * product 7 gives one Item with two marks; scanning A again changes nothing. The first mark
     * goes into the passed product's own marks list, and that object becomes the stored row.
     */
    fun checkNewMark(mark: Mark, product: Item) {
        if (!marks.contains(mark.serial)) {
            marks.add(mark.serial)
            if (!products.contains(product.id)) {
                product.marks.add(mark)
                items.add(product)
                products.add(product.id)
            } else {
                // Adds the mark to each Item with this id.
                items.forEach() {
                    if (it.id == product.id) {
                        it.marks.add(mark)
                    }
                }
            }

            reloadView()
        }
    }
}
