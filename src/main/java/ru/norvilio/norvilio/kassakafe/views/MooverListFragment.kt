/*
 * Shows the recipients loaded from the database as a list of rows, highlighting the one whose mid
 * equals the host activity's numerator.numMooverSelect. Tapping a row stores that mid in the
 * numerator, saves it, sends "open mooverdoc" and then "open keyboard" to the host, and rebuilds
 * the rows through reloadView. The host must be a MainActivity, because onCreate casts to it, and
 * must implement OnFragmentInteractionListener, which onAttach checks before onCreate runs.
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
import ru.norvilio.norvilio.kassakafe.models.Moover

class MooverListFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed quietly drops messages while the
     * fragment is detached.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mainActivity:MainActivity
    lateinit var context1: Context
    lateinit var ltInflater:LayoutInflater
    lateinit var linSellers:LinearLayout
    lateinit var moovers:ArrayList<Moover>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the hosting activity is not a MainActivity.
        mainActivity=activity as MainActivity
        context1 = mainActivity.getApplicationContext()

        // The list is loaded once per fragment instance, and reloadView reuses it, so rows never
        // reflect database changes made after onCreate.
        moovers = Moover.getFromBaseList(context1)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        var tv:TextView

        val mnu = view.findViewById<TextView>(R.id.tvMenuTextList)
        mnu.text = "Получатели"

        linSellers = view.findViewById<LinearLayout>(R.id.linList)

        for (moover in moovers){

            // The row is inflated with attachToRoot false, so it joins linSellers only through the
            // addView call at the end of the loop.
            var ln = inflater.inflate(R.layout.seller_item,linSellers,false)

            // Highlight the currently selected recipient
            if (mainActivity.numerator.numMooverSelect.toString() == moover.mid.toString()) ln.setBackgroundColor(resources.getColor(R.color.menuActivItem))

            tv = ln.findViewById<TextView>(R.id.tvSeller)
            val tvphone:TextView = ln.findViewById<TextView>(R.id.tvSellerPhone)

            tv.text = moover.name
            tvphone.text = moover.phone

            // The mid is saved before the host is notified, so the host can read the new selection
            // while handling both messages.
            ln.setOnClickListener {
                mainActivity.numerator.numMooverSelect = moover.mid
                mainActivity.numerator.saveToBase(context1)
                onButtonPressed("open mooverdoc")
                onButtonPressed("open keyboard")
                reloadView()
            }
            linSellers.addView(ln)
        }


        return view
    }

    /**
     * Throws all rows away and builds them again from moovers, so only the newly selected row
     * keeps the highlight.
     */
    fun reloadView(){
        ltInflater = getLayoutInflater()
        var ln:View
        // This fails if it is called before onCreateView or after the fragment's view has been
        // destroyed.
        var view = view!!
        linSellers = view.findViewById<LinearLayout>(R.id.linList)
        linSellers.removeAllViews()
        for (moover in moovers){
            ln = ltInflater.inflate(R.layout.seller_item,linSellers,false)

            // Both ids are compared as text, so for example 5 and "5" count as the same selection.
            if (mainActivity.numerator.numMooverSelect.toString() == moover.mid.toString()) ln.setBackgroundColor(resources.getColor(R.color.menuActivItem))

            var tv:TextView = ln.findViewById<TextView>(R.id.tvSeller)
            val tvphone:TextView = ln.findViewById<TextView>(R.id.tvSellerPhone)

            tv.text = moover.name
            tvphone.text = moover.phone

            // Like the handler built in onCreateView, this one also sends "open keyboard".
            ln.setOnClickListener {
                mainActivity.numerator.numMooverSelect = moover.mid
                mainActivity.numerator.saveToBase(context1)
                onButtonPressed("open mooverdoc")
                onButtonPressed("open keyboard")
                reloadView()
            }
            linSellers.addView(ln)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Forwards the link string to the host; the host decides what each string does.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }


    interface OnFragmentInteractionListener {

        fun onFragmentInteraction(link: String)
    }
}
