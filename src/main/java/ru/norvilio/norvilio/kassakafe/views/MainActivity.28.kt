package ru.norvilio.norvilio.kassakafe.views

import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.navigation.NavigationView
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.EndDate
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.models.Seller
import ru.norvilio.norvilio.kassakafe.models.SellerPrice
import ru.norvilio.norvilio.kassakafe.models.Shtrih
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

class MainActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener,
        BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        SmenaFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener,
        MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener,
        OrdersFragment.OnFragmentInteractionListener,
        TovarFragment.OnFragmentInteractionListener,
        SmenaListFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener,
        OtchetFragment.OnFragmentInteractionListener,
        SettingsMenuFragment.OnFragmentInteractionListener,
        OtchetOperationFragment.OnFragmentInteractionListener,
        SkladFragment.OnFragmentInteractionListener,
        TableFragment.OnFragmentInteractionListener,
        DeliveryFragment.OnFragmentInteractionListener,
        TabelFragment.OnFragmentInteractionListener,
        SellerListFragment.OnFragmentInteractionListener,
        SellerDocFragment.OnFragmentInteractionListener,
        MooverListFragment.OnFragmentInteractionListener,
        MooverDocFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener,
        InventarFragment.OnFragmentInteractionListener,
        WriteOffFragment.OnFragmentInteractionListener,
        AmountFragment.OnFragmentInteractionListener,
        KeyboardFragment.OnFragmentInteractionListener,
        OptionFragment.OnFragmentInteractionListener,
        DateTimeFragment.OnFragmentInteractionListener,
        EndDateFragment.OnFragmentInteractionListener,
        MarkFragment.OnFragmentInteractionListener,
        WeightFragment.OnFragmentInteractionListener,
        ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    private lateinit var pathToApk: String
    private var kkmPresent = false
    private var printerPresent = false
    private var fptr: IFptr? = null
    private var shtrih: ShtrihFiscalPrinter? = null
    private var shtrihPrinter: Shtrih? = null

    companion object

    //**********фоновые таски функции*************************
    fun nonFiscalDoc() {
        if (kkmPresent) {
            val thread = Thread {
                if (fptr != null) {
                    fptr!!.open()
                    fptr!!.beginNonfiscalDocument()
                    fptr!!.setParam(65536, "ИНН: 111111111111 КПП: 222222222")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    fptr!!.setParam(65536, "КАССА: 1               СМЕНА: 11")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    fptr!!.setParam(65536, "ЧЕК: 314  ДАТА: 20.11.2017 15:39")
                    fptr!!.setParam(65538, 1)
                    fptr!!.printText()
                    // Установка штрихкода
                    fptr!!.setParam(65576, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7")
                    fptr!!.setParam(65577, 11)
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65574, 5)
                    // Печать штрихкода
                    fptr!!.printBarcode()
                    fptr!!.printText()
                    // Установка текста для QR-кода
                    fptr!!.setParam(65536, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7")
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65537, 2)
                    // Печать текста для QR-кода
                    fptr!!.printText()
                    fptr!!.printText()
                    fptr!!.setParam(65536, "10 58 1c 85 bb 80 99 84 40 b1 4f 35 8a 35 3f 7c 78 b0 0a ff cd 37 c1 8e ca 04 1c 7e e7 5d b4 85 ff d2 d6 b2 8d 7f df 48 d2 5d 81 10 de 6a 05 c9 81 74")
                    fptr!!.setParam(65538, 1)
                    fptr!!.setParam(65537, 1)
                    // Печать текста
                    fptr!!.printText()
                    fptr!!.endNonfiscalDocument()
                    fptr!!.close()
                } else {
                    if (shtrih != null) {

                        try {
                            if (!shtrih!!.deviceEnabled) shtrihPrinter!!.connect(shtrih!!)
                            shtrihPrinter!!.startNonFiscal(shtrih!!)
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )
                            shtrihPrinter!!.addText(
                                    shtrih!!,
                                    "ТЕСТОВАЯ ПЕЧАТЬ"
                            )

                            shtrihPrinter!!.endNonFiscal(shtrih!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            thread.start()
        }
    }


    // **************** методы  ****************************

    fun showUpdate() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Обновление программы")
            .setMessage("Обнаружена новая версия программы. Обновить?")
            .setCancelable(false)
            .setPositiveButton("Да"
            ) { dialog, id ->
                saveUrl(
                    Environment.getExternalStorageDirectory()
                        .toString() + "/Download/update_kassa.apk",
                    "https://updates.example/media/app/kassa.apk"
                )
            }
            .setNegativeButton("Нет"
            ) { dialog, id -> sumSmenaOpen }

        val alert = builder.create()
        alert.show()
    }

    /**
     * функция для сохранения файла по ссылке
     * @param filename - имя файла с расширением
     * @param urlString - ссылка на файл
     */
    @Throws(IOException::class)
    fun saveUrl(filename: String, urlString: String) {
        showAlertWait("идет загрузка обновления")
        CoroutineScope(Dispatchers.IO).launch {
            // загрузка файла и запуск установки
            URL(urlString).openStream().use { input ->
                FileOutputStream(filename).use { output -> input.copyTo(output) }
            }
            pathToApk = filename
            withContext(Dispatchers.Main) { startUpdate() }
        }
    }
    private fun startUpdate() {
        val file = File(pathToApk)
        val install: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val apkUri = FileProvider.getUriForFile(
                    this, "ru.norvilio.norvilio.kassakafe.fileprovider", file
            )
            install = Intent(Intent.ACTION_INSTALL_PACKAGE)
            install.data = apkUri
            install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        } else {
            val apkUri = Uri.fromFile(file)
            install = Intent(Intent.ACTION_VIEW)
            install.setDataAndType(
                    apkUri, "application/vnd.android.package-archive"
            )
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(install)
    }

    /**
     * Печать Заказа
     */
    fun printSellersZ() {
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)

            printer.clearCommandList()
            printer.initPrinterPos() //инициализация принтера
            printer.setFont(0)

            val orders = SellerPrice.getFromBaseListZakazSellers(ctx)
            if (orders.size > 0) {
                var text = "Заказ поставки\n"
                printer.addText(text, 17, "center")
                text = "дата " + DateUtils.getCurrentDate("dd.MM.yyyy")
                printer.addText(text, 0, "center")
                for (item in orders) {
                    val seller = Seller().getFromBase(item, ctx)
                    text = seller.name + " "
                    text += seller.phone + "\n"
                    printer.addText(text, 0, "left")

                }

                printer.addPrintCut()

                addPrinter(printer)
            } else runOnUiThread { yellowToast("список заявок пуст") }
        }
    }
    /**
     * Печать Заказа
     */
    fun printZakaz(numSeller: Int) {
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)

            printer.clearCommandList()
            printer.initPrinterPos() //инициализация принтера
            printer.setFont(0)

            val seller = Seller().getFromBase(numSeller, ctx)
            val orders = SellerPrice.getFromBaseListZakaz(ctx, numSeller)


            var text: String
            val line: String
            val minus: String
            val width: Int
            if (printer.with > 42) {
                line = "------------------------------------------------\n"
                minus = " Наименование                            Кол-во \n"
                width = 48
            } else {
                line = "--------------------------------\n"
                minus = " Наименование            Кол-во \n"
                width = 32
            }

            printer.addText(line, 0, "center")
            text = "Заказ поставки\n"
            printer.addText(text, 17, "center")
            text = seller.name + " "
            text += seller.phone + "\n"
            printer.addText(text, 0, "center")
            text = "дата " + DateUtils.getCurrentDate("dd.MM.yyyy") + "\n"
            printer.addText(text, 0, "center")
            text = "Кассир " + numerator.kassirLastName + "\n"
            printer.addText(text, 0, "left")
            printer.addText(line, 0, "center")
            printer.addText(minus, 0, "center")


            printer.addText(line, 0, "center")
            for ((pos, order) in orders.withIndex()) {
                if (order.zakaz>0) {
                    text = "${pos+1}. " + order.name
                    var st = order.zakaz.toString()
                    // ширина колонки количества считается по исходной длине числа
                    val colWidth = st.length + 1
                    st = Printer.probelCheck(st, colWidth) + st
                    text = text + Printer.probelNumCheck(text, width, colWidth)

                    text += st + "\n"
                    printer.addText(text, 0, "left")
                }
            }
            printer.addText(line, 0, "center")

            printer.addPrintCut()

            addPrinter(printer)

        }
    }

    /**
     * Подготовка данных для печати Просрочки
     */
    fun printEndDate() {
        val enddates = EndDate.getEnddates(ctx)
        if (printerPresent) {
            val printer = Printer().getFromBase(cafe.printer, ctx)
            printer.setFont(0)

            var text: String
            val line: String
            val minus: String
            val width: Int
            if (printer.with > 42) {
                line = "------------------------------------------------\n"
                minus = " Наименование                            Кол-во \n"
                width = 48
            } else {
                line = "--------------------------------\n"
                minus = " Наименование            Кол-во \n"
                width = 32
            }

            printer.addText(line, 0, "center")
            text = "Просрочка\n"
            printer.addText(text, 17, "center")
            printer.addText(line, 0, "center")
            printer.addText(minus, 0, "center")
            printer.addText(line, 0, "center")
            for ((pos, enddate) in enddates.withIndex()) {
                val item = Item().getFromBase(enddate.idprod, ctx)
                text = "${pos+1}. " + item.name
                var st = enddate.col.toString()
                st = Printer.probelCheck(st, 7) + st
                if (text.length > width-7) {
                    text = text.substring(0, width-7)
                    text = text + st
                } else text = text + Printer.probelCheck(text, width-7) + st

                text += "\n"

                printer.addText(text, 0, "left")

            }
            printer.addText(line, 0, "center")

            printer.addPrintCut()

            addPrinter(printer)

        }
    }
}
