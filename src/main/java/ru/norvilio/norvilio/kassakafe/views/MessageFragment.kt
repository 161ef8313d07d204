/*
 * Shows the messages stored for the currently open order and lets the cashier add a new one.
 * onAttach runs before onCreate and requires the host to implement OnFragmentInteractionListener.
 * onCreate then takes the host activity and loads the order's messages once, and onCreateView
 * builds one row per message and wires the buttons. Sending builds a Chut from the form and the
 * stored order, saves it, and asks the host to go "back" through sendMessage.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class MessageFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null
    lateinit var mainActivity: MainActivity
    lateinit var context1: Context
    lateinit var chuts: ArrayList<Chut>
    private var linMess: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity
        context1 = mainActivity.applicationContext
        // Loaded once per fragment instance, so the rows show the base as it was when the fragment
        // was created.
        chuts = Chut.getFromBaseByOrder(mainActivity.numerator.numBasOpen, context1)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_message, container, false)

        val btBack: Button = view.findViewById(R.id.btMessBack)
        btBack.setOnClickListener{sendMessage("back")}

        // активация сообщения
        val btMassage: Button = view.findViewById(R.id.btMessage)
        // The text field and checkbox are read only at click time, so the values saved are
        // whatever the user entered last.
        btMassage.setOnClickListener {
            val etMessage: EditText = view.findViewById(R.id.etMessage)
            val chPrint: CheckBox = view.findViewById(R.id.chPrintMessag)
            val print: Boolean = chPrint.isChecked

            val chut = Chut()
            chut.order = mainActivity.numerator.numBasOpen
            val order = Order()
            // Status and index are copied from the stored order record for numBasOpen, so the
            // message carries that order's current state.
            val or = order.getFromBase(chut.order, context1)
            chut.status = or.state
            chut.index = or.inet
            chut.text = etMessage.text.toString()
            chut.print = print
            // Every message created here gets these same fixed values for tip, delivery and pay.
            chut.tip = 2
            chut.delivery = 0
            chut.pay = 0

            // A fixed-width pattern, so sorting these strings as text gives chronological order.
            chut.date = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            chut.name = mainActivity.numerator.kassirFirstname

            chut.saveToBase(context1)


            sendMessage("back")
        }

        // список сообщений заказа
        linMess = view.findViewById(R.id.linMessage)

        for (i in 0..chuts.size - 1) {
            val chut = chuts.get(i)
            // Inflated without attaching so it takes linMess's layout params, then added
            // explicitly below.
            val chutView: View = inflater.inflate(R.layout.message_item, linMess, false)
            val tvName: TextView = chutView.findViewById(R.id.tvChutName)
            val tvdate: TextView = chutView.findViewById(R.id.tvChutData)
            val tvText: TextView = chutView.findViewById(R.id.tvChutText)
            val chPrint: CheckBox = chutView.findViewById(R.id.chChutPrint)

            tvName.text = chut.name
            tvdate.text = chut.date
            tvText.text = chut.text
            chPrint.isChecked = chut.print
            // Flips the in-memory flag and saves the whole Chut, keeping the checkbox and the
            // stored record in step.
            chPrint.setOnClickListener{chut.print = !chut.print; chut.saveToBase(context1)}

            linMess!!.addView(chutView)
        }

        return view
    }

    fun sendMessage(link: String){
        // The listener is null after onDetach, so clicks arriving then are ignored.
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Fails at attach time rather than on the first button press.
            throw RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
