/*
 * Renders a customer receipt from the current order as printer commands and then asks the host to
 * send the order to the server. createPayCheck first requests a card slip, then reads the stored
 * Kassa record for the order and builds the receipt into a Printer object loaded from the cafe
 * settings. The receipt lists the basket lines, extra charges, the discount, the total, the
 * payments, optional card-terminal data and a fiscal block with a QR code. The finished Printer is
 * handed to mAct.addPrinter, and the order is sent to the server whether or not anything was
 * printed.
 */
package ru.norvilio.norvilio.kassakafe.views

import androidx.fragment.app.Fragment
import ibox.pro.sdk.external.entities.TransactionItem
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Printer

class BasketFragment : Fragment() {

    lateinit var basket:Basket

    /**
     * Set to true at the end of createPayCheck, just before the "send to server" request.
     */
    private var baseOpen = false


    /**
     * Card amount that decides whether createSlip runs; at 0 no slip is produced.
     */
    private var intBeznal:Int = 0


    // Builds the printed receipt (header, order lines, totals, payment and fiscal data),
    // queues it for the receipt printer and then sends the order to the server.
    fun createPayCheck(){
        // The slip is requested before the receipt gate below, so it is produced even when no
        // receipt is printed.
        if(mAct.set2can && intBeznal>0&&!mAct.isSBP)createSlip()
        // The receipt is built only when a printer is present, kkmprint is the string "False" and
        // printReceipt is on.
        if(  mAct.printerPresent && (mAct.cafe.kkmprint=="False") &&  mAct.printReceipt)
        {
            // A receipt is printed only for a stored record with num above 0; order!! throws if no
            // order is set.
            val kassa = Kassa().getFromBaseByCheck(order!!.order,1,ctx)
            if(kassa.num>0){
                val check = Printer().getFromBase(mAct.cafe.printer,ctx)
                check.clearCommandList()
                check.initPrinterPos()
                check.setFont(1)

                // with is the line width used for padding; wTovar and wHeaderRight are the second
                // addText argument, which is 1 in the default layout and 17 and 16 in the wider
                // ones.
                var with = check.with
                var wTovar = 1
                var wHeaderRight = 1

                var sline = "--------------------------------\n"
                var sheader = "Товар     Цена х Кол-во = Сумма \n"

                // narrow paper keeps the short layout, 42 chars and wider paper (printed as 64) get the long one
                when{
                    // Any width above 42 is forced to 64, so wide paper always gets the 64-column
                    // rules and header.
                    check.with>42-> {
                        with = 64
                        sline = "----------------------------------------------------------------\n"
                        sheader = " Товар                                Цена х Количество = Сумма \n"
                        wTovar = 17
                        wHeaderRight = 16
                    }
                    check.with==42-> {
                        sline = "------------------------------------------\n"
                        sheader = " Товар          Цена х Количество = Сумма \n"
                        wTovar = 17
                        wHeaderRight = 16
                    }
                }


                if(mAct.cafe.bannerChek.length>0){

                    check.addText(mAct.cafe.bannerChek,0,"center")
                }


                check.addText("${mAct.cafe.namecafe}\n",wTovar,"center")
                check.addText("${mAct.cafe.address}\n",0,"center")
                // Prints the part of the order id after the first "-"; an id without "-" throws
                // IndexOutOfBoundsException.
                check.addText("заказ: ${order!!.order.split("-")[1]}\n",wTovar,"right")

                check.addText("Покупатель: ${klient.name} ${klient.phone}\n",0,"left")
                var s = order!!.date
                // When dend is longer than 11 characters, everything from index 11 onward is
                // appended to the date after a "-".
                if(order!!.dend.length>11){
                    s = order!!.date+"-"+order!!.dend.substring(11)

                }
                var x = "Кассир ${mAct.numerator.kassirLastName}"

                // Cashier on the left and date on the right, joined by the fill that
                // Printer.probelCheck returns for the combined text.
                var x2 = x+ Printer.probelCheck(x+s,with)+s
                check.addText("${x2}",0,"left")
                var x1 = "Смена #${order!!.smena}"
                var x2check = "Чек #${kassa.num}"
                var x0=" "

                if(mAct.cafe.useTable)x0 = "Стол #${order!!.table}"
                var x3 = " "
                if(order!!.gosti>1)x3 = "Гостей #${order!!.gosti}"
                var words = Printer.probelCheck(x1+x2check+x0+x3,with)
                // Only the last third of the fill is kept, and it is reused as the separator
                // between the four fields. For example, a 9-character fill keeps its last 3
                // characters.
                x2 = words.substring(words.length-words.length/3)
                check.addText("${x1}${x2}${x2check}${x2}${x0}${x2}${x3}\n",0,"center")

                check.addText(sline,0,"center")
                check.addText(sheader,0,"center")

                var basketItem:Basket
                var stitle:String
                var sumS:String
                var sumi:Int
                var weightTovar:Boolean
                var priceS:String
                for (i in 0 until basketList.size){
                    basketItem = basketList[i]
                    weightTovar = false
                    // Amounts are in kopecks. For a weight item the line sum is
                    // price*amount/portion with integer division: 15000*250/100 gives 37500,
                    // printed as "=375.00".
                    sumi = (basketItem.price*basketItem.amount)
                    if(basketItem.option.contains("весовой")){
                        weightTovar = true
                        sumi = sumi/basketItem.portion
                    }
                    // The %d.%02d pattern with /100 and %100 turns kopecks into rubles, for
                    // example 12345 becomes 123.45.
                    sumS = String.format("=%d.%02d",(sumi)/100,(sumi)%100)
                    if(weightTovar){

                        priceS = "${basketItem.portion}${basketItem.unit}-"+String.format("%d.%02d",(basketItem.price)/100,(basketItem.price)%100)+
                                "x"+basketItem.amount+basketItem.unit

                    }else {
                        priceS = "${basketItem.portion}${basketItem.unit}-"+String.format("%d.%02d",(basketItem.price)/100,(basketItem.price)%100)+
                                "x"+basketItem.amount

                    }


                    stitle = "${i+1}."+"${basketItem.name} (${basketItem.option}) "
                    // A gtin longer than one character adds the [M] mark to the item title.
                    if(basketItem.gtin.length>1)stitle+="[M]"
                    x2 = stitle+ Printer.probelCheck(stitle+priceS+sumS,with)+priceS+sumS
                    check.addText("${x2}\n",0,"left")
                }

                // Delivery, service and time lines continue the numbering after the last basket
                // item.
                var keyb_bl = basketList.size

                if(order!!.sumDelivery>0){
                    sumS = String.format("%d.%02d",(order!!.sumDelivery)/100,(order!!.sumDelivery)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ДОСТАВКА:"+ Printer.probelCheck("${keyb_bl}."+"ДОСТАВКА:"+sumS,with)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                if(order!!.sumService>0){
                    sumS = String.format("%d.%02d",(order!!.sumService)/100,(order!!.sumService)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ОБСЛУЖИВАНИЕ:"+ Printer.probelCheck("${keyb_bl}."+"ОБСЛУЖИВАНИЕ:"+sumS,with)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                if(order!!.sumTimer>0){
                    sumS = String.format("%d.%02d",(order!!.sumTimer)/100,(order!!.sumTimer)%100)
                    keyb_bl++
                    x2 = "${keyb_bl}."+"ВРЕМЯ:"+ Printer.probelCheck("${keyb_bl}."+"ВРЕМЯ:"+sumS,with)+ sumS
                    check.addText("${x2}\n",0,"left")
                }

                // The discount line is printed only for a positive sumSkidka, right-aligned with a
                // fixed fill width of 21.
                if(kassa.sumSkidka>0) {
                    sumS =    String.format("%d.%02d",(kassa.sumSkidka)/100,(kassa.sumSkidka)%100)
                    x2 = "СКИДКА:"+  Printer.probelCheck("СКИДКА:"+sumS,21)+ sumS
                    check.addText("${x2}\n",wHeaderRight,"right")
                }


                // the total stays in sum$ for the fiscal QR code below
                sumS =   String.format("%d.%02d",(kassa.sumBeznal+kassa.sumNal+kassa.sumKredit)/100,(kassa.sumBeznal+kassa.sumNal+kassa.sumKredit)%100)
                // The total is the sum of the card, cash and credit payments from the Kassa
                // record; bonuses are not included.
                x2 = "ИТОГ:"+ Printer.probelCheck("ИТОГ:"+sumS,21)+ sumS
                check.addText("${x2}\n",wTovar,"right")


                check.addText(sline,0,"center")


                var sumPay:String
                x = ""
                // A bonus payment and a cash payment each add a cash-drawer-open command to the
                // printer queue.
                if(kassa.sumBonus>0){

                    sumPay = String.format("%d.%02d",(kassa.sumBonus)/100,(kassa.sumBonus)%100)
                    x += "ВНЕСЕНО:\n  БОНУСАМИ: ${sumPay}\n"
                    check.addCashboxOpen()

                }else
                    x += "ВНЕСЕНО:\n"

                // The cash line shows sumNal plus sumSdacha, the cash actually handed over, and
                // always prints zero kopecks.
                if((kassa.sumNal+ kassa.sumSdacha) > 0){

                    sumPay = String.format("%d.%02d",(kassa.sumNal+ kassa.sumSdacha)/100,0)
                    x += "  НАЛИЧНЫМИ: ${sumPay}\n"
                    check.addCashboxOpen()

                }
                if(kassa.sumBeznal>0) {
                    sumPay =
                        String.format("%d.%02d", (kassa.sumBeznal) / 100, (kassa.sumBeznal) % 100)
                    x += " ЭЛЕКТРОННО: ${sumPay}\n"

                }
                if(kassa.sumKredit>0){
                    sumPay = String.format("%d.%02d",(kassa.sumKredit)/100,(kassa.sumKredit)%100)
                    x+= " КРЕДИТ: ${sumPay}\n"
                }


                check.addText(x,0,"left")

                // Change is printed as a separate line after the payment block.
                if(kassa.sumSdacha>0){
                    sumPay = String.format("%d.%02d",(kassa.sumSdacha)/100,0)
                    x2 = "СДАЧА:   ${sumPay}\n"
                    check.addText("${x2}",0,"left")
                }



                check.addText(sline,0,"center")
                // card payment details from the acquiring terminal
                if(mAct.set2can && kassa.sumBeznal>0 && !mAct.isSBP){

                    val transactionItem: TransactionItem? = mAct.transactionItem
                    if(transactionItem!=null){
                        check.addText(mAct.bankName+" ",0,"left")
                        check.addText(mAct.clientName+" ",0,"left")
                        check.addText(mAct.clientLegalName+" ",0,"left")
                        check.addText(mAct.clientPhone+" ",0,"left")
                        check.addText(mAct.clientWeb.toString(),0,"left")
                        check.addText("Дата и время операции: ${transactionItem.date}",0,"left")
                        check.addText("Номер терминала: ${transactionItem.terminalName}",0,"left")
                        check.addText("Номер чека: ${transactionItem.invoice}",0,"left")
                        check.addText("Карта: ${transactionItem.card.iin} ${transactionItem.card.panMasked}",0,"left")
                        check.addText("Код подтверждения: ${transactionItem.approvalCode}",0,"left")
                        // The AID, TSI and TVR lines are printed only when emvData is not null.
                        if(transactionItem.emvData!=null){
                            check.addText("AID: ${transactionItem.emvData["AID"]} ",0,"left")
                            check.addText("TSI: ${transactionItem.emvData["TSI"]} ",0,"left")
                            check.addText("TVR: ${transactionItem.emvData["TVR"]}",0,"left")
                        }
                        check.addText("Тип операции: ${transactionItem.operation}",0,"left")
                        check.addText("Сумма: ${transactionItem.amount}",0,"left")
                        check.addText("Комиссия: 0.00 ",0,"left")
                        check.addText("Статус: УСПЕШНО",0,"left")
                    }

                }
                // kkm is reloaded from storage; the fiscal block is printed only when a factory
                // number is stored.
                kkm.getFromBase(ctx)
                if(kkm.znum.length>0){

                    var z="ЗН ККТ: ${kkm.znum}"
                    var rnkkm="РН ККТ: ${kkm.regnum}"
                    var fn="ФН №${kkm.fnnum}"
                    var fdchek="ФД №${kassa.fd}"
                    var fpchek="ФП №${kassa.fp}"
                    var inn="ИНН: ${mAct.cafe.inn}"

                    var system = "СНО: "
                    var site="Сайт ФНС: ${kkm.fnswww}"
                    // An empty tax code on the order is filled from the cafe setting.
                    // Integer.valueOf throws on non-numeric text.
                    if(order!!.nalog.length ==0 )order!!.nalog = mAct.cafe.nalog.toString()
                    // Codes 1 and 2 both print УСН; any code outside 0 to 4 prints ПАТЕНТ.
                    when(Integer.valueOf(order!!.nalog)){
                        0-> system+="ОСН"
                        1-> system+="УСН"
                        2-> system+="УСН"
                        3-> system+="ЕНВД"
                        4-> system+="ЕСХН"
                        else -> system+="ПАТЕНТ"
                    }

                    check.addText("${mAct.cafe.oooip}\n",0,"left")
                    check.addText("КАССОВЫЙ ЧЕК${Printer.probelCheck("КАССОВЫЙ ЧЕК ПРИХОД",with)}ПРИХОД\n",0,"left")

                    check.addText("${z}${Printer.probelCheck(z+inn,with)}${inn}\n",0,"left")
                    check.addText("${rnkkm}${Printer.probelCheck(rnkkm+fdchek,with)}${fdchek}\n",0,"left")
                    check.addText("${fn}${Printer.probelCheck(fn+fpchek,with)}${fpchek}\n",0,"left")
                    check.addText("${site}${Printer.probelCheck(site+system,with)}${system}\n",0,"left")

                    // Without a fiscal time, the QR code carries the receipt uuid.
                    if(kassa.frtime.length==0){
                        check.print_qr_code("https://receipts.example/rec/${kassa.uuid}")
                    }
                    else{
                        // Otherwise the QR string takes year, month, day, hour, minute and second
                        // from fixed positions of frtime, from 0-4 to 17-19. It also adds the
                        // total, the FN number, FD and FP, so frtime must be at least 19
                        // characters long.
                        check.print_qr_code("t=${kassa.frtime.substring(0,4)}${kassa.frtime.substring(5,7)}${kassa.frtime.substring(8,10)}T${kassa.frtime.substring(11,13)}${kassa.frtime.substring(14,16)}${kassa.frtime.substring(17,19)}&s=${sumS}&fn=${kkm.fnnum}&i=${kassa.fd}&fp=${kassa.fp}&n=1")
                    }


                    check.addText(sline,0,"center")

                }

                if(mAct.cafe.footerChek.length>0)check.addText("${mAct.cafe.footerChek}\n",0,"center")
                // The cut is queued last, after the optional footer, and only then is the receipt
                // handed to mAct for printing.
                check.addPrintCut()

                mAct.addPrinter(check)
            }
        }

        // Runs on every call, including when no receipt was built.
        baseOpen = true
        onButtonPressed("send to server")

    }

}
