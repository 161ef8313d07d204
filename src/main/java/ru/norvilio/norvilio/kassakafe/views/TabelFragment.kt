/*
 * Shows the staff time sheet for one shift: a header with the shift's number and open and close
 * dates, then one row per staff member with start times, end times and total worked hours, and
 * prints the totals as a receipt. onCreate loads the selected shift, its Tabel records and the
 * staff list through the host MainActivity, and onCreateView builds the rows. When the selected
 * shift is the current one, tapping a row opens a dialog that starts, ends or restarts that
 * person's work. Each such dialog saves a Tabel record and then calls reloadView, which rebuilds
 * the rows. The back button reports "back" to the host through OnFragmentInteractionListener.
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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class TabelFragment : Fragment() {
    /**
     * Number of the shift whose records are shown, copied from the host's selected shift in
     * onCreate and again in reloadView.
     */
    private var smenaNum = 0

    /**
     * True only when the shown shift is the host's current shift. Rows get click listeners, and so
     * can start or end work, only then.
     */
    private var activSmena = false
    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var linLayout: LinearLayout
    lateinit var personals: ArrayList<Personal>
    lateinit var tabels: ArrayList<Tabel>
    lateinit var smena: Smena
    lateinit var ltInflater: LayoutInflater
    /**
     * Post names indexed by the numeric code in Personal.post, so each non-empty code must parse
     * as an integer from 0 to 17 or building a row throws.
     */
    lateinit var postlist: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is a MainActivity. ctx is the application context and is
        // used for every storage call.
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        smenaNum= mAct.numerator.numSmenaSelect
        tabels = Tabel.getFromBaseList(smenaNum, ctx)
        smena = Smena().getFromBase(smenaNum, ctx)
        // reloadView never reloads this list, so the rows always show the staff read here.
        personals = Personal.getListByParent(ctx, 1)
        postlist = arrayOf("Руководитель", "Кассир", "Повар", "Бармен",
            "Официант", "Кухонный рабочий", "Мойщик посуды", "Буфетчик",
            "Товаровед", "Комплектовщик", "Техслужащий", "Администратор",
            "Менеджер", "Бухгалтер", "Прочие", "Поставщик", "Курьер",
            "Шашлычник")
        // Compares the current shift with the selected one; it is recomputed in reloadView because
        // either number can change while the fragment lives.
        activSmena = mAct.numerator.smena == mAct.numerator.numSmenaSelect
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tabel, container, false)
        view.findViewById<TextView>(R.id.tvNumSmena).text = "№: "+smena.numSmena
        view.findViewById<TextView>(R.id.tvDateOpen).text = smena.openDate
        view.findViewById<TextView>(R.id.tvDateClose).text = smena.closeDate

        linLayout = view.findViewById(R.id.linTabel)
        // Post codes counted as waiters in this method; reloadView asks Personal.isWaiter()
        // instead. The flag decides whether a dialog rebuilds the host's waiter list.
        val waiters = listOf<String>("1","3","4", "7")
        for (p in personals) {
            val w = waiters.contains(p.post)
            val itemView = inflater.inflate(R.layout.tabel_item, linLayout, false)
            val tvPersName: TextView = itemView.findViewById(R.id.tvPersName)
            val tvPersPost: TextView = itemView.findViewById(R.id.tvPersPost)
            val name = p.lastName+" "+p.firstName
            if (p.post.length > 0){
                val postIntidx: Int = p.post.toInt()
                tvPersPost.text = postlist[postIntidx]
            }

            tvPersName.text = name
            // Starting work is the default tap action; the record loop below replaces it when the
            // person already has records in this shift.
            if(activSmena) {
                itemView.setOnClickListener {
                    showAlertOpenTabel(p.id, name, w)
                }
            }

            val tvTabelOpen: TextView = itemView.findViewById(R.id.tvTabelOpen)
            val tvTabelClose: TextView = itemView.findViewById(R.id.tvTabelClose)
            val tvTabelTime: TextView = itemView.findViewById(R.id.tvTabelTime)
            var timeClose=""
            var timeOpen=""
            var tabelTime: Int = 0
            // A person may have several records in one shift, one per start. Their minutes are
            // summed and their times listed in the order of the tabels list.
            for (t in tabels) {
                if (t.idpers == p.id) {
                    val openStr = t.odate
                    val closeStr = t.cdate
                    val formatter: DateFormat = SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss"
                    )
                    var dateOpen: Date? = null
                    var dateClose: Date? = null
                    try {
                        dateOpen = formatter.parse(openStr)
                        // A cdate of "0" marks a record that is still open, so its duration is
                        // measured up to the current time.
                        dateClose = if (closeStr=="0") {
                            Date()
                        } else {
                            formatter.parse(closeStr) as Date
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val interval = dateClose!!.time - dateOpen!!.time
                    // Milliseconds are cut to whole minutes and leftover seconds are dropped: an
                    // interval of 5,430,000 ms (90 min 30 s) adds 90.
                    val minutes = interval.toInt() / (60 * 1000)
                    tabelTime += minutes
                    if(timeOpen.length>0){
                        // Later times are appended one per line without leading spaces,
                        // e.g. "09:00\n14:30".
                        timeOpen = timeOpen.trimStart() + "\n" + t.odate.substring(11, 16)
                    }else{
                        // For a value shaped like yyyy-MM-dd HH:mm:ss, characters 10 to 15 are the
                        // space before the time plus HH:mm, giving " 09:15". The trimStart above
                        // removes that space once a second time is appended.
                        timeOpen = t.odate.substring(10, 16)
                    }
                    // Open records add no end time, so the close column can list fewer times than
                    // the open column.
                    if(t.cdate!="0") {
                        if (timeClose.length > 0) {
                            timeClose = timeClose.trimStart() + "\n" + t.cdate.substring(11, 16)
                        }else{
                            timeClose = t.cdate.substring(10, 16)
                        }
                    }
                    // Each matching record replaces the listener, so the last record in the list
                    // decides what a tap does: an open one offers to end work, a closed one offers
                    // to start again.
                    if(activSmena) {
                        if (t.cdate == "0") {
                            itemView.setOnClickListener {
                                showAlertCloseTabel(t, name, w)
                            }
                        }else {
                            itemView.setOnClickListener {
                                showAlertClosedTabel(p.id, name, w)
                            }
                        }
                    }
                }
            } //for tabels
            // Only a positive total is shown. For example, 125 minutes becomes 2 hours with 5 left
            // over and is displayed as "2:05".
            if(tabelTime>0){
                val tabelHours = tabelTime/60
                tabelTime %= 60
                tvTabelTime.text = "%d:%02d".format(tabelHours, tabelTime)
            }
            tvTabelOpen.text = timeOpen
            tvTabelClose.text = timeClose

            linLayout.addView(itemView)
        } //for persons

        val btBack: Button = view.findViewById(R.id.btBackTabel)
        btBack.text="Назад"
        btBack.setOnClickListener {
            onButtonPressed("back")
        }

        val btPrint: Button = view.findViewById(R.id.btPrintTabel)
        btPrint.text="Печать"
        btPrint.setOnClickListener {
            printList()
        }

        return view
    }

    private fun printList() {
        // When the host reports no printer, nothing is queued and no message is shown.
        if(mAct.printerPresent) {
            val printer = Printer()
            printer.getFromBase(mAct.cafe.printer, ctx)
            // Commands are queued in order: the reset calls first, then the text lines, and
            // finally the cut added at the end.
            printer.clearCommandList()
            printer.initPrinterPos()
            printer.setFont(0)
            var col=32
            var head = "--------------------------------\n"
            var collabel =" Сотрудник              Время,ч \n"
            // Printers wider than 42 use a 48-character line, with dividers and column labels
            // sized to match; all others use 32 characters.
            if(printer.width>42) {
                col=48
                head = "------------------------------------------------\n"
                collabel =" Сотрудник                              Время,ч \n"
            }
            // trimIndent drops the blank first and last lines and the shared 20-space indent,
            // leaving the title followed by a line break.
            printer.addText("\n                    ОТЧЕТ ЗА СМЕНУ #${smenaNum}\n                    \n                    ".trimIndent(),0,"center")
            printer.addText("ТАБЕЛЬ ОТРАБОТАННОГО ВРЕМЕНИ\n",0,"center")
            printer.addText(head,0,"center")
            printer.addText(collabel,0,"center")
            printer.addText(head,0,"center")
            for (p in personals) {
                val name = p.lastName+" "+p.firstName
                var tabelTime: Int = 0
                // Sums the minutes the same way as the screen rows but builds no start or end
                // texts. People whose total is zero are left off the report.
                for (t in tabels) {
                    if (t.idpers == p.id) {
                        val openStr = t.odate
                        val closeStr = t.cdate
                        val formatter: DateFormat = SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss"
                        )
                        var dateOpen: Date? = null
                        var dateClose: Date? = null
                        try {
                            dateOpen = formatter.parse(openStr)
                            dateClose = if (closeStr == "0") {
                                Date()
                            } else {
                                formatter.parse(closeStr) as Date
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val interval = dateClose!!.time - dateOpen!!.time
                        val minutes = interval.toInt() / (60 * 1000)
                        tabelTime += minutes
                    }
                }
                if(tabelTime>0){
                    val tabelHours = tabelTime/60
                    tabelTime %= 60
                    val time = "%d:%02d".format(tabelHours, tabelTime)
                    // With col 32 and name plus time 25 characters long, probelCheck returns 7
                    // spaces, so the time ends at column 32.
                    val p = probelCheck(name+time, col)
                    printer.addText(name+p+time+"\n",0,"left")
                }
            }//for persons
            printer.addText(head,0,"center")
            printer.addPrintCut()
            // The printer object, holding all queued commands, is handed to the host for output.
            mAct.addPrinter(printer)
        }
    }

    /**
     * Rebuilds the header and all rows from storage. Each dialog calls it after saving a record,
     * and it needs the fragment's view to exist because it uses view!!.
     */
    fun reloadView(){
        activSmena = mAct.numerator.smena == mAct.numerator.numSmenaSelect
        smenaNum= mAct.numerator.numSmenaSelect
        // Calls getFromBase on the existing smena object and does not assign its return value,
        // unlike onCreate.
        smena.getFromBase(smenaNum, ctx)
        tabels = Tabel.getFromBaseList(smenaNum, ctx)
        ltInflater = layoutInflater
        val view = this.view!!

        view.findViewById<TextView>(R.id.tvNumSmena).text = "№: "+smena.numSmena
        view.findViewById<TextView>(R.id.tvDateOpen).text = smena.openDate
        view.findViewById<TextView>(R.id.tvDateClose).text = smena.closeDate

        linLayout = view.findViewById(R.id.linTabel)
        // Old rows are removed first; otherwise each reload would add a second set of rows below
        // the first.
        linLayout.removeAllViews()

        // Repeats onCreateView's row building, except that the waiter flag comes from
        // Personal.isWaiter().
        for (p in personals) {
            val w = p.isWaiter()
            val itemView = ltInflater.inflate(R.layout.tabel_item, linLayout, false)
            val tvPersName: TextView = itemView.findViewById(R.id.tvPersName)
            val tvPersPost: TextView = itemView.findViewById(R.id.tvPersPost)
            val name = p.lastName+" "+p.firstName
            if(p.post.length>0){
                val postIntidx: Int = p.post.toInt()
                tvPersPost.text = postlist[postIntidx]
            }
            tvPersName.text = name
            if(activSmena) {
                itemView.setOnClickListener {
                    showAlertOpenTabel(p.id, name, w)
                }
            }
            val tvTabelOpen: TextView = itemView.findViewById(R.id.tvTabelOpen)
            val tvTabelClose: TextView = itemView.findViewById(R.id.tvTabelClose)
            val tvTabelTime: TextView = itemView.findViewById(R.id.tvTabelTime)
            var timeClose=""
            var timeOpen=""
            var tabelTime: Int = 0
            for (t in tabels) {
                if (t.idpers == p.id) {
                    val openStr = t.odate
                    val closeStr = t.cdate
                    val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    var dateOpen: Date? = null
                    var dateClose: Date? = null
                    try {
                        dateOpen = formatter.parse(openStr)
                        dateClose = if (closeStr=="0") Date() else formatter.parse(closeStr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val interval = dateClose!!.time - dateOpen!!.time
                    val minutes = interval.toInt() / (60 * 1000)
                    tabelTime += minutes
                    if(timeOpen.length>0){
                        timeOpen = timeOpen.trimStart() + "\n" + t.odate.substring(11, 16)
                    }else{
                        timeOpen = t.odate.substring(10, 16)
                    }
                    if(t.cdate!="0") {
                        if (timeClose.length > 0) {
                            timeClose = timeClose.trimStart() + "\n" + t.cdate.substring(11, 16)
                        }else{
                            timeClose = t.cdate.substring(10, 16)
                        }
                    }
                    if(activSmena) {
                        if (t.cdate == "0") {
                            itemView.setOnClickListener {
                                showAlertCloseTabel(t, name, w)
                            }
                        }else {
                            itemView.setOnClickListener {
                                showAlertClosedTabel(p.id, name, w)
                            }
                        }
                    }
                }
            } //for tabels
            if(tabelTime>0){
                val tabelHours = tabelTime/60
                tabelTime %= 60
                tvTabelTime.text = "%d:%02d".format(tabelHours, tabelTime)
            }
            tvTabelOpen.text = timeOpen
            tvTabelClose.text = timeClose
            linLayout.addView(itemView)
        } //for persons
    }

    fun onButtonPressed(link:String) {
        // Does nothing when no listener is attached, as before onAttach or after onDetach.
        mListener?.onFragmentInteraction(link)
    }

    private var mListener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, or attaching fails with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Adds a new open record for the person, but only while the shift's closeDate is still "0";
     * otherwise tapping Yes does nothing.
     */
    fun showAlertOpenTabel(idpers: Int?, name: String, isWaiter: Boolean) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Начало работы")
            .setMessage("Начать смену сотрудника ${name}?")
            .setPositiveButton(
                "Да"
            ) { _, _ ->
                if(smena.closeDate=="0") {
                    val tm = Tabel()
                    tm.idpers = idpers!!
                    // The record goes to the host's current shift. Rows are clickable only when
                    // that equals the shown shift, so here the two are the same.
                    tm.smena = mAct.numerator.smena
                    tm.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    // "0" is the open marker that the row builders and the duration sums test for.
                    tm.cdate = "0"
                    tm.saveToBase(ctx)
                    // Starting or ending a waiter's work rebuilds the host's waiter list before
                    // the view is redrawn.
                    if (isWaiter) mAct.makeWaiterList()
                    reloadView()
                }
            }
            .setNegativeButton(
                "Нет"
            ) { _, _ ->
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Ends an open record by stamping the current time as cdate and saving the same object. Unlike
     * the start dialogs, it does not check whether the shift is closed.
     */
    fun showAlertCloseTabel(tabel: Tabel, name: String, isWaiter: Boolean) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Завершение работы")
            .setMessage("Завершить смену сотрудника ${name}?")
            .setPositiveButton(
                "Да"
            ) { _, _ ->
                tabel.cdate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                tabel.saveToBase(ctx)
                if (isWaiter) mAct.makeWaiterList()
                reloadView()
            }
            .setNegativeButton(
                "Нет"
            ) { _, _ ->
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Starts work again by adding a new open record rather than changing the closed one, so the
     * person's total becomes the sum of several intervals. It applies the same closeDate check as
     * showAlertOpenTabel.
     */
    fun showAlertClosedTabel(idpers: Int?, name: String, isWaiter: Boolean) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Смена сотрудника завершена")
            .setMessage("Смена сотрудника ${name} уже завершена. Открыть смену заново?")
            .setPositiveButton(
                "Да"
            ) { _, _ ->
                if(smena.closeDate=="0") {
                    val tm = Tabel()
                    tm.idpers = idpers!!
                    tm.smena = mAct.numerator.smena
                    tm.odate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
                    tm.cdate = "0"
                    tm.saveToBase(ctx)
                    if (isWaiter) mAct.makeWaiterList()
                    reloadView()
                }
            }
            .setNegativeButton(
                "Нет"
            ) { _, _ ->
            }
        val alert = builder.create()
        alert.show()
    }

    // Padding of spaces so that the time is right-aligned within col characters
    private fun probelCheck(str: String, col: Int): String {
        // Always returns at least one space. When str is shorter than col, the result has col
        // minus its length spaces (1 plus pc minus 1). When str already fills col, one space still
        // separates name and time, and the line runs longer than col.
        val len = str.length
        var p=" "
        if(len<col) {
            val pc = col-len
            for (i in 1..pc-1) {
                p += " "
            }
        }
        return p
    }

    /**
     * The host activity implements this to receive navigation strings such as "back".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
