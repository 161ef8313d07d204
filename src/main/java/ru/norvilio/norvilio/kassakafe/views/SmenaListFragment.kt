/*
 * Builds a vertical list of shift rows, one per stored shift, and highlights the row whose number
 * matches the selection held in the activity's numerator. onCreate loads the shifts and the
 * selected number before onCreateView draws them. Tapping a row stores the new selection, saves
 * the numerator, notifies the host through the listener bound in onAttach, then redraws.
 * updateSmenaList re-reads the shifts from storage and redraws.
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
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Smena

/**
 * A [Fragment] that lists shifts and lets the user select one.
 */
class SmenaListFragment : Fragment() {
    lateinit var mAct: MainActivity
    lateinit var smenas: ArrayList<Smena>
    lateinit var linSmenas: LinearLayout
    lateinit var ltInflater: LayoutInflater
    /**
     * Number of the selected shift. Rows whose numSmena string equals this are highlighted, so 0
     * highlights nothing unless some shift is numbered 0.
     */
    private var smenaId = 0
    lateinit var ctx: Context
    /**
     * A single Personal is reused for every row: getFromBase refills it for each shift, so
     * lastName must be read right after each load.
     */
    lateinit var personal: Personal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not a MainActivity.
        mAct = getActivity() as MainActivity
        ctx = mAct.applicationContext
        smenaId = mAct.numerator.numSmenaSelect
        smenas = Smena.getFromBaseList(ctx)
        personal = Personal()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        linSmenas = view.findViewById<LinearLayout>(R.id.linList)
        for (smena in smenas) {
            val smenaItem = inflater.inflate(R.layout.smena_item, linSmenas, false)
            val tvNumSmena = smenaItem.findViewById<TextView>(R.id.tvNumSmena)
            val tvOpenDate = smenaItem.findViewById<TextView>(R.id.tvSmenaOpenData)
            val tvCloseData = smenaItem.findViewById<TextView>(R.id.tvSmenaCloseData)
            val tvKassir = smenaItem.findViewById<TextView>(R.id.tvSmenaKassir)
            // Compares both numbers as strings. For example, numSmena 5 and smenaId 5 both give
            // "5", so that row gets the active colour.
            if (smena.numSmena.toString() == smenaId.toString()) {
                smenaItem.setBackgroundColor(resources.getColor(R.color.menuActivItem))
            }
            tvNumSmena.text = "#" + smena.numSmena
            tvOpenDate.text = smena.openDate
            tvCloseData.text = smena.closeDate
            personal.getFromBase(smena.idKassir, ctx)
            tvKassir.text = personal.lastName
            // Click order: update the field, copy it to the numerator, persist it, notify the host
            // with "smena", then redraw so the highlight moves to this row.
            smenaItem.setOnClickListener {
                smenaId = smena.numSmena
                mAct.numerator.numSmenaSelect = smenaId
                mAct.numerator.saveToBase(ctx)
                onButtonPressed("smena")
                reloadView()
            }
            linSmenas.addView(smenaItem)
        }
        return view
    }

    /**
     * Rebuilds the rows inside the existing view. getView()!! throws if this is called before
     * onCreateView or after the view is destroyed. removeAllViews runs first so rows are not added
     * twice.
     */
    fun reloadView() {
        ltInflater = layoutInflater
        val view = getView()!!
        linSmenas = view.findViewById<LinearLayout>(R.id.linList)
        linSmenas.removeAllViews()
        for (smena in smenas) {
            val smenaItem = ltInflater.inflate(R.layout.smena_item, linSmenas, false)
            val tvNumSmena = smenaItem.findViewById<TextView>(R.id.tvNumSmena)
            val tvOpenDate = smenaItem.findViewById<TextView>(R.id.tvSmenaOpenData)
            val tvCloseData = smenaItem.findViewById<TextView>(R.id.tvSmenaCloseData)
            val tvKassir = smenaItem.findViewById<TextView>(R.id.tvSmenaKassir)
            if (smena.numSmena.toString() == smenaId.toString()) {
                smenaItem.setBackgroundColor(resources.getColor(R.color.menuActivItem))
            }
            tvNumSmena.text = "#" + smena.numSmena
            tvOpenDate.text = smena.openDate
            tvCloseData.text = smena.closeDate
            personal.getFromBase(smena.idKassir, ctx)
            tvKassir.text = personal.lastName
            smenaItem.setOnClickListener {
                smenaId = smena.numSmena
                mAct.numerator.numSmenaSelect = smenaId
                mAct.numerator.saveToBase(ctx)
                onButtonPressed("smena")
                reloadView()
            }
            linSmenas.addView(smenaItem)
        }
    }

    /**
     * Re-reads the shifts from storage so new or changed shifts appear, then redraws. This needs
     * ctx set in onCreate and a live view.
     */
    fun updateSmenaList() {
        smenas = Smena.getFromBaseList(ctx)
        reloadView()
    }

    //region Выполнение связи между Основной активити и Фрагментом повторить для всех вью фрагментов
    private var mListener: OnFragmentInteractionListener? = null
    override fun onStop() {
        super.onStop()
    }

    /**
     * The host must implement OnFragmentInteractionListener, otherwise attaching throws a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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

    /**
     * Does nothing while the fragment is detached, since onDetach clears mListener.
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
