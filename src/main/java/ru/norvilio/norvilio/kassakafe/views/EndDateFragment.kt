/*
 * Lists the records from EndDate.getEnddates, one row each, showing the product name and unit with
 * the record's col value. Each product is looked up by idprod through Item().getFromBase. Records
 * are loaded once in onCreate, and onCreateView adds their rows to linDoc. The print button hands
 * off to mAct.printEndDate, and the back button sends "back" to the host listener.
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
import ru.norvilio.norvilio.kassakafe.models.EndDate
import ru.norvilio.norvilio.kassakafe.models.Item

class EndDateFragment : Fragment() {
    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var v: View
    lateinit var endDates: ArrayList<EndDate>
    lateinit var btBackDoc: Button
    lateinit var tvTextDoc: Button
    lateinit var btPrint: Button
    lateinit var linDoc: LinearLayout
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAct = (activity as MainActivity)
        ctx= mAct.applicationContext

        // The list is loaded only here, so a recreated view shows the same records until the
        // fragment itself is created again.
        endDates = EndDate.getEnddates(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_enddate, container, false)
        btBackDoc = v.findViewById(R.id.btBackDoc)
        btPrint = v.findViewById(R.id.btPrint)
        tvTextDoc = v.findViewById(R.id.tvTextDoc)

        btBackDoc.setOnClickListener { onButtonPressed("back") }
        btPrint.setOnClickListener {
            mAct.printEndDate()
        }

        linDoc = v.findViewById(R.id.linDoc)
        // With no records, linDoc keeps only what the layout already contains.
        if(endDates.size>0) {
            for (ed in endDates) {
                // One product lookup is made per record to get its name and unit.
                val item = Item().getFromBase(ed.idprod, ctx)
                // Inflating with linDoc as parent but not attached gives the row suitable layout
                // params before addView.
                val view = inflater.inflate(R.layout.inventar_item, linDoc, false)
                val tvProduct = view.findViewById<TextView>(R.id.tvSellerProductName)
                val tvCol = view.findViewById<TextView>(R.id.etDocProductCol)
                tvProduct.text= "${item.name}, ${item.unit}"
                tvCol.text = ed.col.toString()
                linDoc.addView(view)
            }
        }
        return v
    }

    fun onButtonPressed(link : String) {
        mListener?.onFragmentInteraction(link)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching fails with a RuntimeException unless the host implements
        // OnFragmentInteractionListener.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Clearing the listener makes later button presses do nothing after detach.
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link:String)
    }
}
