/*
 * Builds the settings screen of a cash-register app as rows inflated into one LinearLayout, and
 * handles registering the outlet with the server and loading its first settings. The showMain,
 * showReg and testKkm methods each clear that container and fill it with a different view: stored
 * outlet and equipment settings, the registration form, or register test buttons. sendRegistration
 * hashes the password, posts the request and, when it succeeds, calls firstDownload, which
 * replaces the local database contents with the server's settings and resets the numerator. Most
 * edits are written straight to the database through the activity's shared cafe object. The
 * fragment talks back to its host only through string keys such as "back" and "update katalog".
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.AskRegistration
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.Equipment
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Sklad
import ru.norvilio.norvilio.kassakafe.models.Smena
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.Controller
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi

class SettingsFragment : Fragment() {
    lateinit var db : SQLiteDatabase
    lateinit var query: Cursor
    lateinit var databaseHelper: DatabaseHelper
    lateinit var ctx : Context
    lateinit var mAct : MainActivity
    lateinit var skladItem : Sklad
    lateinit var norvilioApi: NorvilioApi
    // объект активности - элементы экрана
    lateinit var linSettings : LinearLayout
    lateinit var ltInflater : LayoutInflater

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Fills the shared fields before any view exists; the host must be a MainActivity or the cast
     * throws, and ctx is the application context, so it outlives this fragment's views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // получить элементы управления формы
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        skladItem = Sklad()
        norvilioApi = Controller.api
    }

    /**
     * Only inflates the empty container and the back button; the content is filled later, when the
     * host calls showMain, showReg or testKkm.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        linSettings = rootView.findViewById<LinearLayout>(R.id.linSettings)
        val btBack = rootView.findViewById<Button>(R.id.btBack)
        btBack.setOnClickListener {
            // The host decides what "back" means; if no listener is attached, sendMessage drops
            // the key.
            sendMessage("back")
        }
        return rootView
    }
    /**
     * Rebuilds the main settings view from the local database: four outlet rows, then one block
     * per run of equipment with the same type, each block holding a type heading, extra controls
     * for printers and fiscal registers, a column header, and one editable row per device.
     */
    fun showMain(){
        val rootView = requireView()
        // linSettings - источник вывода строк настроечной таблицы
        linSettings = rootView.findViewById<LinearLayout>(R.id.linSettings)
        // linLine - элемент настроечной таблицы
        var linLine: View
        ltInflater = layoutInflater
        // These flags mark a heading that needs extra controls right after it; they are reset
        // straight after use, so each heading adds its controls once.
        var firstTipPrinter = false
        var firstTipFiskal = false
        // TextView tvName - наименование поля настроек
        var tvName: TextView
        // TextView tvItem - значение поля настроек
        var tvItem: TextView
        var spPrinter: Spinner
        var lenArrayPrinters: Int
        var printersModelsArr: Array<String?>
        var chSchet: CheckBox
        var chRoutFr: CheckBox
        var modelPrinterList: List<Printer>
        var nget: Int

        // Starts at -1 so the first device always opens a new heading, whatever its type.
        var tip = -1
        // Clearing first lets showMain be called again, for example after a row is deleted,
        // without duplicating rows.
        linSettings.removeAllViews()
        // отображение настроечной информации из локальной базы
        mAct.cafe.getFromBase(ctx)
        linLine = ltInflater.inflate(R.layout.settings_line, linSettings, false)
        tvName = linLine.findViewById(R.id.tvName)
        tvItem = linLine.findViewById(R.id.tvItem)
        tvName.text = "Название предприятия: "
        tvItem.text = mAct.cafe.namecafe
        linSettings.addView(linLine)

        linLine = ltInflater.inflate(R.layout.settings_line, linSettings, false)
        tvName = linLine.findViewById(R.id.tvName)
        tvItem = linLine.findViewById(R.id.tvItem)
        tvName.text = "ID: "
        tvItem.text = mAct.cafe.idcafe
        linSettings.addView(linLine)

        linLine = ltInflater.inflate(R.layout.settings_line, linSettings, false)
        tvName = linLine.findViewById(R.id.tvName)
        tvItem = linLine.findViewById(R.id.tvItem)
        tvName.text = "Адрес: "
        tvItem.text = mAct.cafe.address
        linSettings.addView(linLine)

        linLine = ltInflater.inflate(R.layout.settings_line, linSettings, false)
        tvName = linLine.findViewById(R.id.tvName)
        tvItem = linLine.findViewById(R.id.tvItem)
        tvName.text = "Телефон: "
        tvItem.text = mAct.cafe.phone
        linSettings.addView(linLine)

        // чтение оборудования для торговой точки
        val eqpmntList = Equipment.getFromBaseList(ctx)
        // With no equipment only the four outlet rows are shown.
        if (eqpmntList.size > 0){
            for (eqpmnt in eqpmntList){
                // A heading is written only when the type changes from the previous device, so the
                // list is expected to arrive grouped by type; if two devices of one type are not
                // next to each other, that type gets a second heading and its controls again.
                if (eqpmnt.tip != tip) {
                    tip = eqpmnt.tip
                    linLine = ltInflater.inflate(R.layout.settings_line, linSettings, false)
                    tvName = linLine.findViewById(R.id.tvName)
                    tvName.isAllCaps = true
                    // A type with no branch here keeps the layout's default heading text but still
                    // gets the column header.
                    when (tip) {
                        0 -> {
                            firstTipPrinter = true
                            tvName.text = "Принтер"
                        }
                        // Types 1 and 12 both raise the fiscal flag, so the register checkbox
                        // appears under either heading.
                        1 -> {
                            firstTipFiskal = true
                            tvName.text = "фискальный регистратор Атол"
                        }
                        2 -> tvName.text = "Сканер ШК"
                        3 -> tvName.text = "Весы кассы"
                        4 -> tvName.text = "Весы кухня"
                        5 -> tvName.text = "Сканер ШК кухня"
                        6 -> tvName.text = "Дисплей покупателя"
                        7 -> tvName.text = "Монитор повара"
                        8 -> tvName.text = "Монитор заказов"
                        9 -> tvName.text = "Весы прилавок"
                        10 -> tvName.text = "Принтер этикеток"
                        11 -> tvName.text = "Считыватель карт 2can P17"
                        12 -> {
                            firstTipFiskal = true
                            tvName.text = "фискальный регистратор Штрих"
                        }
                    }
                    linSettings.addView(linLine)
                    // Only type 0 adds the main-printer spinner and the order-sheet checkbox.
                    if (firstTipPrinter) {
                        firstTipPrinter = false
                        linLine = ltInflater.inflate(R.layout.settings_line_spinner, linSettings, false)
                        // считать описание принтеров из базы данных в массив принтеров и массив их моделей
                        tvName = linLine.findViewById(R.id.tvPrint)
                        tvName.text = "основной принтер: "
                        spPrinter = linLine.findViewById(R.id.spPrinter)
                        // считать все модели принтеров из базы данных
                        modelPrinterList = Printer.getFromBaseList(ctx)
                        lenArrayPrinters = modelPrinterList.size
                        // выстроить массив для вывода в спинер
                        printersModelsArr = arrayOfNulls(lenArrayPrinters)
                        // If no model id equals the stored printer id, nget stays 0 and the
                        // spinner shows the first model.
                        nget = 0
                        for (i in 0 until lenArrayPrinters) {
                            printersModelsArr[i] = modelPrinterList[i].model
                            // The spinner holds model names, while the cafe stores the printer id;
                            // the loop keeps both in one index order so position i maps back to
                            // modelPrinterList[i].
                            if (mAct.cafe.printer == modelPrinterList[i].id) {
                                nget = i
                            }
                        }
                        //заполнить список выбора принтеров
                        //создаем адаптер
                        val adapter = ArrayAdapter<Any?>(rootView.context, android.R.layout.simple_spinner_item, printersModelsArr)
                        // установка слоя ответа
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        // передаем адаптер spinner'у
                        spPrinter.adapter = adapter
                        spPrinter.setSelection(nget) // текущий - по номеру
                        // обработчик выбора принтера в спинере
                        spPrinter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(selectItem: AdapterView<*>?, selectedView: View?, selectedItemPosition: Int, selectedId: Long) {
                                // Maps the chosen position back to the printer id and saves it at
                                // once; for example, choosing position 2 stores
                                // modelPrinterList[2].id.
                                mAct.cafe.printer = modelPrinterList[selectedItemPosition].id
                                mAct.cafe.saveToBase(ctx)
                            }

                            override fun onNothingSelected(parentView: AdapterView<*>?) {}
                        }
                        linSettings.addView(linLine)
                        // признак печатать лист сбора заказа
                        linLine = ltInflater.inflate(R.layout.settings_line_checkbox, linSettings, false)
                        chSchet = linLine.findViewById(R.id.chSchet)
                        chSchet.text = "печатать лист сбора заказа"
                        chSchet.isChecked = mAct.cafe.schet
                        // A click listener, not a change listener, so only taps by the user save
                        // the flag; setting isChecked above does not.
                        chSchet.setOnClickListener {
                            mAct.cafe.schet = chSchet.isChecked
                            mAct.cafe.saveToBase(ctx)
                        }
                        linSettings.addView(linLine)
                    }
                    // управление фискальным регисратором Атол Штрих
                    if (firstTipFiskal) {
                        firstTipFiskal = false
                        linLine = ltInflater.inflate(R.layout.settings_line_checkbox, linSettings, false)
                        chRoutFr = linLine.findViewById(R.id.chSchet)
                        chRoutFr.text = "управлять фискальным регистратором"
                        chRoutFr.isChecked = mAct.cafe.routFr
                        chRoutFr.setOnClickListener {
                            mAct.cafe.routFr = chRoutFr.isChecked
                            mAct.cafe.saveToBase(ctx)
                        }
                        linSettings.addView(linLine)
                    }
                    // теперь заголовок таблицы оборудования
                    linLine = ltInflater.inflate(R.layout.equipment_item_name, linSettings, false)
                    linSettings.addView(linLine)
                    tvName = linLine.findViewById(R.id.tvEquipName)
                    val einterf = linLine.findViewById<TextView>(R.id.tvInterf)
                    val eaddress = linLine.findViewById<TextView>(R.id.etAddress)
                    val eport = linLine.findViewById<TextView>(R.id.tvPort)
                    val eplace = linLine.findViewById<TextView>(R.id.tvPlace)
                    eport.text = "Порт"
                    // Monitor types 6, 7 and 8 show the init action in the port column instead of
                    // a port, so that column's header is blank for them.
                    if ((tip == 6) or (tip == 7) or (tip == 8)){
                        eport.text = ""
                    }
                    tvName.text = "Наименование"
                    einterf.text = "Интерф"
                    eaddress.text = "Адрес"
                    eplace.text = "Место"
                }
                // отображать описание строки таблицы
                linLine = ltInflater.inflate(R.layout.equipment_item, linSettings, false)
                tvName = linLine.findViewById(R.id.tvEquipName)
                val einterf = linLine.findViewById<TextView>(R.id.tvInterf)
                val eaddress = linLine.findViewById<EditText>(R.id.etAddress)
                val eport = linLine.findViewById<TextView>(R.id.tvPort)
                val eplace = linLine.findViewById<TextView>(R.id.tvPlace)
                // если тип оборудования = 1 - фискальный регистратор
                if(eqpmnt.tip == 1){
                    eport.text = "5555"
                }
                else {
                    eport.text = eqpmnt.port
                }
                // тип монитора = 6,7,8 порту монитора - ИНИТ
                if((eqpmnt.tip == 6) or (eqpmnt.tip == 7) or (eqpmnt.tip == 8)){
                    eport.text = "ИНИТ"
                    eport.setOnClickListener {
                        // eqpmnt.address is read when the tap happens, so an address edited in
                        // this row and already saved by the watcher below is the one used.
                        initMonitor(eqpmnt.tip, eqpmnt.address)
                    }
                }
                tvName.text = eqpmnt.model
                // долгое нажатие на имя модели - удаление строки
                tvName.setOnLongClickListener {
                    // удалить строку таблицы из базы данных
                    eqpmnt.delFromBase(ctx)
                    // Deletion rebuilds the whole view, because removing one row would leave a
                    // type heading with no devices below it.
                    showMain()
                    true
                }
                // Interface codes other than "0", "1" and "2" leave the layout's default text.
                when (eqpmnt.interf) {
                    "0" -> einterf.text = "ETH"
                    "1" -> einterf.text = "USB"
                    "2" -> einterf.text = "BLU"
                }
                // The text is set before the watcher is added, so filling the field does not
                // trigger a save.
                eaddress.setText(eqpmnt.address)
                eaddress.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // сохранить измененный адрес оборудования
                        eqpmnt.address = eaddress.text.toString()
                        eqpmnt.saveToBase(ctx)
                    }
                })
                // Looks up the warehouse name with one database read per device row.
                eplace.text = Sklad().getFromBase(eqpmnt.idSklad, ctx).name
                linSettings.addView(linLine)
            }
        }
    }

    private fun showToast(text: String, duration: Int) = Toast.makeText(ctx, text, duration).show()

    /**
     * Инициализация мониторов
     * @param typImit - тип назначения атрибутов мониторов
     * @param ipMonitor - адрес монитора
     */
    private fun initMonitor(typImit: Int, ipMonitor: String) {
        var initCode = ""
        when (typImit) {
            6 -> {
                initCode = "initmon"
                initCode += mAct.cafe.idcafe + ","
                initCode += Constants.SERVERADDRESS + ","
                initCode += "buyer"
            }
            7 -> {
                initCode = "initmon"
                initCode += mAct.cafe.idcafe + ","
                initCode += Constants.SERVERADDRESS + ","
                initCode += "cook"
            }
            8 -> {
                initCode = "initmon"
                initCode += mAct.cafe.idcafe + ","
                initCode += Constants.SERVERADDRESS + ","
                initCode += "order"
            }
        }
        // отправить команду
        GlobalScope.launch(Dispatchers.IO) {
            // The closure is given the monitor address and the command in an AtomicReference, is
            // called with this coroutine's scope, and runs the send.
            SettingsFragmentInitMonitorClosure(AtomicReference(null), ipMonitor, AtomicReference(initCode))(this)
        }
    }

    /**
     * Отправка регистрации на сервер
     */
    private fun sendRegistration(password: String) {
        // считать регистрационные данные для заполнения запроса регистрации
        val requestRegistration = AskRegistration.getFromBase(ctx)
        // MD5 is a required algorithm on the Java platform, so the null branch is not expected to
        // be taken; if it were, the !! below would throw.
        var md: MessageDigest?
        // посчитать хэш
        try {
            md = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            md = null
        }

        val passwrd = password.toByteArray(charset("UTF-8"))
        md!!.update(passwrd, 0, passwrd.size)
        // BigInteger(1, digest) reads the 16 bytes as a positive number, and toString(16) writes
        // it without leading zeros, so this inner hex can be shorter than 32 characters.
        val pas = DateUtils.getCurrentDate("yyyyMMdd") + BigInteger(1, md.digest()).toString(16)
        var newmd: MessageDigest?
        try {
            newmd = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            newmd = null
        }

        val pasEnc = pas.toByteArray(charset("UTF-8"))
        newmd!!.update(pasEnc, 0, pas.length)
        var hash1 = BigInteger(1, newmd.digest()).toString(16)
        // Left-pads the outer hash to 32 digits: a 30-digit hex string gets two "0" characters in
        // front, and a 32-digit one is left as is.
        val hash0 = 32 - hash1.length
        for (i in 0 until hash0) {
            hash1 = "0$hash1"
        }
        // сохранить в базе полученный хэш
        requestRegistration.token = hash1
        // отправить запрос на регистрацию на сервер
        CoroutineScope(Dispatchers.IO).launch {
            try {
                mAct.showAlertWait("запрос регистрации")
                val response = norvilioApi.regCafe(requestRegistration)
                // A null or non-2xx response only closes the wait dialog and shows a toast; the
                // stored cafe token is left unchanged.
                if (response == null || !response.isSuccessful){
                    mAct.closeAlertWait()
                    withContext(Dispatchers.Main){
                        showToast("регистрация не успешна", Toast.LENGTH_LONG)
                    }
                }
                else {
                    // запрос регистрации отправлен, обработать ответ полученный на запрос регистрации и сохранить в настройках
                    // ответ сервера
                    val regAnswer = response.body()!!
                    // The server's token replaces the local one and is saved before firstDownload
                    // runs, because firstDownload only acts when the token is not empty.
                    mAct.cafe.token = regAnswer.token
                    mAct.cafe.saveToBase(ctx)
                    withContext(Dispatchers.Main){
                        showToast("регистрация сохранена", Toast.LENGTH_LONG)
                    }
                    mAct.closeAlertWait()
                    // вначале был запрос, затем сохранен ответ сервера - загрузить в торговую точку базовые настройки кафе
                    firstDownload()
                }
            }
            catch (e: HttpException){
                e.printStackTrace()
                mAct.closeAlertWait()
                withContext(Dispatchers.Main){
                    mAct.showAlertMessage("регистрация не прошла - ${e.toString()}", "ERROR!")
                }
            }
            catch (e: Throwable) {
                e.printStackTrace()
                mAct.closeAlertWait()
                withContext(Dispatchers.Main){
                    mAct.showAlertMessage("регистрация не прошла - ${e.toString()}", "ERROR!")
                }
            }
        }
    }

    /**
     * Downloads the outlet's base settings and rewrites local data from them, doing nothing at all
     * while the cafe token is empty. On a successful response it clears all local tables, copies
     * the server fields into the cafe object, builds a new numerator and may create a shift, saves
     * the cafe object and the numerator, then asks the host to refresh the catalog.
     */
    fun firstDownload(){
        // загрузить с сервера базовну информацию
        if (mAct.cafe.token.isNotEmpty()) {
            val requestCafe = CodeSend.getTokenCafe(ctx)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    mAct.showAlertWait("загрузка настроек")
                    val response = norvilioApi.getSett(requestCafe)
                    if (response == null || !response.isSuccessful){
                        mAct.closeAlertWait()
                        withContext(Dispatchers.Main){
                            showToast("настройки не загружены", Toast.LENGTH_LONG)
                        }
                    }
                    else {
                        // All local data is cleared before any new value is written, so a failure
                        // after this point leaves the tables empty until the next successful
                        // download.
                        DataResive.clearAllBase(ctx)
                        // получены настройки - записать в базу - начальные данные
                        val cafe = response.body()!!
                        mAct.cafe.namecafe = cafe.namecafe
                        mAct.cafe.ctype = cafe.ctype
                        mAct.cafe.address = cafe.address
                        mAct.cafe.nalog = cafe.nalog
                        mAct.cafe.inn = cafe.inn
                        mAct.cafe.oooip = cafe.oooip
                        mAct.cafe.kkmprint = cafe.kkmprint
                        mAct.cafe.bannerChek = cafe.bannerChek
                        mAct.cafe.footerChek = cafe.footerChek
                        mAct.cafe.useTable = cafe.useTable
                        mAct.cafe.useWaiter = cafe.useWaiter
                        mAct.cafe.useDelivery = cafe.useDelivery
                        mAct.cafe.numCol = cafe.numCol
                        mAct.cafe.sklad = cafe.sklad
                        mAct.cafe.tclogin = cafe.tclogin
                        mAct.cafe.tcpass = cafe.tcpass
                        // по умолчанию управление фискальным регистратором включено
                        mAct.cafe.routFr = true
                        mAct.cafe.rooms = cafe.rooms
                        mAct.cafe.sklads = cafe.sklads
                        mAct.cafe.equipments = cafe.equipments
                        mAct.cafe.personals = cafe.personals
                        mAct.cafe.skidkas = cafe.skidkas
                        mAct.cafe.markups = cafe.markups
                        mAct.cafe.klients = cafe.klients
                        //сброс номеров
                        val numerator = Numerator(0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0)
                        // The order counter is always taken from the server; the other counters
                        // and the shift are set only in the branch that follows.
                        numerator.numBasket = cafe.order
                        // только если номер смены на сервере больше, чем в нумераторе
                        if (cafe.smena > numerator.smena) {
                            // сохранить начальные установки нумератора
                            numerator.smena = cafe.smena
                            numerator.numCheck = cafe.numchek
                            numerator.numVnes = cafe.numvnes
                            numerator.numRashod = cafe.numrash
                            if (numerator.kassirId == 0) numerator.kassirId = cafe.kassir
                            // создать смену

                            val smena = Smena(
                                numerator.smena, DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), 0, numerator.kassirId
                            )

                            // Only the desk named "1" copies the server's shift totals, counts and
                            // dates; any other desk keeps a new shift with only the values set
                            // above.
                            if (mAct.cafe.name == "1") {
                                // касса номер 1
                                smena.openSumma = cafe.osumm // сумма вначале смены
                                smena.closeSumma = cafe.csumm // сумма по закрытию смены
                                smena.colKassa = cafe.colkas // колво операций продаж наличными за смену
                                smena.sumKassa = cafe.sumkas // сумма продаж наличными за смену
                                smena.colBeznal = cafe.colbez // колво операций продаж безналичными за смену
                                smena.sumBeznal = cafe.sumbez // сумма продаж безналичными за смену
                                smena.colSkidka = cafe.colskid // колво операций продаж со скидкой за смену
                                smena.sumSkidka = cafe.sumskid // сумма продаж со скидкой за смену
                                smena.colVnes = cafe.colvnes // колво операций внесения наличных за смену
                                smena.sumVnes = cafe.sumvnes // сумма наличных, внесенных за смену
                                smena.colRashod = cafe.colrashod // колво операций расхода наличных за смену
                                smena.sumRashod = cafe.sumrashod // сумма наличных, расход за смену
                                smena.colViplat = cafe.colviplat // колво операций выплаты наличных за смену
                                smena.sumViplat = cafe.sumviplat // сумма наличных, выплата за смену
                                smena.colKassaBack = cafe.colback
                                smena.sumKassaBack = cafe.sumback
                                smena.colOrders = cafe.colord // колво заказов
                                smena.colInternetOrders = cafe.colinet // колво заказов через Интернет
                                smena.openDate = cafe.odate // дата на сервере открытия последней смены
                                val dateClose = cafe.cdate
                                // дата на сервере закрытия последней смены
                                if (dateClose == "1900-01-01 00:00:00") {
                                    smena.closeDate = "0" // пустая дата закрытия
                                } else {
                                    smena.closeDate = dateClose
                                }
                            }
                            smena.saveToBase(ctx)
                        }
                        // The cafe object is saved after the shift so that the lists copied above
                        // go to the database together with the plain fields.
                        mAct.cafe.saveToBase(ctx)
                        numerator.saveToBase(ctx)
                        // запрос успешный, данные сохранены - закрыть окно запроса-выборки
                        mAct.closeAlertWait()
                        // загрузили настроенчую инфу, теперь автоматом скачиваем каталог
                        sendMessage("update katalog")
                        mAct.numerator.getFromBase(ctx)
                        withContext(Dispatchers.Main){
                            showToast("настройки загружены", Toast.LENGTH_LONG)
                        }
                    }
                }
                catch (e: HttpException){
                    e.printStackTrace()
                    mAct.closeAlertWait()
                    withContext(Dispatchers.Main){
                        mAct.showAlertMessage("настройки не загружены - ${e.toString()}", "ERROR!")
                    }
                }
                catch (e: Throwable) {
                    e.printStackTrace()
                    mAct.closeAlertWait()
                    withContext(Dispatchers.Main){
                        mAct.showAlertMessage("настройки не загружены - ${e.toString()}", "ERROR!")
                    }
                }
            }
        }
    }
    /**
     * Shows the registration form filled with the stored outlet id, cash desk number and phone;
     * the button saves the form and starts registration when a password is given.
     */
    fun showReg() {
        val rootView = requireView()
        // linSettings - источник вывода строк настроечной таблицы
        linSettings = rootView.findViewById<LinearLayout>(R.id.linSettings)
        // linLine - элемент настроечной таблицы
        var linLine: View
        ltInflater = layoutInflater
        linSettings.removeAllViews()
        // показать настройки регистрации кафе
        var editTextLine: EditText
        linLine = ltInflater.inflate(R.layout.settings_reg, linSettings, false)
        editTextLine = linLine.findViewById(R.id.etCafeId)//ID кафе
        val edRegPhone = linLine.findViewById<EditText>(R.id.etRegPhone)
        val edNumCash = linLine.findViewById<EditText>(R.id.etNumCash)
        val edPassword = linLine.findViewById<EditText>(R.id.etPassword)
        edNumCash.setText(mAct.cafe.name) // id - номер кассы
        editTextLine.setText(mAct.cafe.idcafe) // видно id торговой точки
        // The phone is stored with a two-character "+7" prefix, so the first two characters are
        // cut for display; for example, "+79001234567" is shown as "9001234567". Phones of two
        // characters or fewer are not shown.
        if (mAct.cafe.phone.length > 2) {
            val cPhone = mAct.cafe.phone.substring(2)
            edRegPhone.setText(cPhone)
        }
        linSettings.addView(linLine)
        // кнопка отправить
        val registr = linLine.findViewById<Button>(R.id.btRegistr)
        registr.setOnClickListener {
            // The outlet id is overwritten even when the field is empty, while an empty cash desk
            // field keeps the previous desk number.
            mAct.cafe.idcafe = editTextLine.text.toString()
            var ename = edNumCash.text.toString()
            if (ename.isNotEmpty()) {
                mAct.cafe.name = edNumCash.text.toString()
            }
            ename = edRegPhone.text.toString()
            if (ename.isNotEmpty()) {
                // The "+7" prefix is added back, and the same phone is copied to the staff record
                // with id 4 and saved there.
                mAct.cafe.phone = "+7$ename"
                val managerFirst = Personal().getFromBase(4, ctx)
                managerFirst.phone = mAct.cafe.phone
                managerFirst.saveToBaseByID(ctx)
            } else {
                mAct.showAlertMessage("введите номер телефона - логин")
                // Without a phone, nothing on the form is saved, including the outlet id and desk
                // number already changed in memory above.
                return@setOnClickListener
            }
            // The random body value is made once and kept on later registrations, because it is
            // only set while empty.
            if (mAct.cafe.body.isEmpty()) {
                mAct.cafe.body = UUID.randomUUID().toString()
            }
            // The form is saved before the password check, so the fields are kept even when
            // registration is not sent.
            mAct.cafe.saveToBase(ctx)

            // Если есть пароль - значит происходит регистрация кафе
            if (edPassword.text.toString().isNotEmpty()) {
                sendRegistration(edPassword.text.toString())
            } else {
                mAct.showAlertMessage("введите пароль")
            }
        }
    }

    // тестирование ККМ
    fun testKkm(){
        val rootView = requireView()
        // linSettings - источник вывода строк настроечной таблицы
        linSettings = rootView.findViewById(R.id.linSettings)
        // linLine - элемент настроечной таблицы
        var linLine: View
        ltInflater = layoutInflater
        linSettings.removeAllViews()
        // показать настройки ККМ
        linLine = ltInflater.inflate(R.layout.settings_kkm, linSettings, false)
        // показать информацию о регистраторе
        val btInfo: Button = linLine.findViewById(R.id.btInfo);
        // сделать Х-отчет
        val btXrep: Button = linLine.findViewById(R.id.btXprint);
        // сделать Z-отчет
        val btZrep: Button = linLine.findViewById(R.id.btZprint);
        // проверить ОФД
        val btOfd: Button = linLine.findViewById(R.id.btOfd);
        // проверить связь с ОФД
        val btOfdTest: Button = linLine.findViewById(R.id.btOfdTest);
        // нефискальный документ
        val btNFD: Button = linLine.findViewById(R.id.btSlip);
        // показать информацию о регистраторе
        btInfo.setOnClickListener {
            mAct.infoKKT()
        }

        // сделать Х-отчет
        btXrep.setOnClickListener {
            mAct.makeX()
        }

        btZrep.setOnClickListener {
            mAct.makeZ()
        }

        // проверить состояние ОФД
        btOfd.setOnClickListener {
            mAct.checkOFD()
        }

        // выполнить тест ОФД
        btOfdTest.setOnClickListener {
            mAct.testOFD()
        }

        // нефискальный документ
        btNFD.setOnClickListener {
            mAct.nonFiscalDoc()
        }

        // вид настройки заполнен - отобразить
        linSettings.addView(linLine)
    }

    /**
     * Связь с родительской формой
     * @param settings - ключ сообщения
     */
    fun sendMessage(settings: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(settings)
        }
    }

    /**
     * реализуется родительской активностью
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(settings: String)
    }

    /**
     * Fails at once with a RuntimeException if the host does not implement the listener, so
     * sendMessage can only reach a host that handles these keys.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Clearing the listener keeps a detached fragment from holding its old host and makes later
     * sendMessage calls do nothing.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
