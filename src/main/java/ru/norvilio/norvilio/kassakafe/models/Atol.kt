/*
 * Wraps the IFptr fiscal register driver in shift, report, receipt, cash-movement and query
 * operations, most of which return "OK" or the text built by stringError. Each operation sets
 * numbered parameters on the shared fptr and then calls one driver action, so every group of
 * setParam calls must come right before the action that reads it. Most methods open the connection
 * themselves and close it when they finish. processCheck, processCheckFFD1_2, checkDocumentClosed
 * and the two send-date getters never call open, so they depend on connect having been called
 * first and on disconnect afterwards. init applies the port settings taken from an Equipment
 * record.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.util.Log
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import ru.obvonex.drivers10.fptr.IFptr

class Atol {
    /**
     * The port comes from equipment.interf, where "0", "1" and "2" pick a branch and
     * equipment.address serves as IP, device path or MAC in turn. Any other value, e.g. "3", makes
     * no setting here, yet applySingleSettings still runs.
     */
    fun init(fptr: IFptr, equipment: Equipment){
        // TCP/IP
        if(equipment.interf=="0"){
            fptr.setSingleSetting("Port", IFptr.LIBFPTR_PORT_TCPIP.toString())
            fptr.setSingleSetting("IPAddress", equipment.address)
            fptr.setSingleSetting("IPPort", equipment.port)
        }
        // USB
        if(equipment.interf=="1"){
            fptr.setSingleSetting("Port", IFptr.LIBFPTR_PORT_USB.toString())
            fptr.setSingleSetting("UsbDevicePath", equipment.address)
        }
        // Bluetooth
        if(equipment.interf=="2"){
            fptr.setSingleSetting("Port", IFptr.LIBFPTR_PORT_BLUETOOTH.toString())
            fptr.setSingleSetting("MACAddress", equipment.address)
        }
        fptr.applySingleSettings()
    }
    /**
     * Each queryData or fnQueryData call fills the driver's output parameters, which are read
     * straight away because the next request replaces them.
     */
    fun getInfoKKM(fptr: IFptr): Kkm{
        val kkm = Kkm()
        // Every step returns early with only the error set; fields filled before a failure stay on
        // the result and an opened connection is closed.
        if (fptr.open()<0) {
            kkm.error = stringError(fptr)
            return kkm
        }
        fptr.setParam(65587, 16)
        if (fptr.queryData()<0) {
            kkm.error =stringError(fptr).also { fptr.close() }
            return kkm
        }
        kkm.znum = fptr.getParamString(65559)
        fptr.setParam(65622, 9)
        if (fptr.fnQueryData()<0) {
            kkm.error =stringError(fptr).also { fptr.close() }
            return kkm
        }
        // fiscal tags: registration number, OFD name, FNS site
        kkm.regnum = fptr.getParamString(1037)
        kkm.ofd = fptr.getParamString(1046)
        kkm.fnswww = fptr.getParamString(1060)
        fptr.setParam(65622, 2)
        if (fptr.fnQueryData()<0) {
            kkm.error =stringError(fptr).also { fptr.close() }
            return kkm
        }
        kkm.fnnum = fptr.getParamString(65559)
        fptr.setParam(65622, 7)
        if (fptr.fnQueryData()<0) {
            kkm.error =stringError(fptr).also { fptr.close() }
            return kkm
        }
        val version = fptr.getParamInt(65629).toInt()
        // The raw number maps to a dotted string, e.g. 110 gives "1.1"; any value not listed, such
        // as 100, gives "not".
        kkm.fdd = when (version) {
            120 -> "1.2"
            110 -> "1.1"
            105 -> "1.05"
            else -> "not"
        }
        fptr.setParam(65587, 14)
        if (fptr.queryData()<0) {
            kkm.error =stringError(fptr).also { fptr.close() }
            return kkm
        }
        val state = fptr.getParamInt(65592).toInt()
        // Only 0 and 1 have their own names; every other value, e.g. 2, is reported as "expired".
        kkm.state = when(state){
            0 -> "closed"
            1 -> "opened"
            else -> "expired"
        }
        kkm.dateTime = fptr.getParamDateTime(65590)
        fptr.close()
        return kkm
    }
    /**
     * Returns "OK" or an error string. On failure after opening, the connection is closed.
     */
    fun openShift(fptr: IFptr, cashCheck: CashCheck):String{
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        // cashier name and INN
        fptr.setParam(1021, cashCheck.cashierName)
        fptr.setParam(1203, cashCheck.cashierVATIN)
        // operatorLogin runs before openShift, so the cashier set just above is the one in force
        // when the shift opens. A failure of checkDocumentClosed after the shift opens is still
        // returned as an error.
        if (fptr.operatorLogin()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        if (fptr.openShift()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        if (fptr.checkDocumentClosed()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * Gives "code [description]", e.g. code 5 with description "X" gives "5 [X]". When the code is
     * 82, cancelReceipt runs after the text is built, so any caller that reports an error through
     * here, including the receipt methods, may also cancel the open receipt.
     */
    fun stringError(fptr: IFptr): String{
        return String.format("%d [%s]", fptr.errorCode(), fptr.errorDescription()).also { if(fptr.errorCode()==82){ fptr.cancelReceipt() } }
    }
    /**
     * Runs the same login, report and check sequence as makeZ and differs only in the value 1 set
     * under 65546 before report.
     */
    fun makeX(fptr: IFptr, cashCheck: CashCheck): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        fptr.setParam(1021, cashCheck.cashierName)
        fptr.setParam(1203, cashCheck.cashierVATIN)
        if (fptr.operatorLogin()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.setParam(65546, 1)
        if (fptr.report()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        if (fptr.checkDocumentClosed()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * Identical to makeX except that 0 is set under 65546.
     */
    fun makeZ(fptr: IFptr, cashCheck: CashCheck): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        fptr.setParam(1021, cashCheck.cashierName)
        fptr.setParam(1203, cashCheck.cashierVATIN)
        if (fptr.operatorLogin()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.setParam(65546, 0)
        if (fptr.report()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        if (fptr.checkDocumentClosed()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * Never calls open or close, so the connection must already be open; the date is read from
     * 65590 straight after the query. get_last_ISM_send_date works the same way with 49 in place
     * of 40.
     */
    fun get_last_OFD_send_date(fptr: IFptr): Date {
        fptr.setParam(65587, 40)
        fptr.queryData()
        return fptr.getParamDateTime(65590)
    }
    fun get_last_ISM_send_date(fptr: IFptr): Date {
        fptr.setParam(65587, 49)
        fptr.queryData()
        return fptr.getParamDateTime(65590)
    }
    /**
     * Sends the phone's current local time. The connection is closed afterwards.
     */
    fun setTime(fptr: IFptr): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        // Date holds an instant, so the time zone passed to Calendar changes nothing in the value
        // that is sent.
        fptr.setParam(65590, Calendar.getInstance(TimeZone.getDefault()).time)
        if (fptr.writeDateTime()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * On success the connection stays open for processCheck, processCheckFFD1_2 or
     * checkDocumentClosed, until disconnect closes it.
     */
    fun connect(fptr: IFptr): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        return "OK"
    }
    fun disconnect(fptr: IFptr){
        fptr.close()
    }
    /**
     * Runs a complete receipt on a connection opened beforehand: login, receipt type, optional
     * electronic delivery, one registration per product, payments, then close. Every failure
     * returns at once and leaves the connection open for the caller.
     */
    fun processCheck(fptr: IFptr, params: CashCheck): String {
        fptr.setParam(1021, params.cashierName)
        fptr.setParam(1203, params.cashierVATIN)
        if (fptr.operatorLogin() < 0) {return stringError(fptr)}
        // paymentType 1 to 4 maps to 1, 2, 4 and 5. Any other value throws after the operator has
        // logged in but before any receipt is opened.
        if(params.paymentType==1) fptr.setParam(65545, 1)
        else if(params.paymentType==2) fptr.setParam(65545, 2)
        else if(params.paymentType==3) fptr.setParam(65545, 4)
        else if(params.paymentType==4) fptr.setParam(65545, 5)
        else throw UnsupportedOperationException("Неизвестный тип чека ${params.paymentType}")
        if(params.electronic){
            fptr.setParam(65572, true)
            // A non-empty phone wins. Otherwise the email is sent, even when it is empty too.
            if(params.customerPhone.isNotEmpty())
                fptr.setParam(1008, params.customerPhone)
            else fptr.setParam(1008, params.customerEmail)
        }
        if (fptr.openReceipt()<0) {return stringError(fptr)}
        for(i in params.cashProducts){
            // Only a GTIN longer than one character adds a nomenclature code. A goodCodeType
            // outside the four listed sets nothing under 65695 for this item.
            if(i.goodCodeGTIN.length > 1){
                if(i.goodCodeType=="02") fptr.setParam(65695, 0)
                else if(i.goodCodeType=="03") fptr.setParam(65695, 1)
                else if(i.goodCodeType=="05") fptr.setParam(65695, 2)
                else if(i.goodCodeType=="5408") fptr.setParam(65695, 3)
                fptr.setParam(65696, i.goodCodeGTIN)
                fptr.setParam(65559, i.goodCodeSerial)
                fptr.utilFormNomenclature()
                // utilFormNomenclature places its bytes in 65624, and they are passed on as tag
                // 1162 to the registration below.
                fptr.setParam(1162, fptr.getParamByteArray(65624));
            }
            fptr.setParam(65631, i.name)
            fptr.setParam(65632, i.priceWithDiscount)
            fptr.setParam(65633, i.quantity)
            fptr.setParam(1197, i.measurementUnit)
            // tax rate
            when(i.tax){
                // A tax value outside 0..5 matches no branch, so no rate is set for the item here.
                0 -> fptr.setParam(65569, 6)
                1 -> fptr.setParam(65569, 5)
                2 -> fptr.setParam(65569, 2)
                3 -> fptr.setParam(65569, 7)
                4 -> fptr.setParam(65569, 4)
                5 -> fptr.setParam(65569, 8)
            }
            fptr.setParam(
                1212, i.signCalculationObject);
            fptr.setParam(
                1214, i.signMethodCalculation);
            // A failure here returns in the middle of an open receipt; nothing is cancelled unless
            // stringError sees code 82.
            if (fptr.registration() < 0) {
                return stringError(fptr)
            }
        }
        // Payments go to the driver in a fixed order: electronic, credit, cashProvision, then
        // cash, and each is skipped when its amount is not positive.
        if (params.electronicPayment > 0) {
            fptr.setParam(65564, 1);
            fptr.setParam(65565, params.electronicPayment);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.credit > 0) {
            fptr.setParam(65564, 3);
            fptr.setParam(65565, params.credit);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.cashProvision > 0) {
            fptr.setParam(65564, 4);
            fptr.setParam(65565, params.cashProvision);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.cash > 0) {
            fptr.setParam(65564, 0);
            // The cash payment includes sdacha, e.g. cash 100 with sdacha 50 hands 150 to the
            // driver.
            fptr.setParam(65565, params.cash+params.sdacha);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (fptr.closeReceipt()<0) {return stringError(fptr)}
        return "OK"
    }
    /**
     * A variant of processCheck for receipts with marking codes. It validates every marked product
     * before openReceipt, passes the stored result back with each registration, and waits for all
     * validations to be ready before closeReceipt.
     */
    fun processCheckFFD1_2(fptr: IFptr, params: CashCheck): String {
        var mode = 1
        fptr.setParam(1021, params.cashierName)
        fptr.setParam(1203, params.cashierVATIN)
        if (fptr.operatorLogin() < 0) {return stringError(fptr)}
        // mode is 3 for paymentType 2 and 1 for every other type; the same value goes to both
        // validation and registration.
        if(params.paymentType==2) mode = 3
        // marking codes are validated before the receipt is opened
        for(i in params.cashProducts){
            if(i.goodCodeMark.isNotEmpty()){
                fptr.setParam(65826, 256)
                fptr.setParam(65760, i.goodCodeMark)
                fptr.setParam(65846, mode)
                fptr.setParam(65852, 0)
                if(fptr.beginMarkingCodeValidation()<0) return stringError(fptr)
                // Polls with no pause until the flag in 65850 turns true. A failed status call
                // ends the whole method at once.
                do{
                    if(fptr.getMarkingCodeValidationStatus()<0)return stringError(fptr)
                }while (!fptr.getParamBool(65850))
                // The result is written onto the product object, so the registration loop below
                // can hand it back under 65886 at the next step.
                i.validationResult = fptr.getParamInt(65886)
                if(fptr.acceptMarkingCode()<0) return stringError(fptr)
            }
        }
        // The type is checked only here, so an unknown paymentType throws after the marking codes
        // have already been validated and accepted.
        if(params.paymentType==1) fptr.setParam(65545, 1)
        else if(params.paymentType==2) fptr.setParam(65545, 2)
        else if(params.paymentType==3) fptr.setParam(65545, 4)
        else if(params.paymentType==4) fptr.setParam(65545, 5)
        else throw UnsupportedOperationException("Неизвестный тип чека ${params.paymentType}")
        if(params.electronic){
            fptr.setParam(65572, true)
            if(params.customerPhone.isNotEmpty())
                fptr.setParam(1008, params.customerPhone)
            else fptr.setParam(1008, params.customerEmail)
        }
        if (fptr.openReceipt()<0) {return stringError(fptr)}
        for(i in params.cashProducts){
            // tlv is reset for every item, so requisite bytes from one product never reach the
            // next.
            var tlv = byteArrayOf()
            // industry requisite (tag 1260) built from tags 1262-1265
            if(params.paymentType==1&&i.reqId.isNotEmpty()){
                fptr.setParam(1262,"030");
                fptr.setParam(1263,"21.11.2023");
                fptr.setParam(1264,"1944")
                fptr.setParam(1265,"UUID=${i.reqId}&Time=${i.reqTime}")
                fptr.utilFormTlv();
                tlv = fptr.getParamByteArray(65624);
            }
            fptr.setParam(65631, i.name)
            fptr.setParam(65632, i.priceWithDiscount)
            fptr.setParam(65633, i.quantity)
            fptr.setParam(65851,i.teg2108)
            // tax rate
            when(i.tax){
                0 -> fptr.setParam(65569, 6)
                1 -> fptr.setParam(65569, 5)
                2 -> fptr.setParam(65569, 2)
                3 -> fptr.setParam(65569, 7)
                4 -> fptr.setParam(65569, 4)
                5 -> fptr.setParam(65569, 8)
            }
            fptr.setParam(
                1212, i.signCalculationObject);
            fptr.setParam(
                1214, i.signMethodCalculation);
            // Items without a marking code are registered with no marking parameters and no
            // industry requisite.
            if (i.goodCodeMark.isNotEmpty()){
                    if(tlv.isNotEmpty())fptr.setParam(1260, tlv);
                    fptr.setParam(65760, i.goodCodeMark)
                    fptr.setParam(65846, mode)
                    fptr.setParam(65886, i.validationResult)
                    fptr.setParam(65852, 0)
            }
            if (fptr.registration() < 0) {
                return stringError(fptr)
            }
        }
        if (params.electronicPayment > 0) {
            fptr.setParam(65564, 1);
            fptr.setParam(65565, params.electronicPayment);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.credit > 0) {
            fptr.setParam(65564, 3);
            fptr.setParam(65565, params.credit);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.cashProvision > 0) {
            fptr.setParam(65564, 4);
            fptr.setParam(65565, params.cashProvision);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        if (params.cash > 0) {
            fptr.setParam(65564, 0);
            fptr.setParam(65565, params.cash+params.sdacha);
            if (fptr.payment() < 0) {
                return stringError(fptr);
            }
        }
        // closeReceipt waits until the driver reports every marking validation ready; a failed
        // check returns with the receipt still open.
        do{
            if(fptr.checkMarkingCodeValidationsReady()<0) return stringError(fptr)
        }while (!fptr.getParamBool(65850))
        if (fptr.closeReceipt()<0) {return stringError(fptr)}
        return "OK"
    }
    /**
     * Deposits cashCheck.cash under 65613. cashOutcom follows the same steps with cashOutcome in
     * its place.
     */
    fun cashIncom(fptr: IFptr, cashCheck: CashCheck): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        fptr.setParam(1021, cashCheck.cashierName)
        fptr.setParam(1203, cashCheck.cashierVATIN)
        if (fptr.operatorLogin()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.setParam(65613, cashCheck.cash)
        if (fptr.cashIncome()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    fun cashOutcom(fptr: IFptr, cashCheck: CashCheck):String{
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        fptr.setParam(1021, cashCheck.cashierName)
        fptr.setParam(1203, cashCheck.cashierVATIN)
        if (fptr.operatorLogin()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.setParam(65613, cashCheck.cash)
        if (fptr.cashOutcome()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * Retries up to 10 times with a pause of 1000 ms after each failed check, so it waits about 10
     * s at most. It returns the last error text if every attempt fails.
     */
    fun checkDocumentClosed(fptr: IFptr):String{
        var err = ""
        for(i in 10 downTo 1){
            if (fptr.checkDocumentClosed()<0) {
                err = stringError(fptr)
                Log.e("Close Atol","false check")
                Log.e("Close Atol",fptr.errorDescription())
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            else{
                // When the flag in 65644 is false, the receipt is cancelled and the connection
                // closed, and the result is "false".
                if(!fptr.getParamBool(65644)){
                    fptr.cancelReceipt()
                    fptr.close()
                    return "false"
                }
                Log.e("Close Atol","true")
                // When the flag in 65709 is false, continuePrint is tried. "true print" comes back
                // only if that call fails, and every other success path returns "true" with the
                // connection left open.
                if(!fptr.getParamBool(65709)){
                    if (fptr.continuePrint() < 0) {
                        return "true print"
                    }
                }
                return "true"
            }
        }
        return err
    }

    /**
     * Follows the same open, report and check pattern as makeX, but with no operator login and 3
     * set under 65546.
     */
    fun checkOfd(fptr: IFptr): String {
        if (fptr.open()<0) {
            return stringError(fptr)
        }
        fptr.setParam(65546, 3)
        if (fptr.report()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        if (fptr.checkDocumentClosed()<0) {
            return stringError(fptr).also { fptr.close() }
        }
        fptr.close()
        return "OK"
    }
    /**
     * Prints a fixed non-fiscal document made of text lines, a barcode and a long text block, then
     * closes. No driver result is checked along the way.
     */
    fun nonFiscalDoc(fptr: IFptr){
        fptr.open();
        fptr.beginNonfiscalDocument();
        fptr.setParam(65536, "ИНН: 111111111111 КПП: 222222222");
        fptr.setParam(65538, 1);
        fptr.printText();
        fptr.setParam(65536, "КАССА: 1               СМЕНА: 11");
        fptr.setParam(65538, 1);
        fptr.printText();
        fptr.setParam(65536, "ЧЕК: 314  ДАТА: 20.11.2017 15:39");
        fptr.setParam(65538, 1);
        fptr.printText();
        fptr.setParam(65576, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7");
        fptr.setParam(65577, 11);
        fptr.setParam(65538, 1);
        fptr.setParam(65574, 5);
        fptr.printBarcode();
        fptr.printText();
        fptr.setParam(65536, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7");
        fptr.setParam(65538, 1);
        fptr.setParam(65537, 2);
        fptr.printText();
        fptr.printText();
        fptr.setParam(65536, "10 58 1c 85 bb 80 99 84 40 b1 4f 35 8a 35 3f 7c 78 b0 0a ff cd 37 c1 8e ca 04 1c 7e e7 5d b4 85 ff d2 d6 b2 8d 7f df 48 d2 5d 81 10 de 6a 05 c9 81 74");
        fptr.setParam(65538, 1);
        fptr.setParam(65537, 1);
        fptr.printText();
        fptr.endNonfiscalDocument()
        fptr.close()
    }

    companion object {
        private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
        /**
         * Each byte becomes two uppercase hex digits, high nibble first; e.g. bytes 10 and -1 give
         * "0AFF", and an empty array gives "".
         */
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                // The mask is needed because Byte is signed: -1 would stay -1 as an Int, and v
                // ushr 4 would then be far beyond the 16-entry table.
                val v = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = HEX_ARRAY[v ushr 4]
                hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
            }
            return String(hexChars)
        }
    }

}
