/*
 * Drives a fiscal cash register through the ShtrihFiscalPrinter JavaPOS service. The companion
 * copies jpos.xml into app storage and merges the port properties built by init into a named
 * registry entry. connect then opens, claims and enables the device, and disconnect undoes those
 * steps in reverse. Most operation methods (shift open and close, reports, receipts, cash in and
 * out, starting non-fiscal text) first call prepare, which cancels any unfinished document and
 * resets the printer. They then branch on the model reported by readDeviceMetrics, because Elves,
 * CashCore, Mobile, Desktop and Nano units take different receipt types, table writes and tag
 * orders. The class keeps no state of its own; all of it lives in the printer object passed to
 * each call.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.shtrih.fiscalprinter.FontNumber
import com.shtrih.fiscalprinter.GCNGenerator
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import com.shtrih.fiscalprinter.command.BeginNonFiscalDocument
import com.shtrih.fiscalprinter.command.CloseNonFiscal
import com.shtrih.fiscalprinter.command.FSReadDayParameters
import com.shtrih.fiscalprinter.command.PrinterDate
import com.shtrih.fiscalprinter.command.PrinterTime

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date

import jpos.JposConst.JPOS_S_CLOSED
import jpos.loader.JposServiceLoader

/**
 * Stateless wrapper: every method receives the printer explicitly, so one instance can drive
 * whichever device the caller has connected.
 */
class Shtrih() {
    /**
     * Builds JavaPOS port properties from the equipment's interface code. "0" gives portName
     * "address:port" with portType 2, so address A and port P become "A:P". "1" uses the bare
     * address with portType 0. "2" uses portType 3 with a BLE or classic Bluetooth port class,
     * chosen by whether the model name contains "BLE". Any other code sets no port keys. The
     * returned map has the shape configure merges into the registry entry.
     */
    fun init(equipment: Equipment) : Map<String, String> {
        val props = HashMap<String, String>()
        if (equipment.interf == "0") {
            props["portName"] = equipment.address + ":" + equipment.port
            props["portType"] = "2"
        }
        if (equipment.interf == "1") {
            props["portName"] = equipment.address
            props["portType"] = "0"
        }
        if (equipment.interf == "2") {
            props["portName"] = equipment.address
            props["portType"] = "3"
            if (equipment.model.contains("BLE")) {
                props["portClass"]= "com.shtrih.fiscalprinter.port.BluetoothLEPort"
            } else {
                props["portClass"]= "com.shtrih.fiscalprinter.port.BluetoothPort"
            }
        }
        // Both model checks set the same protocolType, so a name matching both still yields a
        // single entry with value 1.
        if (equipment.model.contains("Элвес")) {
            props["protocolType"] = "1"
        }
        if (equipment.model.contains("Нано")) {
            props["protocolType"] = "1"
        }
        return props
    }

    /**
     * Closing first lets connect be called again on an already-open printer without open failing
     * on a second open.
     */
    fun connect(printer: ShtrihFiscalPrinter) {
        if (printer.state != JPOS_S_CLOSED) printer.close()  //закрываем порт если он открыт
        val timeoutMillis = 3000;   //таймаут на подключение
        // The name is looked up in the JavaPOS registry, so configure must have loaded jpos.xml
        // with a matching entry before this call.
        printer.open("ShtrihFptr") //параметром к open передаётся имя устройство под которым оно описано в файле jpos.xml
        printer.claim(timeoutMillis) //Запрос на эксклюзивный доступ к свойствам и методам устройства
        // Until this is set, getInfoKKM returns an empty Kkm because it checks deviceEnabled
        // before reading anything.
        printer.deviceEnabled = true   //Значение этого поле показывает, может или не может устройство (касса) выполнять операции ввода-вывода.
    }

    /**
     * Each step is guarded by the current state, so it also works on a partly connected printer.
     * For example, if claim threw during connect, only the close step runs here.
     */
    fun disconnect(printer: ShtrihFiscalPrinter) {
        if (printer.getDeviceEnabled()) printer.setDeviceEnabled(false) //отключаем устройство
        if (printer.getClaimed()) printer.release()       //отключить эксклюзивное использование устройства
        if (printer.getState() != JPOS_S_CLOSED) printer.close() //закрыть порт | устройство := закрыто
    }

    /**
     * Returns a blank Kkm when the device is not enabled. Otherwise it fills registration fields
     * from table 18 row 1 (fields 1, 3, 4, 10 and 11). It maps FFD version codes 0–4 to version
     * strings, with any other code giving "no". It derives shift state from the day status: 0 is
     * closed, 1 is opened, anything else is expired.
     */
    fun getInfoKKM(printer: ShtrihFiscalPrinter): Kkm {
        val kkm = Kkm()
        if (printer.getDeviceEnabled()) {
            kkm.znum = printer.readTable(18,1,1)
            kkm.regnum = printer.readTable(18,1,3)
            kkm.fnnum = printer.readTable(18,1,4)
            kkm.ofd = printer.readTable(18,1,10)
            kkm.fnswww = printer.readTable(18,1,11)
            val ffd = printer.readFFDVersion()
            when (ffd) {
                0 -> kkm.fdd = "1.0"
                1 -> kkm.fdd = "1.0 NEW"
                2 -> kkm.fdd = "1.05"
                3 -> kkm.fdd = "1.1"
                4 -> kkm.fdd = "1.2"
                else -> kkm.fdd = "no"
            }
            // The fiscal storage status supplies the number of the last document, which is used
            // below to locate an earlier document.
            val docNumber = printer.fsReadStatus();
            val _documentNumber = docNumber.docNumber;
            val info = FSReadDayParameters()
            info.sysPassword = printer.sysPassword;
            printer.fsReadDayParameters(info)
            val parameters = info.dayStatus;
            when (parameters) {
                0 -> kkm.state = "closed"
                1 -> kkm.state = "opened"
                else -> kkm.state = "expired"
            }
            if (kkm.state == "opened") { // смена открыта
            }
            // Steps back from the last document number by the day's receipt count. For example,
            // last document 150 with 12 receipts looks up document 138. Only when that document's
            // type is 2 does kkm.dateTime get set.
            val info2 = printer.fsFindDocument(_documentNumber - info.receiptNumber) ;
            if (info2.documentType == 2) {
                // The Date constructor normalises an overflowing day, so day 31 plus one rolls
                // over into the next month rather than failing.
                val _da = info2.dateTime;
                // день увеличивается на 1
                kkm.dateTime = Date(_da.year, _da.month, _da.day+1, _da.hours, _da.minutes)
            }
        }
        return kkm
    }
    /**
     * Acts only when the long status reports the day as not opened; otherwise it does nothing
     * beyond prepare. Elves models get the cashier name and VATIN written into table 3 rows 1–8
     * (fields 4 and 6), without syncing the clock. All other models sync time, write the cashier,
     * start the FS day-open document and add tag 1203 before openFiscalDay.
     */
    fun openShift(printer: ShtrihFiscalPrinter, cashCheck: CashCheck) {
        prepare(printer);
        val _flag = printer.readLongPrinterStatus().printerMode.isDayOpened()
        if (!_flag) { // Если день закрыт | откываем
            if (isElves(printer)) {
                val storedName = printer.readTable(3, 1, 4);
                // The eight rows are rewritten only when row 1's stored name differs from the
                // requested cashier. This avoids repeating sixteen table writes on every shift
                // open by the same cashier.
                if (storedName != cashCheck.cashierName) {
                    printer.writeTable(3, 1, 4, cashCheck.cashierName);
                    printer.writeTable(3, 1, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 2, 4, cashCheck.cashierName);
                    printer.writeTable(3, 2, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 3, 4, cashCheck.cashierName);
                    printer.writeTable(3, 3, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 4, 4, cashCheck.cashierName);
                    printer.writeTable(3, 4, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 5, 4, cashCheck.cashierName);
                    printer.writeTable(3, 5, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 6, 4, cashCheck.cashierName);
                    printer.writeTable(3, 6, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 7, 4, cashCheck.cashierName);
                    printer.writeTable(3, 7, 6, cashCheck.cashierVATIN);
                    printer.writeTable(3, 8, 4, cashCheck.cashierName);
                    printer.writeTable(3, 8, 6, cashCheck.cashierVATIN);
                }
            } else {
                syncTime(printer);  // синхронизируем время
                printer.writeCashierName(cashCheck.cashierName);
                // The VATIN tag is written after fsStartDayOpen and before openFiscalDay so that
                // it lands inside the shift-opening document.
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, cashCheck.cashierVATIN);
            }
            printer.openFiscalDay(); //Откыть день / смену
        }
    }
    /**
     * Prints an X report whatever the shift state. Non-Elves models first get the cashier name and
     * padded VATIN tag so the report carries them.
     */
    fun makeX(printer: ShtrihFiscalPrinter, cashCheck: CashCheck) {
        prepare(printer);
        if (!isElves(printer)) {
            printer.writeCashierName(cashCheck.cashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer, 1203, cashCheck.cashierVATIN);
        }
        printer.printXReport(); // Печатаем x-отчёт
    }
    /**
     * Runs only when the day is not closed, so calling it on a closed shift just resets the
     * printer through prepare. Non-Elves models mirror openShift's order: cashier name,
     * fsStartDayClose, VATIN tag, then the report.
     */
    fun makeZ(printer: ShtrihFiscalPrinter, cashCheck: CashCheck) {
        prepare(printer);
        val _flag = printer.readLongPrinterStatus().printerMode.isDayClosed()
        if (!_flag) {   // Если день открыт | закрываем
            if (!isElves(printer)) {
                printer.writeCashierName(cashCheck.cashierName);
                printer.fsStartDayClose();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, cashCheck.cashierVATIN);
            }
            printer.printZReport(); // Печатаем z-отчёт
        }
    }
    /**
     * Returns entries 3, 4 and 2 of the receipt record, in that order. It skips prepare, so a
     * document still open on the device is left untouched.
     */
    fun readLastReceipt(printer: ShtrihFiscalPrinter): Array<String> {
        val rec = printer.fsReadReceipt();
        return arrayOf(rec.get(3), rec.get(4), rec.get(2));
    }
    /**
     * Cancels any open document through prepare, then asks the fiscal storage to print its
     * calculation report.
     */
    fun checkOfd(printer: ShtrihFiscalPrinter) {
        prepare(printer);
        printer.fsPrintCalcReport();
    }
    /**
     * Prints a fiscal receipt in a fixed order. It opens the shift if it is closed, then sets the
     * receipt type and cashier, applies the tax variant and begins the receipt. Next come the
     * items with their operation tags, then the receipt tags and payments, and finally the receipt
     * is closed. paymentType 1, 2 and 3 map to receipt types 4, 7 and 2 on Elves, or 100, 102 and
     * 101 elsewhere; 4 maps to 103 only on non-Elves. Any other value throws before
     * beginFiscalReceipt, although a shift opened just above stays open.
     */
    fun processCheck(printer: ShtrihFiscalPrinter, params: CashCheck) {
        prepare(printer);
        // The status is read once and kept so the Mobile firmware check further down reuses it
        // instead of querying again.
        val _ps = printer.readLongPrinterStatus();
        val _flag = _ps.printerMode.isDayClosed(); // проверяем смену | Если закрыта | тут открываем
        if (_flag) { // смены закрыта
            if (isElves(printer)) {
                printer.openFiscalDay(); //Откыть день / смену
            } else {
                syncTime(printer);
                printer.writeCashierName(params.cashierName);
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, params.cashierVATIN);
                printer.openFiscalDay(); //Откыть день / смену
            }
        }
        if (isCashCore(printer)) {
            printer.writeTable(1, 1, 48, if (params.electronic) "1" else "0");    /* true := ЭТК | false := бумага */
        }
        if (isElves(printer)) {
            when (params.paymentType) {
                1 -> printer.setFiscalReceiptType(4); /* продажа */
                2 -> printer.setFiscalReceiptType(7); /* возврат */
                3 -> printer.setFiscalReceiptType(2); /* возвр. продажи */
                else -> throw UnsupportedOperationException("Неизвестный тип чека " + params.paymentType);
            }
        } else {
            // Non-Elves models print the cashier with " Кассир" appended. This overwrites the
            // plain name written when the shift was opened.
            printer.writeCashierName(params.cashierName + " Кассир")
            when (params.paymentType) {
                1 -> printer.setFiscalReceiptType(100); /* продажа */
                2 -> printer.setFiscalReceiptType(102); /* возврат */
                3 -> printer.setFiscalReceiptType(101); /* возвр. продажи */
                4 -> printer.setFiscalReceiptType(103);
                else -> throw UnsupportedOperationException("Неизвестный тип чека " + params.paymentType);
            }
        }

        writeVATINTagIfNotNullAndNotEmpty(printer, 1203, params.cashierVATIN);
        // The tax variant must be set before beginFiscalReceipt so that it applies to the receipt
        // being opened.
        printer.setParameter(16, params.taxVariant); /* вариант налогообложения */
        printer.beginFiscalReceipt(false); // Открываем чек

        // The paper/electronic switch depends on the model. Desktop and Nano use table 17,
        // CashCore uses table 1 field 48, and Mobile uses table 1 field 43, but only from firmware
        // build 20041. A Mobile on build 20040 gets no write and falls back to its stored setting.
        if (params.electronic && (isDesktop(printer) || isShtrihNano(printer))) { // Если электронный чек и модель | desktop | или | shtrih nano
            printer.writeTable(17, 1, 7, "1"); // 1 := Не печатать бумажный экземпляр документа
        }
        if (isCashCore(printer)) {
            printer.writeTable(1, 1, 48, if (params.electronic) "1" else "0"); /* true := ЭТК | false := бумага */
        }
        if (isMobile(printer) && (_ps.firmwareBuild >= 20041)) {
            printer.writeTable(1, 1, 43, if (params.electronic) "1" else "0"); /* true := ЭТК | false := бумага */
        }
        // для CashCore и Mobile позиция печатается после тегов операции, для остальных — до них
        val _FFDV2 = (isCashCore(printer) || isMobile(printer));

        // Every isElves, isCashCore, isMobile, isDesktop and isShtrihNano call issues its own
        // readDeviceMetrics, so the model is queried again for each product in this loop.
        for (_cProd in params.cashProducts) {
            if (isElves(printer)) {
                fsOperationV2(printer, _cProd)
            } else {
                if (!_FFDV2) {
                    fsOperationV2(printer, _cProd);
                }
                // Tags 1197 and 1162 are written only for non-empty unit and code-type strings.
                // Where they fall relative to the item depends on _FFDV2.
                if (_cProd.measurementUnit.length > 0) {
                    printer.fsWriteOperationTag(1197, _cProd.measurementUnit);
                }
                if (_cProd.goodCodeType.length > 0) {
                    // generateKTN parses the GTIN with toLong. A non-numeric GTIN throws
                    // NumberFormatException here, with the receipt already begun.
                    printer.fsWriteOperationTag(1162, generateKTN(_cProd));
                }
                if (_FFDV2) {
                    fsOperationV2(printer, _cProd);
                }
            }
        }

        if (isElves(printer)) {
            // Elves models take each non-zero amount as both its own total and the amount paid.
            // Cash is sent as payment type "0" and electronic as "1"; other payment kinds are not
            // printed on Elves.
            if (params.cash_2 > 0) printer.printRecTotal(params.cash_2, params.cash_2, "0"); /*оплата наличными*/
            if (params.electronicPayment_2 > 0) printer.printRecTotal(params.electronicPayment_2, params.electronicPayment_2, "1");
        } else {
            // Tag 1008 carries either the phone or the email, never both, and the phone wins when
            // it is non-empty.
            if (params.customerPhone.length > 0)
                writeTagIfNotNullAndNotEmpty(printer, 1008, params.customerPhone); // адрес покупателя (клиента)
            else writeTagIfNotNullAndNotEmpty(printer, 1008, params.customerEmail); //Добавдяем e-mail адрес покупателя
            writeTagIfNotNullAndNotEmpty(printer, 1117, params.senderEmail); //Добавдяем e-mail адрес отправителя чека
            writeTagIfNotNullAndNotEmpty(printer, 1009, params.addressSettle); //Добавдяем адрес расчетов
            writeTagIfNotNullAndNotEmpty(printer, 1187, params.placeSettle); //Добавдяем место расчетов

            // Every non-Elves payment passes fullPay_2 as the total. Cash adds the change to the
            // tendered amount, so fullPay 950, cash 950 and change 50 call printRecTotal(950,
            // 1000, "0").
            if (params.cash_2 > 0) printer.printRecTotal(params.fullPay_2, params.cash_2 + params.sdacha_2, "0"); /*оплата наличными*/
            if (params.electronicPayment_2 > 0) printer.printRecTotal(params.fullPay_2, params.electronicPayment_2, "1");
            if (params.advancePayment_2 > 0) printer.printRecTotal(params.fullPay_2, params.advancePayment_2, "13"); // Предоплата
            if (params.credit_2 > 0) printer.printRecTotal(params.fullPay_2, params.credit_2, "14"); // Постоплата
            if (params.cashProvision_2 > 0) printer.printRecTotal(params.fullPay_2, params.cashProvision_2, "15");
        }
        printer.endFiscalReceipt(false); // Закрываем чек
    }

    /**
     * Sets the parameters 18 and 19 for this item, then prints it. Quantity is converted by
     * quantityInt and the price by amountLong of priceWithDiscount, not of price, with the
     * product's unit as the last argument.
     */
    private fun fsOperationV2(printer: ShtrihFiscalPrinter, cashProduct: CashProduct) {
        printer.setParameter(18, cashProduct.signMethodCalculation); /* признак способа расчета */
        printer.setParameter(19, cashProduct.signCalculationObject); /* признак предмета расчета */
        CashProduct.amountLong(cashProduct.price)
        printer.printRecItem(cashProduct.name, 0, CashProduct.quantityInt(cashProduct.quantity), cashProduct.taxShtrih, CashProduct.amountLong(cashProduct.priceWithDiscount), cashProduct.measurementUnit);
    }

    /**
     * Same as fsOperationV2 except that the unit argument is always empty. processCheckFFD12
     * instead writes the quantity and tag 2108 as separate operation tags.
     */
    private fun fsOperationV3(printer: ShtrihFiscalPrinter, cashProduct: CashProduct) {
        printer.setParameter(18, cashProduct.signMethodCalculation); /* признак способа расчета */
        printer.setParameter(19, cashProduct.signCalculationObject); /* признак предмета расчета */
        CashProduct.amountLong(cashProduct.price)
        printer.printRecItem(cashProduct.name, 0, CashProduct.quantityInt(cashProduct.quantity), cashProduct.taxShtrih, CashProduct.amountLong(cashProduct.priceWithDiscount), ""); /* высчитываем сумму чека */

    }

    /**
     * Code types "02", "03" and "05" select their matching generator. Any other non-empty type,
     * for example "04", falls through to generate5408.
     */
    private fun generateKTN(data: CashProduct): ByteArray {
        return when (data.goodCodeType) {
            "02" -> GCNGenerator.generate02(data.goodCodeGTIN.toLong(), data.goodCodeSerial);
            "03" -> GCNGenerator.generate03(data.goodCodeGTIN.toLong(), data.goodCodeSerial);
            "05" -> GCNGenerator.generate05(data.goodCodeGTIN.toLong(), data.goodCodeSerial);
            else -> GCNGenerator.generate5408(data.goodCodeGTIN.toLong(), data.goodCodeSerial);
        }
    }
    /**
     * FFD 1.2 variant of processCheck. Before any receipt is opened, it passes every marked
     * product's code to the device through directIO 127 and then 99. Items print via
     * fsOperationV3, and marked items additionally get a directIO 100 call and, when a request id
     * exists, tags 1262–1265. Receipt type mapping, payments and receipt tags match processCheck.
     */
    fun processCheckFFD12(printer: ShtrihFiscalPrinter, params: CashCheck) {
        prepare(printer);
        val ps = printer.readLongPrinterStatus();
        val _flag = ps.printerMode.isDayClosed(); // проверяем смену | Если закрыта | тут открываем
        if (_flag) { // смены закрыта
            if (isElves(printer)) {
                printer.openFiscalDay(); //Откыть день / смену
            } else {
                syncTime(printer);
                printer.writeCashierName(params.cashierName);
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, params.cashierVATIN); /* вывод инн */
                printer.openFiscalDay(); //Откыть день / смену
            }
        }
        // The first markData slot is 3 when paymentType is 2 and 1 for every other payment type,
        // e.g. paymentType 3 sends 1.
        val gettingStatus = if (params.paymentType == 2) 3 else 1

        // передаём коды маркировки на проверку
        for (_cQProd in params.cashProducts) {
            if (_cQProd.goodCodeMark.length > 0) {
                // Slot layout for directIO 127: status in slot 0, 0 in slot 1, the code's UTF-8
                // bytes in slot 2 and null in slot 3. The same array is then reused for directIO
                // 99 with slot 0 changed to 1, keeping the code bytes.
                val markData = arrayOfNulls<Any>(10)
                markData[0] = gettingStatus
                markData[1] = 0
                markData[2] = _cQProd.goodCodeMark.toByteArray(Charsets.UTF_8)
                markData[3] = null
                printer.directIO(127, null, markData)
                markData[0] = 1
                printer.directIO(99, null, markData)
                markData[1] as Int
            }
        }

        if (isCashCore(printer)) {
            printer.writeTable(1, 1, 48, if (params.electronic) "1" else "0");    /* true := ЭТК | false := бумага */
        }
        if (isElves(printer)) {
            when (params.paymentType) {
                1 -> printer.setFiscalReceiptType(4); /* продажа */
                2 -> printer.setFiscalReceiptType(7); /* возврат */
                3 -> printer.setFiscalReceiptType(2); /* возвр. продажи */
                else -> throw UnsupportedOperationException("Неизвестный тип чека " + params.paymentType);
            }
        } else {
            printer.writeCashierName(params.cashierName + " Кассир");
            when (params.paymentType) {
                1 -> printer.setFiscalReceiptType(100); /* продажа */
                2 -> printer.setFiscalReceiptType(102); /* возврат */
                3 -> printer.setFiscalReceiptType(101); /* возвр. продажи */
                4 -> printer.setFiscalReceiptType(103);
                else -> throw UnsupportedOperationException("Неизвестный тип чека " + params.paymentType);
            }
        }

        writeVATINTagIfNotNullAndNotEmpty(printer, 1203, params.cashierVATIN); /* вывод инн */
        printer.setParameter(16, params.taxVariant); /* вариант налогообложения */
        printer.beginFiscalReceipt(false); // Открываем чек

        if (params.electronic && (isDesktop(printer) || isShtrihNano(printer))) { // Если электронный чек и модель | desktop | или | shtrih nano
            printer.writeTable(17, 1, 7, "1"); // 1 := Не печатать бумажный экземпляр документа
        }
        if (isCashCore(printer)) {
            printer.writeTable(1, 1, 48, if (params.electronic) "1" else "0"); /* true := ЭТК | false := бумага */
        }
        if (isMobile(printer) && (ps.firmwareBuild >= 20041)) {
            printer.writeTable(1, 1, 43, if (params.electronic) "1" else "0"); /* true := ЭТК | false := бумага */
        }
        // для CashCore и Mobile позиция печатается после тегов операции, для остальных — до них
        val _FFDV2 = (isCashCore(printer) || isMobile(printer));
        for (_cProd in params.cashProducts) {
            if (isElves(printer)) {
                fsOperationV3(printer, _cProd);
            } else {
                if (!_FFDV2) {
                    fsOperationV3(printer, _cProd);
                }
                // Tags 1023 and 2108 carry the quantity and the product's teg2108 value as
                // strings, placed before or after the item by the same _FFDV2 rule as in
                // processCheck.
                if (_cProd.measurementUnit != null) {
                    printer.fsWriteOperationTag(1023, _cProd.quantity.toString());
                    printer.fsWriteOperationTag(2108, _cProd.teg2108.toString());
                }
                if (_FFDV2) {
                    fsOperationV3(printer, _cProd);
                }
            }
            // Runs after the item is printed for every model, Elves included. On CashCore and
            // Mobile, where the item is printed after tags 1023 and 2108, it still follows the
            // item.
            if (_cProd.goodCodeMark.length > 0) {
                val markData = arrayOfNulls<Any>(10)
                markData[0] = _cProd.goodCodeMark.toByteArray(Charsets.UTF_8)
                printer.directIO(100, null, markData) // результат проверки кода маркировки
                markData[0] as Int
                markData[1] as Int
                markData[2] as Int
                markData[3] as Int
                markData[4] as Int
                markData[5] as Int
                markData[6] as Int
                markData[7] as ByteArray
                // реквизиты запроса проверки кода маркировки
                if (_cProd.reqId.length > 0) {
                    // Written only when the product has a request id. Tag 1265 is assembled as
                    // "UUID=<reqId>&Time=<reqTime>", e.g. reqId "abc" and reqTime "17" give
                    // "UUID=abc&Time=17".
                    printer.fsWriteOperationTag(1262, "030");
                    printer.fsWriteOperationTag(1263, "21.11.2023");
                    printer.fsWriteOperationTag(1264, "1944");
                    printer.fsWriteOperationTag(1265, "UUID=" + _cProd.reqId + "&Time=" + _cProd.reqTime);
                }
            }
        }

        if (isElves(printer)) {
            if (params.cash_2 > 0) printer.printRecTotal(params.cash_2, params.cash_2, "0"); /*оплата наличными*/
            if (params.electronicPayment_2 > 0) printer.printRecTotal(params.electronicPayment_2, params.electronicPayment_2, "1");
        } else {
            if (params.customerPhone.length > 0) writeTagIfNotNullAndNotEmpty(printer, 1008, params.customerPhone); // адрес покупателя (клиента)
            else writeTagIfNotNullAndNotEmpty(printer, 1008, params.customerEmail); //Добавдяем e-mail адрес покупателя
            writeTagIfNotNullAndNotEmpty(printer, 1117, params.senderEmail); //Добавдяем e-mail адрес отправителя чека
            writeTagIfNotNullAndNotEmpty(printer, 1009, params.addressSettle); //Добавдяем адрес расчетов
            writeTagIfNotNullAndNotEmpty(printer, 1187, params.placeSettle); //Добавдяем место расчетов

            if (params.cash_2 > 0) printer.printRecTotal(params.fullPay_2, params.cash_2 + params.sdacha_2, "0"); /*оплата наличными*/
            if (params.electronicPayment_2 > 0) printer.printRecTotal(params.fullPay_2, params.electronicPayment_2, "1");
            if (params.advancePayment_2 > 0) printer.printRecTotal(params.fullPay_2, params.advancePayment_2, "13"); // Предоплата
            if (params.credit_2 > 0) printer.printRecTotal(params.fullPay_2, params.credit_2, "14"); // Постоплата
            if (params.cashProvision_2 > 0) printer.printRecTotal(params.fullPay_2, params.cashProvision_2, "15");
        }
        printer.endFiscalReceipt(false); // Закрываем чек
    }

    /**
     * Null or empty values send no tag at all, so optional receipt fields never reach the fiscal
     * storage as empty strings.
     */
    private fun writeTagIfNotNullAndNotEmpty(printer: ShtrihFiscalPrinter, tag: Int, value: String?) {
        if (value != null && value.length > 0) {
            printer.fsWriteTag(tag, value);
        }
    }

    /**
     * Same skip rule as writeTagIfNotNullAndNotEmpty, but the value is space-padded through
     * formatInn before being written.
     */
    private fun writeVATINTagIfNotNullAndNotEmpty(printer: ShtrihFiscalPrinter, tag: Int, value: String?) {
        if (value != null && value.length > 0) {
            printer.fsWriteTag(tag, formatInn(value))
        }
    }

    /**
     * A 10-digit value such as "1234567890" becomes "1234567890" plus two trailing spaces. A
     * 12-digit value passes through unchanged.
     */
    private fun formatInn(inn: String): String {
        return extendWithSpacesToFixedLength(inn, 12); /* длина строки 12 */
    }

    private fun extendWithSpacesToFixedLength(value: String, length: Int): String {
        return if (value.length < length) {
            value + String(CharArray(length - value.length)).replace('\u0000', ' ');
        } else {
            value;
        }
    }

    /**
     * Cancels an unfinished document when the fiscal storage reports a non-zero document type,
     * then resets the printer. addText and endNonFiscal do not call it, so they can run inside the
     * document startNonFiscal began.
     */
    private fun prepare(printer: ShtrihFiscalPrinter) {
        printer.readLongPrinterStatus()
        val documentInfo = printer.fsReadStatus()
        // отмена не закрытого документа
        if (documentInfo.docType.value != 0) {
            printer.fsCancelDocument()
        }
        // сброс принтер/касса
        printer.resetPrinter()
    }

    /**
     * Each model check queries readDeviceMetrics afresh rather than caching, so it reflects
     * whichever device the passed printer is talking to.
     */
    private fun isDesktop(printer: ShtrihFiscalPrinter): Boolean {
        val infoDevice = printer.readDeviceMetrics();
        return infoDevice.isDesktop();
    }

    private fun isShtrihNano(printer: ShtrihFiscalPrinter): Boolean {
        val infoDevice = printer.readDeviceMetrics();
        return infoDevice.isShtrihNano();
    }

    private fun isMobile(printer: ShtrihFiscalPrinter): Boolean {
        val infoDevice = printer.readDeviceMetrics();
        return infoDevice.isShtrihMobile();
    }

    private fun isCashCore(printer: ShtrihFiscalPrinter): Boolean {
        val infoDevice = printer.readDeviceMetrics();
        return infoDevice.isCashCore();
    }

    fun isElves(printer: ShtrihFiscalPrinter): Boolean {
        val infoDevice = printer.readDeviceMetrics();
        return infoDevice.isElves();
    }
    /**
     * Writes the app device's local clock to the register. Calendar.MONTH counts from 0, hence the
     * +1 (January 0 becomes 1), and the year is sent minus 2000. writeDate is followed by
     * confirmDate before the time is written. Any exception is printed and swallowed, so a failed
     * sync does not stop the shift from opening.
     */
    fun syncTime(printer: ShtrihFiscalPrinter) {
        try {
            val calendar = Calendar.getInstance(); //запись текущей даты и времени
            //время
            val curSeconds = calendar.get(Calendar.SECOND); //запись время
            val curMinutes = calendar.get(Calendar.MINUTE); //запись время
            val curHours = calendar.get(Calendar.HOUR_OF_DAY); //запись время
            //дата
            val curDay = calendar.get(Calendar.DATE); //запись дня
            val curMonth = calendar.get(Calendar.MONTH) + 1; //запись месяца
            val curYear = calendar.get(Calendar.YEAR) - 2000; //запись года (преобразуем в 2-х зачное число)
            //записываем в кассу
            val printerDate = PrinterDate(curDay, curMonth, curYear)
            printer.writeDate(printerDate);
            printer.confirmDate(printerDate);
            printer.writeTime(PrinterTime(curHours, curMinutes, curSeconds));
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Converts the cash amount to kopecks by rounding cash*100, e.g. 150.5 becomes 15050. On
     * non-Elves models it prints receipt type 1 holding one cash line, totalled and paid in full
     * with payment type "0".
     */
    fun cashIncom(printer: ShtrihFiscalPrinter, cashCheck: CashCheck) {
        // сумма в копейках
        val summa = Math.round(cashCheck.cash * 100).toInt();

        // проверка принтера
        prepare(printer);
        // открытие чека
        if (!isElves(printer)) {
            printer.writeCashierName(cashCheck.cashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer, 1203, cashCheck.cashierVATIN); /* вывод инн */
            printer.setFiscalReceiptType(1);
            printer.beginFiscalReceipt(false);

            printer.printRecCash(summa.toLong());
            printer.printRecTotal(summa.toLong(), summa.toLong(), "0");
            // закрытие чека
            printer.endFiscalReceipt(false);
        }
    }
    /**
     * Mirror of cashIncom using receipt type 2. The same kopeck conversion applies, and the single
     * cash line is paid in full as type "0".
     */
    fun cashOutcom(printer: ShtrihFiscalPrinter, cashCheck: CashCheck) {
        // сумма в копейках
        val summa = Math.round(cashCheck.cash * 100).toInt();

        prepare(printer);
        // открытие чека
        if (!isElves(printer)) {
            printer.writeCashierName(cashCheck.cashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer, 1203, cashCheck.cashierVATIN); /* вывод инн */
            printer.setFiscalReceiptType(2);
            printer.beginFiscalReceipt(false);
            printer.printRecCash(summa.toLong());
            printer.printRecTotal(summa.toLong(), summa.toLong(), "0");
            // закрытие чека
            printer.endFiscalReceipt(false);
        }
    }
    /**
     * Opens a non-fiscal document after prepare has cleared the device. Follow it with any number
     * of addText calls and then endNonFiscal.
     */
    fun startNonFiscal(printer: ShtrihFiscalPrinter) {
        prepare(printer)
        printer.beginNonFiscal()
    }
    /**
     * Prints one line into the document opened by startNonFiscal, without resetting or cancelling
     * it.
     */
    fun addText(printer: ShtrihFiscalPrinter, text: String?) {
        printer.printText(text)
    }
    fun endNonFiscal(printer: ShtrihFiscalPrinter) {
        printer.endNonFiscal()
    }
    /**
     * Starts with resetPrinter rather than prepare, so any open fiscal document is not cancelled
     * first. On CashCore it sends explicit begin and close non-fiscal commands with the user
     * password.
     */
    fun nonFiscalDoc(printer: ShtrihFiscalPrinter) {
        printer.resetPrinter()
        val needBeginDoc = isCashCore(printer)
        if (needBeginDoc) {
            // Запускаем нефискальный документ
            printer.executeCommand(BeginNonFiscalDocument().apply {password = printer.usrPassword} )
        }
        val fontNumber = FontNumber(1)

        if (needBeginDoc) {
            // Заканчиваем нефискальный документ
            printer.executeCommand(CloseNonFiscal().apply { password = printer.usrPassword })
        }
    }

    /**
     * Starts the fiscal storage service only if it is not already running, then asks it to send
     * pending documents.
     */
    fun checkAndSendOFD(printer: ShtrihFiscalPrinter)
    {
        if(!printer.isFSServiceStarted)
            printer.startFSService()
        printer.sendFDODocuments()
    }

    /**
     * File helpers and JavaPOS registry setup, usable before any Shtrih instance or printer
     * connection exists.
     */
    companion object {
        /**
         * Overwrites the destination file on every call. use closes both streams even when the
         * copy throws.
         */
        fun copyAsset(assetFileName: String, destFileName: String, context: Context) {
            context.assets.open(assetFileName).use { input -> FileOutputStream(File(destFileName)).use { output -> input.copyTo(output) } }
        }

        /**
         * Copies jpos.xml from the app assets into filesDir and points the JavaPOS populator
         * properties at that copy. It then loads the manager's registry and merges props into the
         * entry named deviceName. An unknown or null name leaves the registry unchanged without
         * error.
         */
        fun configure(deviceName: String?, context: Context, props: Map<String, String>) {
            copyAsset("jpos.xml", context.filesDir.toString() + "/jpos.xml", context)

            System.setProperty("jpos.config.populatorFileURL", "file://" + context.filesDir.toString() + "/jpos.xml")
            System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator")

            val loader = JposServiceLoader.getManager()
            val registry = loader.entryRegistry

            if (registry.hasJposEntry(deviceName)) {
                val entry = registry.getJposEntry(deviceName)
                if (entry != null) {
                    // For each key, an existing property is modified in place and a missing one is
                    // added. Calling configure again with new props therefore updates values
                    // rather than duplicating them.
                    for ((key, value) in props) {
                        // Если параметр уже существует, то мы его заменяем
                        // если нет добавляем новый параметр
                        if (entry.hasPropertyWithName(key))
                            entry.modifyPropertyValue(key, value)
                        else
                            entry.addProperty(key, value)
                    }
                }
            }
        }
    }
}
