package ru.norvilio.norvilio.kassakafe.models

import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import jpos.FiscalPrinter
import jpos.FiscalPrinterControl113
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShtrihTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun shiftSaleAndXReportGoToTheJournal() {
        val journal = folder.newFile()
        System.setProperty("shtrih.journal", journal.path)
        val shtrih = Shtrih()
        Shtrih.configure("ShtrihFptr", RuntimeEnvironment.getApplication(), shtrih.init(Equipment().apply { interf = "0"; address = "127.0.0.1"; port = "7778" }))
        // The jpos FiscalPrinter is cast to FiscalPrinterControl113, the type the
        // ShtrihFiscalPrinter wrapper is built on here.
        val printer = ShtrihFiscalPrinter(FiscalPrinter() as FiscalPrinterControl113)
        shtrih.connect(printer)
        val check = CashCheck().apply {
            cashierName = "Иванова"; cashierVATIN = "500100732259"; paymentType = 1; fullPay = 300.0; cash = 300.0; sdacha = 200.0
            cashProducts.add(CashProduct().apply { name = "Капучино"; measurementUnit = "шт"; quantity = 2.0; price = 150.0; priceWithDiscount = 150.0 })
        }
        shtrih.openShift(printer, check)
        shtrih.processCheck(printer, check)
        shtrih.makeX(printer, check)
        // Read before disconnect; its first two entries are matched against the ФД and ФП lines of
        // the journal.
        val last = shtrih.readLastReceipt(printer)
        shtrih.disconnect(printer)
        val text = journal.readText()
        assertTrue(text, text.contains("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ\nИНН КАССИРА:"))
        assertTrue(text, text.contains("Капучино\n2 шт x 150.00") && text.contains(Regex("ИТОГ +=300.00\nНАЛИЧНЫМИ +=500.00\nСДАЧА +=200.00\n")))
        assertTrue(text, text.contains(Regex("ФД: +${last[0]}\nФП: +${last[1]}\n")))
        assertTrue(text, text.contains(Regex("X-ОТЧЕТ\n(.*\n)*ПРИХОД \\(1\\) +=300.00\nНАЛИЧНЫХ В КАССЕ +=300.00")))
        // The shift report, the receipt and the X report together leave exactly one sales receipt
        // heading, so the receipt is printed once.
        assertEquals(1, Regex("КАССОВЫЙ ЧЕК").findAll(text).count())
    }

    @Test
    fun kopecksOfAPriceReachTheReceiptTotal() {
        val journal = folder.newFile()
        System.setProperty("shtrih.journal", journal.path)
        val shtrih = Shtrih()
        Shtrih.configure("ShtrihFptr", RuntimeEnvironment.getApplication(), shtrih.init(Equipment().apply { interf = "0"; address = "127.0.0.1"; port = "7778" }))
        val printer = ShtrihFiscalPrinter(FiscalPrinter() as FiscalPrinterControl113)
        shtrih.connect(printer)
        val check = CashCheck().apply {
            // A price of 1.13 checks that the kopecks survive: the journal must show 1 × 1.13 and
            // a total of 1.13, not a rounded sum.
            cashierName = "Иванова"; cashierVATIN = "500100732259"; paymentType = 1; fullPay = 1.13; cash = 1.13
            cashProducts.add(CashProduct().apply { name = "Спички"; measurementUnit = "шт"; quantity = 1.0; price = 1.13; priceWithDiscount = 1.13 })
        }
        shtrih.openShift(printer, check)
        shtrih.processCheck(printer, check)
        shtrih.disconnect(printer)
        val text = journal.readText()
        assertTrue(text, text.contains("Спички\n1 шт x 1.13") && text.contains(Regex("ИТОГ +=1.13\nНАЛИЧНЫМИ +=1.13\n")))
    }
}
