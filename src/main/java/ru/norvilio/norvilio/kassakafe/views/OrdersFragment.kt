/*
 * Shows a list of orders inside the MainActivity host, choosing which orders to load from the
 * activity's openOrdersTip field and, for the delivery and table lists, from its openOrdersParam.
 * onCreateView and reloadView run the same selection and build one order_item row per OpenOrder
 * into the linOrders container, each with a status colour and label from StatusOrder. Tapping a
 * row stores that order id in the activity's numerator and sends link strings to the host through
 * OnFragmentInteractionListener, which onAttach requires the host to implement. reloadView needs
 * the view to exist already, and it clears the old rows before rebuilding them.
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
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.utils.StatusOrder

class OrdersFragment : Fragment() {
    /**
     * Row container, looked up again on every build so reloadView fills the container of the
     * current view.
     */
    lateinit var linBasket: LinearLayout
    /**
     * Host callback set in onAttach and cleared in onDetach; while it is null, onButtonPressed
     * does nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null

    lateinit var mainActivity: MainActivity
    /**
     * Orders currently shown; each build replaces the whole list instead of appending to it.
     */
    lateinit var openOrders: ArrayList<OpenOrder>
    lateinit var ltInflater: LayoutInflater
    lateinit var nameOrders: Button

    lateinit var context1: Context

    /**
     * Shift number for the "back" list; read once in onCreate and refreshed only by the "back"
     * branch of reloadView.
     */
    private var smenaId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not MainActivity; every later step
        // reads its state from this reference.
        mainActivity = activity as MainActivity
        // Application context that is passed to every OpenOrder query in this class.
        context1 = mainActivity.applicationContext
        smenaId = mainActivity.numerator.numSmenaSelect
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_orders, container, false)
        nameOrders = view.findViewById<Button>(R.id.tvMenuTextOrders)
        val btBack = view.findViewById<Button>(R.id.btBack)
        // The back button only reports "back" to the host; this fragment does no navigation
        // itself.
        btBack.setOnClickListener { onButtonPressed("back") }

        // The chain compares exact strings, so "openInet" does not fall into the "open" branch
        // here, unlike the contains check in the row click handler.
        if ( mainActivity.openOrdersTip == "open") {
            openOrders = OpenOrder.getFromBaseOrder(0, context1)        // 0 - закрученные без интернет, 1 - закрученные

            nameOrders.text = "Открытые заказы"
        } else if ( mainActivity.openOrdersTip == "openInet" ) {          // Интернет заказы
            openOrders = OpenOrder.getFromBaseOrder(1, context1)

            nameOrders.text = "Интернет заказы"
        } else if ( mainActivity.openOrdersTip == "back") {               // Заказы за смену
            openOrders = OpenOrder.getGoodBySmena(smenaId, context1)

            nameOrders.text = "Завершенные заказы"
        } else if ( mainActivity.openOrdersTip == "delivery") {
            // The same openOrdersParam feeds both the delivery query and the table query; what it
            // selects depends on the current tip.
            openOrders = OpenOrder.getFromBaseDeliver(mainActivity.openOrdersParam, context1)    // Заказы в доставку
            nameOrders.text = "Заказы в доставке"
        } else if ( mainActivity.openOrdersTip == "table") {
            openOrders = OpenOrder.getFromBaseTable(mainActivity.openOrdersParam, context1)           // List заказов на столе
            // The title appends the param, so a param of "5" gives "Заказы стол_5".
            nameOrders.text = "Заказы стол_" + mainActivity.openOrdersParam
        } else if (mainActivity.openOrdersTip == "pay") {
            openOrders = OpenOrder.getFromBaseNonFiscal(context1)     // List всех нефискальных

            nameOrders.text = "Фискализация"
        }

        linBasket = view.findViewById<LinearLayout>(R.id.linOrders)

        // show orders
        for (order in openOrders) {
            // A fresh StatusOrder per row turns the order's status into the colour and label set
            // below.
            val statusOrder = StatusOrder()
            statusOrder.mainActivity = mainActivity
            statusOrder.status = order.status

            // Inflated with linBasket as parent to get its layout params but with attachToRoot
            // false, so the row is added explicitly at the end of the loop.
            val item: View = inflater.inflate(R.layout.order_item, linBasket, false)
            val tvStatus = item.findViewById<View?>(R.id.tvStatus) as TextView
            val tvOrderId = item.findViewById<View?>(R.id.tvOrderId) as TextView
            val tvOrderSumma = item.findViewById<View?>(R.id.tvOrderSumma) as TextView
            val tvOrderData = item.findViewById<View?>(R.id.tvOrderData) as TextView
            val tvOrderLine = item.findViewById<View?>(R.id.tvOrderLine) as TextView
            val tvOrderStatus = item.findViewById<View?>(R.id.tvOrderStatus) as TextView
            val tvOrderKlient = item.findViewById<View?>(R.id.tvOrderKlient) as TextView

            tvStatus.setBackgroundColor( statusOrder.color )

            tvOrderId.text = order.orderId
            // summa is held in hundredths: 2705 splits into 27 and 5 and prints as "27.05".
            tvOrderSumma.text = String.format("%d.%02d", order.summa / 100, order.summa % 100)        // форматирование сумму 27.00
            tvOrderData.text = order.dateOpen
            tvOrderLine.text = order.dateDead
            tvOrderStatus.text = statusOrder.textStatus
            tvOrderKlient.text = order.klient

            // numBasOpen is set before any link is sent, so the host already sees the chosen id
            // when it handles "basket".
            item.setOnClickListener {
                mainActivity.numerator.numBasOpen = order.orderId
                onButtonPressed("basket")

                // contains matches both "open" and "openInet", so rows in either open list also
                // send "katalog" after "basket", while the other lists send only "basket".
                if (mainActivity.openOrdersTip.contains("open")) {
                    onButtonPressed("katalog")
                }
            }

            linBasket.addView(item)
        }

        return view
    }

    /**
     * Rebuilds the list in place from the current activity state, repeating the selection in
     * onCreateView; unlike onCreate, it also re-reads the shift number for the "back" list.
     */
    fun reloadView() {
        if (mainActivity.openOrdersTip == "open") {
            openOrders = OpenOrder.getFromBaseOrder(0, context1)        // 0 - закрученные без интернет, 1 - закрученные
            nameOrders.text = "Открытые заказы"
        } else if (mainActivity.openOrdersTip == "openInet") {          // Интернет заказы
            openOrders = OpenOrder.getFromBaseOrder(1, context1)
            nameOrders.text = "Интернет заказы"
        } else if (mainActivity.openOrdersTip == "back") {               // Заказы за смену
            smenaId = mainActivity.numerator.numSmenaSelect
            openOrders = OpenOrder.getGoodBySmena(smenaId, context1)
            nameOrders.text = "Завершенные заказы"
        } else if (mainActivity.openOrdersTip == "delivery") {
            openOrders = OpenOrder.getFromBaseDeliver(mainActivity.openOrdersParam, context1)    // Заказы в доставку
            nameOrders.text = "Заказы в доставке"
        } else if (mainActivity.openOrdersTip == "table") {
            openOrders = OpenOrder.getFromBaseTable(mainActivity.openOrdersParam, context1)           // List заказов на столе
            nameOrders.text = "Заказы стол_" + mainActivity.openOrdersParam
        } else if (mainActivity.openOrdersTip == "pay") {
            openOrders = OpenOrder.getFromBaseNonFiscal(context1)     // List всех нефискальных
            nameOrders.setText("Фискализация")
        }

        // view!! throws if this is called before onCreateView or after the fragment's view is
        // destroyed.
        val view: View = view!!
        ltInflater = layoutInflater


        linBasket = view.findViewById<LinearLayout>(R.id.linOrders)

        var item: View
        var tvStatus: TextView
        var tvOrderId: TextView
        var tvOrderSumma: TextView
        var tvOrderData: TextView
        var tvOrderLine: TextView
        var tvOrderStatus: TextView
        var tvOrderKlient: TextView

        // Clears the old rows first; without this step, each reload would add a second copy of the
        // list.
        linBasket.removeAllViews()

        // show orders
        for (order in openOrders) {
            val statusOrder = StatusOrder()
            statusOrder.mainActivity = mainActivity
            statusOrder.status = order.status

            item = ltInflater.inflate(R.layout.order_item, linBasket, false)
            tvStatus = item.findViewById(R.id.tvStatus)
            tvOrderId = item.findViewById(R.id.tvOrderId)
            tvOrderSumma = item.findViewById(R.id.tvOrderSumma)
            tvOrderData = item.findViewById(R.id.tvOrderData)
            tvOrderLine = item.findViewById(R.id.tvOrderLine)
            tvOrderStatus = item.findViewById(R.id.tvOrderStatus)
            tvOrderKlient = item.findViewById(R.id.tvOrderKlient)

            tvStatus.setBackgroundColor( statusOrder.color )
            tvOrderId.text = order.orderId
            tvOrderSumma.text = String.format("%d.%02d", order.summa / 100, order.summa % 100)        // форматирование сумму 27.00
            tvOrderData.text = order.dateOpen
            tvOrderLine.text = order.dateDead
            tvOrderStatus.text = statusOrder.textStatus
            tvOrderKlient.text = order.klient

            // Same click behaviour as the rows built in onCreateView.
            item.setOnClickListener {
                mainActivity.numerator.numBasOpen = order.orderId
                onButtonPressed("basket")

                if (mainActivity.openOrdersTip.contains("open")) {
                    onButtonPressed("katalog")
                }
            }

            linBasket.addView(item)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context makes attachment
     * fail with a RuntimeException.
     */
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
     * Forwards the link to the host only while the fragment is attached; calls made after onDetach
     * are dropped silently.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    /**
     * Host callback that receives link strings such as "back", "basket" and "katalog".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
