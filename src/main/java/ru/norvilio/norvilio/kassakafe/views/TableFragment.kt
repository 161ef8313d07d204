/*
 * Shows the cafe's rooms as a grid of tiles and, once a room is picked, a grid of its tables, so
 * that a table can be chosen for the current order. onCreate loads the rooms and gives each one a
 * consecutive range of table numbers. onCreateView or reloadView then builds the room grid in
 * tabLayout, and tapping a room calls showTables, which replaces that grid with tiles for the
 * room's tables. Choosing a table hands its number to the host's basket fragment and sends "back"
 * through the listener. Asking to see a busy table's orders sets filter fields on MainActivity and
 * sends "orders".
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.content.DialogInterface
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
import ru.norvilio.norvilio.kassakafe.models.Room
import ru.norvilio.norvilio.kassakafe.models.Stol

// класс представления стола


class TableFragment : Fragment() {

    // инициализация переменных
    var ROWS = 4;
    var COLUMNS = 4;

    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var db: SQLiteDatabase
    lateinit var query: Cursor

    private var widthview: Int = 0 // ширина элемента представления
    private var widthtab: Int = 0 // ширина одной таблицы

    lateinit var v: View

    lateinit var tabLayout: TableLayout

    lateinit var linLayout: LinearLayout // лента главного меню

    lateinit var rooms: ArrayList<Room> // массив комнат
    lateinit var stols: ArrayList<Stol> // массив столов
    lateinit var ltInflater: LayoutInflater

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must be MainActivity, or this cast throws ClassCastException; mAct is
        // later used to reach basketFragment and the order filter fields.
        mAct = getActivity() as MainActivity
        ctx = mAct.applicationContext
        rooms = Room.getFromBaseList(ctx)
        // Table numbers run across rooms without gaps: rooms with 3 and 5 tables get numFirstTable
        // 1 and 4, so the second room covers tables 4–8.
        var num:Int = 0;
        for (r in rooms) {
            r.numFirstTable = num + 1
            num += r.numTables
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_katalog, container, false)
        // This is the width declared on the inflated root view; widthtab divides it evenly, so
        // COLUMNS 4 and width 800 give tiles 200 wide.
        widthview = v.layoutParams.width
        widthtab = widthview / COLUMNS

        tabLayout = v.findViewById<TableLayout>(R.id.tableMenu)
        // The layout is reused on each rebuild, so earlier rows are cleared before new ones are
        // added.
        tabLayout.removeAllViews()
        tabLayout.setShrinkAllColumns(true); // разрешаем сжатие всех колонок
        // Устанавливаем все колонки с возможностью растягивания
        tabLayout.setStretchAllColumns(true);

        linLayout = v.findViewById<LinearLayout>(R.id.horizMenu)
        var bt = v.findViewById<Button>(R.id.btHome)
        // Every link string goes to the host through onButtonPressed, which does nothing while the
        // fragment is detached.
        bt.setOnClickListener(View.OnClickListener { view -> onButtonPressed("back") })
        bt = v.findViewById<Button>(R.id.btScan)
        bt.text = "выбор стола"

        // заполним основную таблицу комнатами ресторана
        if (rooms.size > 1) {
            // делаем матрицу ROWS*COLUMNS
            for (i in 0 until rooms.size) {
                val tableRow = TableRow(tabLayout.getContext())
                tableRow.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                for (j in 0 until COLUMNS) {
                    // k maps the cell at row i, column j to a room index; the inner loop breaks
                    // once k passes the last room.
                    val k = i * COLUMNS + j
                    if (k >= rooms.size) break
                    val room = rooms.get(k)
                    // инфлейтим layout
                    val item = inflater!!.inflate(R.layout.menu_item, tableRow, false)
                    // заполняем View данными
                    item.layoutParams.width = widthtab
                    val tvname = item.findViewById<TextView>(R.id.tvNameGroup)
                    tvname.text = room.name
                    val tvNum = item.findViewById<TextView>(R.id.tvNum)
                    tvNum.text = room.numTables.toString()
                    item.setOnClickListener {
                        showTables(room)
                    }
                    tableRow.addView(item, j) // добавляем в строку
                }
                tabLayout.addView(tableRow, i) // добавляем строку в таблицу
            }
         } else showTables(rooms.get(0))
        return v
    }

    /**
     * Rebuilds the same room grid as onCreateView, using the rooms from onCreate and the widths it
     * computed; it may only be called after onCreateView has set tabLayout and widthtab.
     */
    fun reloadView() {
        ltInflater = layoutInflater!!

        tabLayout.removeAllViews()
        // заполним основную таблицу комнатами ресторана
        if (rooms.size > 1) {
            // делаем матрицу ROWS*COLUMNS
            for (i in 0 until rooms.size) {
                val tableRow = TableRow(tabLayout.getContext())
                tableRow.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                for (j in 0 until COLUMNS) {
                    val k = i * COLUMNS + j
                    if (k >= rooms.size) break
                    val room = rooms.get(k)
                    // инфлейтим layout
                    val item = ltInflater.inflate(R.layout.menu_item, tableRow, false)
                    // заполняем View данными
                    item.layoutParams.width = widthtab
                    val tvname = item.findViewById<TextView>(R.id.tvNameGroup)
                    tvname.text = room.name
                    val tvNum = item.findViewById<TextView>(R.id.tvNum)
                    tvNum.text = room.numTables.toString()
                    item.setOnClickListener {
                        showTables(room)
                    }
                    tableRow.addView(item, j) // добавляем в строку
                }
                tabLayout.addView(tableRow, i) // добавляем строку в таблицу
            }
        } else showTables(rooms.get(0))
    }

    private fun showTables(room: Room) {  // нужно нарисовать экран со столами
        // Loads the room's numTables tables starting at numFirstTable. The loop below reads index
        // k up to numTables − 1, so the returned list must hold at least that many entries.
        stols = Stol.getFromBase(room.numFirstTable, room.numTables, ctx)
        // This is the table of the order currently in the basket; it is null when there is no
        // basket fragment or order. It decides which busy table gets highlighted.
        var numtab = mAct.basketFragment?.order?.table
        var widtab = widthtab
        var cols = COLUMNS
        ltInflater = layoutInflater!!
        var rows:Int
        val numts = room.numTables
        // A room can set its own column count, and the tile width is then recomputed from the full
        // view width.
        if (room.numColTables > 0) {
            cols = room.numColTables
            widtab = widthview / cols
        }
        // This is ceiling division: 10 tables in 4 columns give 10 / 4 = 2 rows, plus 1 for the
        // remainder of 2, so 3 rows.
        rows = numts / cols
        if (numts % cols > 0) rows++
        tabLayout.removeAllViews()
        // делаем матрицу
        for (i in 0 until rows) {
            val tableRow = TableRow(tabLayout.getContext())
            tableRow.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            for (j in 0 until cols) {
                val k = i * cols + j
                if (k >= numts) break
                // инфлейтим layout
                val item = ltInflater.inflate(R.layout.table_item, tableRow, false)
                // заполняем View данными
                item.layoutParams.width = widtab
                val st = stols.get(k)
                val tvname = item.findViewById<TextView>(R.id.tvNumTable)
                val tvorders = item.findViewById<TextView>(R.id.tvOrders)
                val tvsumma = item.findViewById<TextView>(R.id.tvSummaOrders)
                tvname.text = st.number.toString()
                // Only busy tables show an order count and sum, and they open the dialog. Free
                // tables pick the table right away.
                if (st.numOrders > 0) {  // на столе есть заказы
                    tvorders.visibility = View.VISIBLE
                    val nt = st.number
                    if (numtab!=null && numtab == nt)
                        // A busy table that already belongs to the current order gets the selected
                        // background; other busy tables get the closed background.
                        item.background = getResources().getDrawable(R.drawable.table_select)
                    else item.background = getResources().getDrawable(R.drawable.table_close)
                    tvorders.text = st.numOrders.toString()
                    // The sum is kept in hundredths, so 12345 is shown as "123.45" and 7 as
                    // "0.07".
                    tvsumma.text = String.format("%d.%02d", st.sumOrders/100, st.sumOrders%100)
                    item.setOnClickListener {
                        menuSetStol(st)
                    }
                } else item.setOnClickListener {
                    mAct.basketFragment?.selectTable(st.number)
                    onButtonPressed("back")
                }
                tableRow.addView(item, j) // добавляем в строку
            }
            tabLayout.addView(tableRow)
        }
    }

    /**
     * Gives a busy table three choices. Index 2 ("Назад") matches no branch in the when, so
     * choosing it just closes the dialog.
     */
    fun menuSetStol(st: Stol) {
        // выбор пунктов в диалоге
        // Вызываем диалог
        val items: Array<CharSequence> = arrayOf("Выбрать стол", "Показать заказы", "Назад")
        val builder: AlertDialog.Builder = AlertDialog.Builder(mAct)
        builder.setTitle("Стол №" + st.number + " занят")
                .setIcon(R.drawable.layers)
                .setItems(items, DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            mAct.basketFragment?.selectTable(st.number)
                            onButtonPressed("back")
                        }
                        1 -> {
                            // The orders screen opened by "orders" reads these two MainActivity
                            // fields to filter by this table number.
                            mAct.openOrdersParam = st.number.toString()
                            mAct.openOrdersTip = "table"
                            onButtonPressed("orders")
                        }
                    }
                })
        // The dialog cannot be dismissed with back or an outside tap, so one of the three items
        // must be chosen.
        builder.setCancelable(false)
        builder.create()
        builder.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) mListener = context as OnFragmentInteractionListener else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener here makes onButtonPressed a no-op after detach instead of calling
        // a host that is gone.
        mListener = null
    }


    fun onButtonPressed(link: String) {
        // тут определяем куда переходить если нажата кнока
        if (mListener != null)  mListener!!.onFragmentInteraction(link)
    }

    /**
     * The host activity implements this to receive navigation links, which in this class are
     * "back" and "orders".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
