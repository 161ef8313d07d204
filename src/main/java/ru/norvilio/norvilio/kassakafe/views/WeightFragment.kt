/*
 * Shows the product, option and weight that the hosting MainActivity currently holds, and offers a
 * back button and a label-print button. All data and the print action come from that activity,
 * which onCreate casts to MainActivity, so the fragment works only inside it. The context must
 * also implement OnFragmentInteractionListener or attaching fails. reloadView reads the views
 * bound in onCreateView, so it must run after that.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R

class WeightFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Set in onCreate, so any use before then throws for an uninitialized lateinit property.
     */
    lateinit var mAct: MainActivity
    lateinit var ctx: Context

    lateinit var tvNameProduct : TextView
    lateinit var tvNameOption : TextView
    lateinit var tvWeight : TextView

    lateinit var btPrint : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_weight, container, false)
        var btBack: Button = view.findViewById(R.id.btBack)
        // The activity receives the string "back" through the listener and decides the navigation.
        btBack.setOnClickListener {
            onButtonPressed("back")
        }
        tvNameProduct = view.findViewById(R.id.tvProductName)
        tvNameOption = view.findViewById(R.id.tvProductOption)

        tvWeight = view.findViewById(R.id.tvWeight)

        btPrint = view.findViewById(R.id.btPrint)
        // The click does nothing unless all three checks pass, for example when wsend is empty.
        btPrint.setOnClickListener {
            // Only send to the label printer when it is available and a weight has been read
            if (mAct.printerLabel && mAct.weightPresent && mAct.wsend.isNotEmpty())
                mAct.steekProduct()
        }
        return view
    }

    /**
     * Calling this before onCreateView throws, since the text views are still uninitialized.
     */
    fun reloadView(){
        var product = mAct.product
        tvNameProduct.setText(product?.name)
        var option = mAct.option
        tvNameOption.setText(option?.opt)
        tvWeight.setText(mAct.weightSendValue)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context makes the attach throw a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() +
                    " должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, onButtonPressed becomes a no-op because the listener is called through a
        // safe call.
        mListener = null
    }

    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
