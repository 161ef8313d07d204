/*
 * Shows the couriers from Personal.getFromBaseListDeliverer as a grid of cards, COLUMNS per row.
 * Each card shows the courier's name and phone, and, for the shift held in numSmena, how many
 * delivery orders the courier has and their total. onCreate must run first, because it loads the
 * courier list and the shift number that the grid building reads. reloadView rebuilds the same
 * grid and needs tabLayout and widthtab set by onCreateView. Choosing a courier passes its id to
 * the activity's basketFragment, or opens that courier's orders, by sending string links to the
 * host listener.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal

class DeliveryFragment : Fragment() {
    var db: SQLiteDatabase? = null
    var query: Cursor? = null

    private var widthview:Int? = null
    private var widthtab:Int? = null

    var COLUMNS = 4
    var ROWS = 4

    lateinit var mainActivity : MainActivity
    lateinit var context1: Context
    lateinit var tabLayout: TableLayout
    lateinit var linLayout:LinearLayout
    lateinit var deliverer:ArrayList<Personal>

    private var numSmena: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        context1= (activity as MainActivity).applicationContext
        mainActivity = (activity as MainActivity)
        deliverer = Personal.getFromBaseListDeliverer(context1)
        // The shift number is read once here, so both grid builds use this value until the
        // fragment is created again.
        numSmena = mainActivity.numerator.smena
    }

    override fun onCreateView (
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_katalog, container, false)
        // The width comes from the layout params that the container gives the inflated root. For
        // example, a width of 800 px with COLUMNS 4 makes each card 200 px wide.
        widthview = rootView.layoutParams.width
        widthtab = widthview!!/COLUMNS
        tabLayout = rootView.findViewById(R.id.tableMenu)
        tabLayout.removeAllViews()
        tabLayout.setShrinkAllColumns(true)
        tabLayout.setStretchAllColumns(true)
        linLayout = rootView.findViewById(R.id.horizMenu)

        rootView.findViewById<Button>(R.id.btHome).setOnClickListener {
            onButtonPressed("back")
        }
        val btBackDoc = rootView.findViewById<Button>(R.id.btScan)
        btBackDoc.visibility=View.VISIBLE
        btBackDoc.text="выбор курьера"

        // Rows are the ceiling of couriers divided by columns, with at least one. For example, 9
        // couriers give 9/4 = 2, and the remainder 1 adds a third row. With 0 couriers, one empty
        // row is still added.
        val columns = COLUMNS  //количество столбцов матрицы
        val arraysize = deliverer.size
        var rows = 1
        if (arraysize > columns) rows = arraysize / columns
        if (arraysize > columns && arraysize % columns > 0) rows++

        tabLayout.removeAllViews()
        for (i in 0 until rows) {
            val tableRow = TableRow(tabLayout.context)
            tableRow.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            for (j in 0 until columns) {
                // This skips the empty cells of the last row. With 9 couriers, row 2 fills only j
                // = 0, which is index 8.
                if (i*columns+j<arraysize) {
                var view = inflater.inflate(R.layout.deliver_item, tableRow, false)
                view.layoutParams.width=widthtab!!
                val itemvalue = deliverer[i*columns+j]
                var tvStaffName:TextView = view.findViewById(R.id.tvDriverName)
                var tvStaffPhone:TextView = view.findViewById(R.id.tvDriverPhone)
                val tvNumOrders: TextView = view.findViewById(R.id.tvNumOrders)
                val tvSumOrders: TextView = view.findViewById(R.id.tvDriverSumma)
                // numSmena must be non-null here, because the next line's !! needs a list.
                val deliveryArray = numSmena?.let { Order.deliveryList(it,itemvalue.id, context1) }
                var numOrders: Int =if(deliveryArray!!.size>0) deliveryArray!!.size else 0
                var sumOrders:Int = 0
                if(deliveryArray.size>0) {
                    for (itemOrder in deliveryArray) {
                        // Each order adds its amount, delivery, service and timer charges minus
                        // its discount, all as integers in hundredths.
                        sumOrders += (itemOrder.summa + itemOrder.sumDelivery + itemOrder.sumService + itemOrder.sumTimer - itemOrder.sumSkidka)
                    }
                }
                tvStaffName.text = "${itemvalue.lastName} ${itemvalue.firstName}"
                tvStaffPhone.text = itemvalue.phone
                if(numOrders>0) {
                    tvNumOrders.visibility=View.VISIBLE
                    // Only couriers with orders get the table_close background and a visible
                    // counter; the others keep the layout defaults.
                    view.background = resources.getDrawable(R.drawable.table_close)
                    tvNumOrders.text=numOrders.toString()
                    // The total is split into a whole part and two digits. For example, 12345 is
                    // shown as "123.45".
                    tvSumOrders.text = String.format("%d.%02d",sumOrders/100,sumOrders%100)
                    view.setOnClickListener(View.OnClickListener {
                        menuSetDriver(itemvalue.id)
                    })
                } else
                    view.setOnClickListener(View.OnClickListener {
                        val basketFragment: BasketFragment? = mainActivity.basketFragment
                        // If basketFragment is null, no driver is set, but the fragment still
                        // navigates back.
                        basketFragment?.setDriver(itemvalue.id)
                        onButtonPressed("back") //переходим на предыдущий фрагмент
                    })

                // Cells are added in column order, so j always equals the number of views already
                // in the row.
                tableRow.addView(view, j)
                }
            }
            tabLayout.addView(tableRow)
        }
        return rootView
    }

    /**
     * Repeats the grid build from onCreateView and queries each courier's orders again, so the
     * counts and totals reflect current data. It can only run after onCreateView, because
     * tabLayout is lateinit and widthtab is read with !!.
     */
    fun reloadView() {
        tabLayout.removeAllViews()
        val inflater = this@DeliveryFragment.layoutInflater
        val columns = COLUMNS  //количество столбцов матрицы
        val arraysize = deliverer.size
        var rows = 1
        if (arraysize > columns) rows = arraysize / columns
        if (arraysize > columns && arraysize % columns > 0) rows++
        tabLayout.removeAllViews()
        for (i in 0 until rows) {
            val tableRow = TableRow(tabLayout.context)
            tableRow.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            for (j in 0 until columns) {
                if (i*columns+j<arraysize) {
                var view = inflater.inflate(R.layout.deliver_item, tableRow, false)
                view.layoutParams.width=widthtab!!
                val itemvalue = deliverer[i*columns+j]
                var tvStaffName:TextView = view.findViewById(R.id.tvDriverName)
                var tvStaffPhone:TextView = view.findViewById(R.id.tvDriverPhone)
                val tvNumOrders: TextView = view.findViewById(R.id.tvNumOrders)
                val tvSumOrders: TextView = view.findViewById(R.id.tvDriverSumma)
                val deliveryItems = numSmena?.let { Order.deliveryList(it,itemvalue.id, context1) }
                var numOrders: Int =if(deliveryItems!!.size>0) deliveryItems!!.size else 0
                var sumOrders:Int = 0
                if(deliveryItems.size>0) {
                    for (itemOrder in deliveryItems) {
                        sumOrders += (itemOrder.summa + itemOrder.sumDelivery + itemOrder.sumService + itemOrder.sumTimer - itemOrder.sumSkidka)
                    }
                }

                tvStaffName.text = "${itemvalue.lastName} ${itemvalue.firstName}"
                tvStaffPhone.text = itemvalue.phone

                if(numOrders>0) {
                    tvNumOrders.visibility=View.VISIBLE
                    view.background = resources.getDrawable(R.drawable.table_close)
                    tvNumOrders.text=numOrders.toString()
                    tvSumOrders.text = String.format("%d.%02d",sumOrders/100,sumOrders%100)
                    view.setOnClickListener(View.OnClickListener {
                        menuSetDriver(itemvalue.id)
                    })
                } else
                    view.setOnClickListener(View.OnClickListener {
                        val basketFragment: BasketFragment? = mainActivity.basketFragment
                        basketFragment?.setDriver(itemvalue.id)
                        onButtonPressed("back") //переходим на предыдущий фрагмент
                    })


                tableRow.addView(view, j)
                }
            }
            tabLayout.addView(tableRow)
        }
    }

    /**
     * Opens only for couriers who have orders. Item 0 assigns the courier like a plain tap does.
     * Item 1 opens the courier's orders. Item 2 has no branch, so choosing it only dismisses the
     * dialog.
     */
    fun menuSetDriver(driver_id: Int) {//нажатие на элемент меню
        val items = arrayOf("Выбрать курьера", "Показать заказы", "Назад")
        val dialog = AlertDialog.Builder(mainActivity)
            .setTitle("У курьера есть заказы")
            .setIcon(R.drawable.layers)
            .setItems(items) { dialog, item ->
                when (item) {
                    0 -> {
                        val basketFragment: BasketFragment? = mainActivity.basketFragment
                        basketFragment?.setDriver(driver_id)
                        onButtonPressed("back") //переходим на предыдущий фрагмент
                    }
                    1 -> {
                        // Both activity fields are set before the "orders" link is sent, so the
                        // activity can read which courier to filter by when it handles the link.
                        mainActivity.openOrdersParam = driver_id.toString()
                        mainActivity.openOrdersTip = "delivery"
                        onButtonPressed("orders")
                    }
                }
            }
        // The dialog cannot be cancelled, so it closes only when the user picks one of the three
        // items.
        dialog.setCancelable(false)
        val alert = dialog.create()
        alert.show()
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException.
     */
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
        // After detach, onButtonPressed does nothing, because mListener is null.
        mListener = null
    }
    fun onButtonPressed(link : String) {
        mListener?.onFragmentInteraction(link)
    }
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * The host receives navigation as strings; this file sends "back" and "orders".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link:String)
    }
}
