/*
 * Holds the shared session state for the app's screens: registration flag, open-shift flag,
 * current staff record and admin mode. It also keeps the selected product, option, weight and
 * label printer that the label printing methods read. The demo prompt either runs updateCafeInfo
 * and opens authorisation, or sets up an admin session and opens the settings screens. printWeight
 * and printSteek each load the label printer record, fill it with text bitmaps and a barcode, and
 * pass it to addPrinter. recalcCashChek changes position prices and payments on a receipt until
 * the positions total matches the payments.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import android.graphics.Bitmap
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.CashCheck
import ru.norvilio.norvilio.kassakafe.models.CashProduct
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Printer
import ru.norvilio.norvilio.kassakafe.utils.DateUtils
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import kotlin.math.roundToLong

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener,
    OrdersFragment.OnFragmentInteractionListener, TovarFragment.OnFragmentInteractionListener,
    SmenaListFragment.OnFragmentInteractionListener, KassaListFragment.OnFragmentInteractionListener,
    OtchetFragment.OnFragmentInteractionListener, SettingsMenuFragment.OnFragmentInteractionListener,
    OtchetOperationFragment.OnFragmentInteractionListener, SkladFragment.OnFragmentInteractionListener,
    TableFragment.OnFragmentInteractionListener, DeliveryFragment.OnFragmentInteractionListener,
    TabelFragment.OnFragmentInteractionListener, SellerListFragment.OnFragmentInteractionListener,
    SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener,
    MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener,
    InventarFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener,
    AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener,
    OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener, EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener, ServiceConnection,
    SerialListener, ApiCrpt.OnVerificationResultListener {

    // String flag rather than Boolean; the demo "Нет" branch sets it to "true".
    private var registered: String? = null
    private var smenaOpen: Boolean = false
    private var personal: Personal? = null
    private var adminMode: Boolean = false
    // Weight text in grams; printWeight parses it with Integer.valueOf, so it must hold integer
    // digits or a NumberFormatException is thrown.
    private var weightSendValue: String? = null
    // Both print methods dereference this with !!, so it must be set before either is called.
    private var labelPrinter: Printer? = null
    // Supplies the name for both labels and the unit for the piece label.
    private var product: Item? = null
    // Supplies optid, price and port; price and port are read with !! and throw if null.
    private var option: Option? = null

    //---------------Запрос обновления демо базы-------------------------------------------
    fun showUpdateDemo() {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Демо")
                .setMessage("Загрузить демонстрационную базу?")
                .setCancelable(false)
                .setPositiveButton("Да") { _, _ ->

                    updateCafeInfo()

                    // Authorisation opens only after updateCafeInfo returns.
                    openFragmentAuthorisation()
                }
                .setNegativeButton("Нет") { _, _ ->

                    numerator.personal = 4
                    // Stores personal id 4 and saves it, then the next line loads that same record
                    // as the session's personal.
                    numerator.saveToBase(ctx)

                    personal = Personal().getFromBase(4,ctx)
                    // This branch skips authorisation, so the flags are set by hand: admin, shift
                    // closed, registered.
                    adminMode = true
                    smenaOpen = false
                    registered = "true"

                    setActivSett(true)

                    // The settings menu is opened first, then the settings screen.
                    openFragmentSettingsMenu()
                    openFragmentSettings()
                }
        val alert = builder.create()
        alert.show()
    }
    //--------------------------Печать лейбытки по весу--------------------------------------------
    fun printWeight(){
        // The weight is used as a number for the sum and as text in the barcode and the label.
        var intVal:Int = Integer.valueOf(weightSendValue)
        // For example, optid 12 and weight 350 give "ves12v350".
        var barcode =  "ves"+option?.optid+"v"+weightSendValue
        var summa = option?.price!!*intVal
        // The sum is price times weight divided by port; price 20000, weight 250, port 1000 gives
        // 5000, which the next line prints as "50.00".
        summa = summa/option?.port!!
        var strSumma = String.format("%d.%02d",summa/100, summa%100)


        val printer = Printer()
        // Loads the label printer by id and clears it so no commands from an earlier label are
        // printed again.
        val printerLabel:Printer = printer.getFromBaseLabel(labelPrinter?.id!!, ctx)
        printerLabel.clearCommandList()


        val bmData: Bitmap
        val bmName: Bitmap
        val bmWeght: Bitmap
        val bmSum: Bitmap

        val labelWidth = 43 //  ширина в мм
        val labelHeight = 25  // высота в мм
        val labelGap = 2 //  высота зазора в мм

        // Pixel width and font size for the product name bitmap; the other texts use their own
        // smaller sizes.
        val width = 350
        var font = 28

        // Label size must be set before any element is added.
        printerLabel.initPrinterLabel(labelWidth, labelHeight, labelGap)




        //--------------------Дата-----------------------------------------------------------------
        bmData = Printer.drawText("Дата: "+DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), 400, 18)
        //------------------------Наименование-----------------------------------------------------
        bmName = Printer.drawText(product?.name, width, font)
        //------------------------Масса------------------------------------------------------------
        bmWeght = Printer.drawText("Вес:"+weightSendValue+"г.", 200, 20)
        //------------------------Сумма------------------------------------------------------------
        bmSum = Printer.drawText("Сумма:"+strSumma+"р.", 200, 20)

        val codeType = "128"
        val codeSize = 70

        // Layout from top: name at y 12, weight at x 8 and sum at x 160 on y 80, barcode at y 105
        // with height 70, date at y 180.
        printerLabel.addBitmapLabel(0+8,55-43,bmName)
        printerLabel.addBitmapLabel(0+8, 80,bmWeght)
        printerLabel.addBitmapLabel(0+160, 80,bmSum)
        printerLabel.addBarCode(0+8,105,codeType,codeSize,0,0,2,2,barcode)

        printerLabel.addBitmapLabel(0+8,180,bmData)



        // Called after all elements so the print command comes last, then the filled printer is
        // handed to addPrinter.
        printerLabel.addPrintLabel()

        addPrinter(printerLabel)



    }

    // Same layout as printWeight for an item sold by the piece: the barcode always ends in "v1",
    // e.g. optid 12 gives "ves12v1". The sum is the option price itself, and the quantity line
    // shows port and unit.
    fun printSteek(){
        var barcode =  "ves"+option?.optid+"v"+1
        // Price is split into whole and hundredths parts: 15050 prints as "150.50".
        var strSumma = String.format("%d.%02d",option?.price!!/100, option?.price!!%100)


        val printer = Printer()
        val printerLabel:Printer = printer.getFromBaseLabel(labelPrinter?.id!!, ctx)
        printerLabel.clearCommandList()


        val bmData: Bitmap
        val bmName: Bitmap
        val bmWeght: Bitmap
        val bmSum: Bitmap

        val labelWidth = 43 //  ширина в мм
        val labelHeight = 25  // высота в мм
        val labelGap = 2 //  высота зазора в мм

        val width = 350
        var font = 28

        printerLabel.initPrinterLabel(labelWidth, labelHeight, labelGap)




        //--------------------Дата-----------------------------------------------------------------
        bmData = Printer.drawText("Дата: "+DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), 400, 18)
        //------------------------Наименование-----------------------------------------------------
        bmName = Printer.drawText(product?.name, width, font)
        //------------------------Количество-------------------------------------------------------
        bmWeght = Printer.drawText("Кол: "+option?.port+" "+product?.unit, 200, 20)
        //------------------------Сумма------------------------------------------------------------
        bmSum = Printer.drawText("Сумма:"+strSumma+"р.", 200, 20)

        val codeType = "128"
        val codeSize = 70

        printerLabel.addBitmapLabel(0+8,55-43,bmName)
        printerLabel.addBitmapLabel(0+8, 80,bmWeght)
        printerLabel.addBitmapLabel(0+160, 80,bmSum)
        printerLabel.addBarCode(0+8,105,codeType,codeSize,0,0,2,2,barcode)

        printerLabel.addBitmapLabel(0+8,180,bmData)



        printerLabel.addPrintLabel()

        addPrinter(printerLabel)



    }

    /**
     * Корректировка распределения суммы по меткам, для исключения ошибки при проверке
     */
    private fun recalcCashChek(cashCheck: CashCheck):CashCheck {

        var summa = cashCheck.fullPay


        var cashProducts = cashCheck.cashProducts

        var cash = cashCheck.cash
        var electronic = cashCheck.electronicPayment
        var credit = cashCheck.credit
        var cashProvision = cashCheck.getCashProvision()

        // Everything paid by any method, compared below with the positions total.
        val totalPayments = cash + electronic + credit + cashProvision

        var diff = summa - totalPayments //Разница расчитанной суммы по позициям и фактических платежей

        Log.e("recalc check", diff.toString())

        // Если общая сумма не распределена между товарами или превышает итоговую
        if(kotlin.math.abs(diff) > 0) {

            cashCheck.fullPay = 0.toDouble()

            for (item: CashProduct in cashProducts){

                // Items whose goodCodeMark has length 29 keep their price; all others absorb the
                // difference.
                if(item.goodCodeMark.length != 29) {
                    val itemPrice = item.price

                    item.price -= diff
                    item.priceWithDiscount =
                            ((item.price / item.quantity * 1000.0).roundToLong()) / 1000.0
                    item.price = ((item.priceWithDiscount * item.quantity * 1000.0).roundToLong()) / 1000.0
                    diff = itemPrice - item.price
                    Log.e("recalc check", diff.toString())
                }
                // Every item, changed or not, adds to the rebuilt total.
                cashCheck.fullPay += item.price
            }
            cashCheck.cashProducts = cashProducts

            // Difference is measured again against the unchanged payments.
            diff = cashCheck.fullPay - totalPayments
            Log.e("recalc check", diff.toString())
        }

        //Расчет суммы платежа
        if(diff > 0){
            Log.e("recalc payment", diff.toString())
            // A positive remainder goes to the first nonzero payment, checked in the order cash,
            // electronic, credit, and fullPay rises by the same amount.
            if(cashCheck.cash > 0) {
                cashCheck.cash += diff
            }
            else if(cashCheck.electronicPayment > 0) {
                cashCheck.electronicPayment += diff
            }
            else if(cashCheck.credit > 0) {
                cashCheck.credit += diff
            }
            cashCheck.fullPay += diff

        } else
        if(diff < 0) {
            // Payments exceed positions, so a correction line priced at -diff is appended; diff
            // -0.02 gives a 0.02 line and raises fullPay to the payments.
            Log.e("add correction", diff.toString())
            val iteCorrection = CashProduct()
            iteCorrection.name = "коррекция скидки"
            iteCorrection.measurementUnit = "-"
            iteCorrection.quantity = 1.toDouble()
            iteCorrection.priceWithDiscount = -diff
            iteCorrection.price = ((iteCorrection.priceWithDiscount * iteCorrection.quantity * 1000.0).roundToLong()) / 1000.0
            cashCheck.fullPay += iteCorrection.price
            // Tax and calculation signs are copied from the first position, so the list must not
            // be empty here.
            var prod = cashProducts[0]
            iteCorrection.tax = prod.tax
            iteCorrection.signCalculationObject = prod.signCalculationObject
            iteCorrection.signMethodCalculation = prod.signMethodCalculation
            iteCorrection.goodCodeGTIN = ""
            cashProducts.add(iteCorrection)
            cashCheck.cashProducts = cashProducts
        }

        // Returns the same object it was given, changed in place.
        return cashCheck
    }


}
