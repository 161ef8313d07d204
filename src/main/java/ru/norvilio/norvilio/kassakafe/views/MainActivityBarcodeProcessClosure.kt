/*
 * Routes one scanned string to a handler chosen by its shape. Strings that are not all digits are
 * matched by a three-character prefix or taken as marking codes; digit strings are matched by
 * length, the user's post and their leading digits. Database lookups run in this coroutine, and
 * the results go into MainActivity fields or into closure objects run through withContext on
 * Dispatchers.Main. Every branch returns once it has finished, so at most one handler runs per
 * scan. The class is a suspend (CoroutineScope) -> Unit so it can be launched directly, but invoke
 * never uses the scope it is given.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Mark
import ru.norvilio.norvilio.kassakafe.models.Numerator
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Tabel
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

internal class MainActivityBarcodeProcessClosure(
    private val barcode: String,
    private val mainActivity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // TextUtils.isDigitsOnly returns true for an empty string, so an empty scan goes to the
        // digit branch below.
        if (!TextUtils.isDigitsOnly(barcode)) {
            // Strings shorter than three characters yield a shorter prefix that matches none below.
            val prefix = barcode.take(3)
            if (prefix == "per") {
                // Everything after the prefix is the id, and it must be non-empty and all digits
                // before anything is looked up.
                val id = barcode.substring(3)
                if (id.isNotEmpty() && TextUtils.isDigitsOnly(id)) {
                    // Integer.valueOf throws on an id beyond Int range.
                    val idt = Integer.valueOf(id)
                    val numerator = Numerator().getFromBase(mainActivity.ctx)
                    // The Tabel lookup is scoped to the current shift, read from the Numerator
                    // record.
                    val tabel = Tabel().getFromBase(idt, numerator.smena, mainActivity.ctx)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x6(tabel, mainActivity, idt)
                    )
                }
                // A "per" code with a bad id falls through to this return, so it is ignored
                // without any message.
                return
            }
            //скан весового штрихкода
            if (prefix == "ves") {
                val barcodeV = barcode.substring(3)
                // For example "ves12v350" gives ["12","350"]. The first element is the lookup key,
                // and the whole array goes to the main-thread closure.
                val ves = barcodeV.split("v".toRegex()).toTypedArray()
                // option must be set before product, because the product is fetched by option.pid.
                // Both are set before the switch to the main thread.
                mainActivity.option =
                    Option().getFromBase(ves[0], mainActivity.ctx)
                if (mainActivity.option?.pid != null) {
                    mainActivity.product =
                        Item().getFromBase(mainActivity.option?.pid!!, mainActivity.ctx)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x7(mainActivity, ves)
                    )
                }
                return
            }
            //скан весового по количеству
            if (prefix == "coo") {
                val barcodeV = barcode.substring(3)
                val ves = barcodeV.split("v".toRegex()).toTypedArray()
                // This is the same parsing as the "ves" branch, but the key is resolved through
                // getByIdProd instead of getFromBase.
                mainActivity.option =
                    Option().getByIdProd(ves[0], mainActivity.ctx)
                if (mainActivity.option?.pid != null) {
                    mainActivity.product =
                        Item().getFromBase(mainActivity.option?.pid!!, mainActivity.ctx)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x8(mainActivity, ves)
                    )
                }
                return
            }
            //скан весового по мамоматуре
            if (prefix == "cod") {
                val barcodeV = barcode.substring(3)
                val cod = barcodeV.split("v".toRegex()).toTypedArray()
                // This is the same parsing again, with the key resolved through getByIdProdD.
                mainActivity.option =
                    Option().getByIdProdD(cod[0], mainActivity.ctx)
                if (mainActivity.option?.pid != null) {
                    mainActivity.product =
                        Item().getFromBase(mainActivity.option?.pid!!, mainActivity.ctx)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x9(mainActivity, cod)
                    )
                }
                return
            }
            if (prefix == "dat") {
                val barcodeD = barcode.substring(3)
                // The part after the prefix must be exactly 12 characters, cut by position as yyyy
                // MM dd HH mm. Any other length is ignored.
                if (barcodeD.length == 12) {
                    val yearStr = barcodeD.substring(0, 4)
                    val monthStr = barcodeD.substring(4, 6)
                    val dayStr = barcodeD.substring(6, 8)
                    val hourStr = barcodeD.substring(8, 10)
                    val minStr = barcodeD.substring(10)
                    // The current time is formatted with the same yyyyMMddHHmm pattern the scanned
                    // pieces follow.
                    val currentDate =
                        DateUtils.getCurrentDate("yyyyMMddHHmm")

                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x10(
                            currentDate,
                            barcodeD,
                            mainActivity,
                            yearStr,
                            monthStr,
                            dayStr,
                            hourStr,
                            minStr
                        )
                    )
                }
                return
            }
            // Only a string of exactly 59 characters is accepted. Dropping the first 23 leaves 36
            // characters, the length of a canonical UUID string, which is passed to
            // getFromBaseByUuid.
            if (prefix == "htt" && barcode.length == 59) {
                val urlT = barcode.substring(23)
                val kassa = Kassa().getFromBaseByUuid(urlT, mainActivity.ctx)
                // The Kassa record's numDok picks the Order, and both records are passed to
                // createCheck.
                val order = Order().getFromBase(kassa.numDok, mainActivity.ctx)
                mainActivity.createCheck(order, kassa)
                return
            }
            if (prefix == "fio") {
                // The expected layout is prefix:name:phone, so p[1] is the name and p[2] the
                // phone. A string with fewer than two colons makes p[2] throw.
                val p = barcode.split(":")
                val fio = p[1]
                val phone = p[2]
                val klient = Klient().findOrCreateByPhone(phone, fio, mainActivity.ctx)
                // The two closures run one after the other on the main thread, in this order,
                // after the client has been found or created.
                withContext(
                    Dispatchers.Main,
                    MainActivityBarcodeProcessClosure1x11(mainActivity, fio, phone)
                )
                withContext(
                    Dispatchers.Main,
                    MainActivityBarcodeProcessClosure1x12(klient, mainActivity)
                )
                return
            }
            ////// honest sign (mark)
            if (barcode.length == 29) {
                ///упакованные
                val gtin = barcode.substring(0, 14)
                // A 29-character code is cut as 14 GTIN characters, 7 serial characters and 4
                // price characters. The last 4 characters are not read.
                val serial = barcode.substring(14, 21)
                val tcode = barcode.substring(21, 25)
                if (TextUtils.isDigitsOnly(gtin)) {
                    // Dropping the first character turns the 14-digit GTIN into the 13-character
                    // code that productSelect receives.
                    val gt = gtin.substring(1)
                    val price = mainActivity.base80toInt(tcode)
                    mainActivity.productSelect(gt, price, gtin, serial, true, barcode)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x13(mainActivity, gtin, serial)
                    )
                    //запись в базу код и серийник
                    val mark = Mark()
                    // This mark row is written after productSelect and the main-thread closure
                    // have run. In the separator branch below, the row is written before
                    // productSelect instead.
                    mark.idprod = 0
                    mark.gtin = gtin
                    mark.serial = serial
                    mark.insertToBase(mainActivity.ctx)
                }
                return
            } else if (barcode.contains("\u001d")) {
                //неупакованные
                val barc = barcode.split("\u001d")
                var gtin = ""
                var serial = ""
                var tcode = ""
                // ключ проверки / криптохвост, дальше не используется
                var crypto = ""

                // Without a second group separator, gtin stays empty and nothing below runs.
                if (barc.size > 1) {
                    //проверим если ли гтин
                    gtin = barc[0].substring(2, 16)
                    serial = barc[0].substring(18)
                    if (barc[1].startsWith("91")) {
                        crypto = barc[1].substring(2)
                    } else if (barc[1].startsWith("80")) {
                        // After a four-character lead, the next six digits are the price source.
                        // They are read only when the second group starts with "80".
                        tcode = barc[1].substring(4, 10)
                    }
                    // This is a separate if and not part of the else-if chain, but a group
                    // starting with "91" or "80" cannot also start with "93".
                    if (barc[1].startsWith("93")) {
                        crypto = barc[1].substring(2)
                    }
                }
                if (barc.size > 2) {
                    if (barc[2].startsWith("93") || barc[2].startsWith("92")) {
                        crypto = barc[2].substring(2)
                    } else if (barc[2].startsWith("31")) {
                        // A group starting with "31" skips four characters instead of two.
                        crypto = barc[2].substring(4)
                    }
                }

                if (gtin.isNotEmpty()) {
                    //запись в базу код и серийник
                    val mark = Mark()
                    mark.idprod = 0
                    mark.gtin = gtin
                    mark.serial = serial
                    mark.insertToBase(mainActivity.ctx)
                    val gt = gtin.substring(1)
                    if (tcode.isNotEmpty()) {
                        // Integer division drops the last digit, so "012345" becomes 12345 / 10 =
                        // 1234.
                        val price = Integer.valueOf(tcode) / 10
                        mainActivity.productSelect(gt, price, gtin, serial, false, barcode)
                    } else {
                        // Without a price group, productSelect gets price 0 and a true flag, where
                        // the priced call passes false.
                        mainActivity.productSelect(gt, 0, gtin, serial, true, barcode)
                    }
                }
            }
            // Non-digit strings that matched no prefix and no marking-code shape end here without
            // any effect.
            return
        } else {
            if (barcode.length == 11) {
                val kl =
                    Klient().findByPhone("+" + barcode, mainActivity.ctx)
                withContext(
                    Dispatchers.Main,
                    MainActivityBarcodeProcessClosure1x1(kl, mainActivity)
                )
                return
            }
            var code = ""
            // For users whose post is "11", a known barcode selects its product and an unknown one
            // is stored in newBarcode. No price is taken from the code.
            if (mainActivity.personal.post == "11") {
                if (barcode.startsWith("2") && !barcode.startsWith("29") && barcode.length == 13) {
                    // A 13-digit code that starts with "2" but not "29" is reduced to its first 7
                    // digits for the lookup.
                    code = barcode.substring(0, 7)
                } else {
                    code = barcode
                }
                val barc = Barcode().getFromBase(code, mainActivity.ctx)
                // An empty or null code on the returned record means the barcode is not in the
                // base.
                if (!barc.code.isNullOrEmpty()) {
                    mainActivity.option =
                        Option().getFromBase(barc.opt.toString(), mainActivity.ctx)
                    mainActivity.product =
                        Item().getFromBase(mainActivity.option?.pid!!, mainActivity.ctx)
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x2(mainActivity)
                    )
                } else {
                    //запоминаю штрихкод для вызова окна
                    mainActivity.newBarcode = code
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x3(mainActivity)
                    )
                }
                return
            }

            if (barcode.startsWith("2") && !barcode.startsWith("29") && barcode.length == 13) {
                code = barcode.substring(0, 7)
                // Digits 8 to 12 are the embedded amount, and the final check digit is dropped.
                // For example "2001234056789" gives code "2001234" and cost "05678".
                val cost = barcode.substring(7, 12)
                val barc = Barcode().getFromBase(code, mainActivity.ctx)
                if (!barc.code.isNullOrEmpty()) {
                    mainActivity.option =
                        Option().getFromBase(barc.opt.toString(), mainActivity.ctx)
                    // If the option has no pid, nothing is selected and no message is shown.
                    if (mainActivity.option?.pid != null) {
                        mainActivity.product =
                            Item().getFromBase(mainActivity.option?.pid!!, mainActivity.ctx)
                        withContext(
                            Dispatchers.Main,
                            MainActivityBarcodeProcessClosure1x4(mainActivity, cost)
                        )
                    }
                } else {
                    //запоминаю штрихкод для вызова окна
                    mainActivity.newBarcode = code
                    withContext(
                        Dispatchers.Main,
                        MainActivityBarcodeProcessClosure1x5(mainActivity)
                    )
                }
                return
            }

            // Any other digit string is passed to productSelect as is, with price 0 and empty
            // GTIN, serial and raw-code arguments.
            mainActivity.productSelect(barcode, 0, "", "", true, "")
        }
    }
}
