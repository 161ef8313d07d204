/*
 * Shows the cash operations of the currently selected shift as rows, each with number, date,
 * cash/non-cash/discount sums and operation type. onCreate takes the host MainActivity and fetches
 * the operations for the shift held by its numerator through Kassa.getFromBaseBySmena.
 * onCreateView and reloadView build one row per operation and highlight the selected one. Tapping
 * a row stores its number, reports "kassa select" with that number to the listener set in
 * onAttach, and rebuilds the rows. updateKassaList fetches the operations again before rebuilding,
 * and reloadView needs the fragment's view to exist.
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
import ru.norvilio.norvilio.kassakafe.models.Kassa

class KassaListFragment : Fragment(){
    /**
     * Operations drawn as rows; only onCreate and updateKassaList replace it, while reloadView
     * just redraws it.
     */
    lateinit var kassas: ArrayList<Kassa>
    lateinit var context1: Context

    lateinit var mainActivity: MainActivity
    lateinit var linKassa: LinearLayout
    /**
     * Number of the highlighted operation; it starts at 0, so an operation numbered 0 is
     * highlighted before any tap.
     */
    private var selectedOrder: Int = 0
    lateinit var ltInflater: LayoutInflater
    var smenaId = 0
    var mListener: KassaListFragment.OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException under any other host activity; onAttach has already
        // run here, so activity is set.
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext
        smenaId = mainActivity.numerator.numSmenaSelect
        kassas = Kassa.getFromBaseBySmena(smenaId, context1)
        selectedOrder = 0
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_list, container, false)
        val tvMenu = view.findViewById<TextView>(R.id.tvMenuTextList)
        tvMenu.text = "Журнал операций. смена:$smenaId"

        linKassa = view.findViewById<LinearLayout>(R.id.linList)
        for (kassa in kassas) {
            val item = inflater.inflate(R.layout.kassa_item, linKassa, false)
            val tvNum = item.findViewById<TextView>(R.id.tvNumKassa)
            val tvData = item.findViewById<TextView>(R.id.tvDataKassa)
            val tvSumma = item.findViewById<TextView>(R.id.tvSummaOper)
            val tvTip = item.findViewById<TextView>(R.id.tvTipOper)
            val num = kassa.num.toString()
            tvNum.text = "#$num"
            tvData.text = kassa.date
            // Sums are held as integer kopecks and shown as rubles with two digits, e.g. 12345
            // becomes "123.45". The cash sum keeps its sign, e.g. -5 gives "-0.05".
            val prNal = String.format("%s%d.%02d", if (kassa.sumNal < 0) "-" else "", Math.abs(kassa.sumNal) / 100, Math.abs(kassa.sumNal) % 100)
            // Same kopeck-to-ruble split as the cash sum, e.g. 250 gives "2.50".
            val prBez = String.format("%d.%02d",kassa.sumBeznal/100,kassa.sumBeznal%100)
            val prSkid = String.format("%d.%02d",kassa.sumSkidka/100,kassa.sumSkidka%100)
            tvSumma.text = "$prNal/$prBez/$prSkid"
            // Type codes 0 to 4 map to deposit, sale, expense, collection and refund; any other
            // code leaves the label as inflated.
            when(kassa.tip){
                0 -> tvTip.text = "внесение"
                1 -> tvTip.text = "продажа"
                2 -> tvTip.text = "расход"
                3 -> tvTip.text = "инкассация"
                4 -> tvTip.text = "возврат"
            }
            if (kassa.num == selectedOrder) {
                item.setBackgroundColor(resources.getColor(R.color.menuActivItem))
            }
            // The whole list is rebuilt after the tap so the highlight moves from the old row to
            // this one.
            item.setOnClickListener {
                selectedOrder = kassa.num
                onButtonPressed("kassa select",num)
                reloadView()
            }
            linKassa.addView(item)
        }
        return view
    }

    fun reloadView(){
        // Only the header's shift is refreshed here; kassas is not fetched again, so the rows keep
        // the old shift until updateKassaList runs.
        smenaId = mainActivity.numerator.numSmenaSelect
        ltInflater = layoutInflater
        // view!! throws if this runs before onCreateView or after the view is destroyed.
        val tvMenu = view!!.findViewById<TextView>(R.id.tvMenuTextList)
        tvMenu.text = "Журнал операций. смена:$smenaId"

        linKassa = view!!.findViewById<LinearLayout>(R.id.linList)
        // Old rows are removed first, otherwise each rebuild would append a second copy.
        linKassa.removeAllViews()
        for (kassa in kassas) {
            val item = ltInflater.inflate(R.layout.kassa_item, linKassa, false)
            val tvNum = item.findViewById<TextView>(R.id.tvNumKassa)
            val tvData = item.findViewById<TextView>(R.id.tvDataKassa)
            val tvSumma = item.findViewById<TextView>(R.id.tvSummaOper)
            val tvTip = item.findViewById<TextView>(R.id.tvTipOper)
            val num = kassa.num.toString()
            tvNum.text = "#$num"
            tvData.text = kassa.date
            val prNal = String.format("%s%d.%02d", if (kassa.sumNal < 0) "-" else "", Math.abs(kassa.sumNal) / 100, Math.abs(kassa.sumNal) % 100)
            val prBez = String.format("%d.%02d",kassa.sumBeznal/100,kassa.sumBeznal%100)
            val prSkid = String.format("%d.%02d",kassa.sumSkidka/100,kassa.sumSkidka%100)
            tvSumma.text = "$prNal/$prBez/$prSkid"
            when(kassa.tip){
                0 -> tvTip.text = "внесение"
                1 -> tvTip.text = "продажа"
                2 -> tvTip.text = "расход"
                3 -> tvTip.text = "инкассация"
                4 -> tvTip.text = "возврат"
            }
            if (kassa.num == selectedOrder) {
                item.setBackgroundColor(resources.getColor(R.color.menuActivItem))
            }
            item.setOnClickListener {
                selectedOrder = kassa.num
                onButtonPressed("kassa select",num)
                reloadView()
            }
            linKassa.addView(item)
        }
    }

    fun updateKassaList(){
        // Reads the currently selected shift before loading its operations.
        smenaId = mainActivity.numerator.numSmenaSelect
        kassas = Kassa.getFromBaseBySmena(smenaId, context1)
        // Rebuilding after the fetch makes the rows and header show the new shift together.
        reloadView()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, otherwise attaching fails with a RuntimeException.
        if (context is KassaListFragment.OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Cleared so row taps after detaching are not reported to the old host.
        mListener = null
    }
    fun onButtonPressed(link: String, num: String) {
        // Does nothing while no listener is attached.
        mListener?.onFragmentInteraction(link, num)
    }
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String, num: String)
    }
}
