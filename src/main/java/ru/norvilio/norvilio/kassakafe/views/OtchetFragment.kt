/*
 * Shows a report for one cash-register shift. It loads the shift selected in the host activity's
 * `numerator`, the cashier who ran it and the user now logged in. It then derives totals, stored
 * in kopecks, and prints them as rubles.kopecks. Money rows are hidden while the shift is still
 * open and the current user is not a manager. Android calls `onAttach` (which sets the listener),
 * then `onCreate` (which loads the data), then `onCreateView` (which binds and fills the views).
 * `reloadView` relies on all three having run, and buttons send string commands back to the
 * activity.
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
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Smena

class OtchetFragment : Fragment() {
    /**
     * Set in `onCreate` by casting the host. Its `numerator` supplies both the selected shift
     * number and the current user's id.
     */
    lateinit var mainActivity: MainActivity
    /**
     * The application context, passed to every database read.
     */
    lateinit var context1: Context
    /**
     * Non-null only between `onAttach` and `onDetach`, so button presses outside that window are
     * dropped.
     */
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var view1: View

    lateinit var btNameOtchet: Button
    lateinit var btOtchetBack: Button

    lateinit var btZakaz: Button
    lateinit var btSmena: Button
    lateinit var btTovar: Button

    lateinit var tvNumSmena: TextView
    lateinit var tvDateOpen: TextView
    lateinit var tvDateClose: TextView
    lateinit var tvKassirSmena: TextView

    lateinit var tvAllMoney: TextView
    lateinit var tvNalMoney: TextView

    lateinit var tvBeznalMoney: TextView
    lateinit var tvNumCheks: TextView
    lateinit var tvAverCheck: TextView
    lateinit var tvKassaMoney: TextView
    lateinit var tvPrihod: TextView
    lateinit var tvRashod: TextView
    lateinit var tvSkidki: TextView

    lateinit var smena: Smena
    /**
     * The cashier recorded on the shift (`smena.idKassir`). `personalNow` is the logged-in user,
     * and only `personalNow` decides what is hidden.
     */
    lateinit var personal: Personal
    lateinit var personalNow: Personal

    /**
     * All five accumulators are in kopecks and are recomputed from `smena` on every fill.
     */
    private var allMoney: Int = 0
    private var averCheck: Int = 0
    private var numCheck: Int = 0
    private var prihod: Int = 0
    private var rashod: Int = 0

    //region инициализация при загрузке
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws `ClassCastException` if the fragment is hosted by any activity other
        // than `MainActivity`.
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext

        // Loaded here rather than in `onCreateView` so the data already exists when the views are
        // first filled.
        smena = Smena.recalcSmena(mainActivity.numerator.numSmenaSelect, context1)

        personal = Personal().getFromBase(smena.idKassir, context1)
        personalNow = Personal().getFromBase(mainActivity.numerator.personal, context1)

    }
    //endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view1 = inflater.inflate(R.layout.fragment_otchet, container, false)

        btNameOtchet = view1.findViewById(R.id.btNameOtchet)
        btOtchetBack = view1.findViewById(R.id.btOtchetBack)

        btZakaz = view1.findViewById(R.id.btZakaz)
        btSmena = view1.findViewById(R.id.btSmena)
        btTovar = view1.findViewById(R.id.btTovar)

        tvNumSmena = view1.findViewById(R.id.tvNumSmena)
        tvDateOpen = view1.findViewById(R.id.tvDateOpen)
        tvDateClose = view1.findViewById(R.id.tvDateClose)
        tvKassirSmena = view1.findViewById(R.id.tvKassirSmena)

        tvAllMoney = view1.findViewById(R.id.tvAllMoney)
        tvNalMoney = view1.findViewById(R.id.tvNalMoney)
        tvBeznalMoney = view1.findViewById(R.id.tvBeznalMoney)
        tvNumCheks = view1.findViewById(R.id.tvNumCheks)
        tvAverCheck = view1.findViewById(R.id.tvAverCheck)
        tvSkidki = view1.findViewById(R.id.tvSkidki)
        tvKassaMoney = view1.findViewById(R.id.tvKassaMoney)
        tvPrihod = view1.findViewById(R.id.tvPrihod)
        tvRashod = view1.findViewById(R.id.tvRashod)

        tvNumSmena.text = "Смена: " + smena.numSmena
        tvDateOpen.text = "с: " + smena.openDate
        // A `closeDate` of "0" marks a shift that has not been closed yet.
        if (smena.closeDate == "0") {
            tvDateClose.text = " открыта "
        } else {
            tvDateClose.text = "по: " + smena.closeDate
        }
        tvKassirSmena.text = "кассир: " + personal.lastName
        // Gross takings count only cash plus non-cash. For example, 150000 + 50000 kopecks gives
        // 200000, shown as "2000.00".
        allMoney = smena.sumBeznal + smena.sumKassa
        // The divisor also counts discount and credit checks, which add nothing to `allMoney`. So
        // 200000 over 3 cash checks and 1 credit check averages 50000, shown as "500.00".
        numCheck = smena.colKassa + smena.colBeznal + smena.colSkidka + smena.colKredit
        // Guards against division by zero on a shift with no checks. Integer division drops any
        // fractional kopeck.
        if (numCheck > 0)
            averCheck = allMoney / numCheck
        else
            averCheck = 0
        // Incoming money is cash sales plus `sumVnes`. Non-cash sales are not included.
        prihod = smena.sumKassa + smena.sumVnes
        // Outgoing money sums three separate shift columns.
        rashod = smena.sumRashod + smena.sumViplat + smena.sumKassaBack

        // суммы хранятся в копейках, выводятся как рубли.копейки
        tvAllMoney.text = String.format("%d.%02d", allMoney / 100, allMoney % 100)
        tvNalMoney.text = String.format("%d.%02d", smena.sumKassa / 100, smena.sumKassa % 100)

        tvBeznalMoney.text = String.format("%d.%02d", smena.sumBeznal / 100, smena.sumBeznal % 100)
        tvNumCheks.text = numCheck.toString()
        tvAverCheck.text = String.format("%d.%02d", averCheck / 100, averCheck % 100)
        // The "kassa" row shows the shift's stored closing amount, not a value computed here.
        tvKassaMoney.text = String.format("%d.%02d", smena.closeSumma / 100, smena.closeSumma % 100)
        tvPrihod.text = String.format("%d.%02d", prihod / 100, prihod % 100)
        tvRashod.text = String.format("%d.%02d", rashod / 100, rashod % 100)
        tvSkidki.text = String.format("%d.%02d", smena.sumSkidka / 100, smena.sumSkidka % 100)

        // `INVISIBLE` keeps each row's layout space, so the screen does not shift. The check count
        // (`tvNumCheks`) stays visible to everyone.
        if (smena.closeDate == "0") {
            if (!personalNow.isManager()) {
                tvAllMoney.visibility = View.INVISIBLE
                tvNalMoney.visibility = View.INVISIBLE
                tvBeznalMoney.visibility = View.INVISIBLE
                tvAverCheck.visibility = View.INVISIBLE
                tvKassaMoney.visibility = View.INVISIBLE
                tvPrihod.visibility = View.INVISIBLE
                tvSkidki.visibility = View.INVISIBLE
                tvRashod.visibility = View.INVISIBLE
            }
        }

        //-Управление--------------------------------
        btNameOtchet.setOnClickListener {

        }
        // These command strings are the whole contract with the host. Its `onFragmentInteraction`
        // must match them exactly.
        btOtchetBack.setOnClickListener {
            onButtonPressed("back")
        }
        btZakaz.setOnClickListener {
            onButtonPressed("open orders")
        }
        btSmena.setOnClickListener {
            onButtonPressed("open smena")
        }
        btTovar.setOnClickListener {
            onButtonPressed("open tovar")
        }


        return view1
    }

    /**
     * Re-reads the shift and its cashier and refills every view. It must only be called after
     * `onCreateView`, or the lateinit views throw. `personalNow` is not re-read, so the hide rule
     * still uses the user loaded in `onCreate`.
     */
    fun reloadView(){
        smena = Smena.recalcSmena(mainActivity.numerator.numSmenaSelect, context1)
        personal = Personal().getFromBase(smena.idKassir, context1)
        tvNumSmena.text = "Смена: " + smena.numSmena
        tvDateOpen.text = "с: " + smena.openDate
        if (smena.closeDate == "0") {
            tvDateClose.text = " открыта "
        } else {
            tvDateClose.text = "по: " + smena.closeDate
        }
        tvKassirSmena.text = "кассир: " + personal.lastName
        allMoney = smena.sumBeznal + smena.sumKassa
        numCheck = smena.colKassa + smena.colBeznal + smena.colSkidka + smena.colKredit
        if (numCheck > 0)
            averCheck = allMoney / numCheck
        else
            averCheck = 0
        prihod = smena.sumKassa + smena.sumVnes
        rashod = smena.sumRashod + smena.sumViplat + smena.sumKassaBack

        tvAllMoney.text = String.format("%d.%02d", allMoney / 100, allMoney % 100)
        tvNalMoney.text = String.format("%d.%02d", smena.sumKassa / 100, smena.sumKassa % 100)

        tvBeznalMoney.text = String.format("%d.%02d", smena.sumBeznal / 100, smena.sumBeznal % 100)
        tvNumCheks.text = numCheck.toString()
        tvAverCheck.text = String.format("%d.%02d", averCheck / 100, averCheck % 100)
        tvKassaMoney.text = String.format("%d.%02d", smena.closeSumma / 100, smena.closeSumma % 100)
        tvPrihod.text = String.format("%d.%02d", prihod / 100, prihod % 100)
        tvRashod.text = String.format("%d.%02d", rashod / 100, rashod % 100)
        tvSkidki.text = String.format("%d.%02d", smena.sumSkidka / 100, smena.sumSkidka % 100)
        // Applies the same open-shift rule as onCreateView, after first making every money row
        // visible again.
        tvAllMoney.visibility = View.VISIBLE
        tvNalMoney.visibility = View.VISIBLE
        tvBeznalMoney.visibility = View.VISIBLE
        tvAverCheck.visibility = View.VISIBLE
        tvKassaMoney.visibility = View.VISIBLE
        tvPrihod.visibility = View.VISIBLE
        tvRashod.visibility = View.VISIBLE
        tvSkidki.visibility = View.VISIBLE
        if (smena.closeDate == "0") {
            if (!personalNow.isManager()) {
                tvAllMoney.visibility = View.INVISIBLE
                tvNalMoney.visibility = View.INVISIBLE
                tvBeznalMoney.visibility = View.INVISIBLE
                tvAverCheck.visibility = View.INVISIBLE
                tvKassaMoney.visibility = View.INVISIBLE
                tvPrihod.visibility = View.INVISIBLE
                tvRashod.visibility = View.INVISIBLE
                tvSkidki.visibility = View.INVISIBLE
                tvKassaMoney.visibility = View.INVISIBLE
            }
        }
    }


    // region связь с активностью
    fun onButtonPressed(link: String) {
        // A safe call: when no listener is attached, the press is ignored.
        mListener?.onFragmentInteraction(link)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Binds the listener to the host at attach time, so a wrong host fails immediately rather
        // than on the first click.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Crashes the fragment transaction on purpose, since buttons are useless without a
            // listener.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the reference so the fragment holds no detached activity.
        mListener = null
    }

    /**
     * Implemented by the host activity, which receives the plain command strings sent by the
     * buttons.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
    // endregion

}
