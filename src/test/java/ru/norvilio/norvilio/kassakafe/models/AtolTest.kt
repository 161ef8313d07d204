/*
 * Drives Atol against an Fptr whose journal file is named by the fptr.journal system property,
 * then searches that journal's text for the printed documents. Each test gets a fresh journal from
 * register, then opens a shift, connects and processes receipts in that order.
 */
package ru.norvilio.norvilio.kassakafe.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obvonex.drivers10.fptr.Fptr

@RunWith(RobolectricTestRunner::class)
class AtolTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Two items at 150.00 make a 300.00 total; with 200.00 change, the journal shows 500.00 paid
     * in cash.
     */
    private fun sale(cash: Double) = CashCheck().apply {
        cashierName = "Иванова"; cashierVATIN = "500100732259"; paymentType = 1; this.cash = cash; sdacha = 200.0
        cashProducts.add(CashProduct().apply { name = "Капучино"; measurementUnit = "шт"; quantity = 2.0; price = 150.0; priceWithDiscount = 150.0 })
    }

    private fun register(): Fptr {
        System.setProperty("fptr.journal", folder.newFile().path)
        return Fptr(RuntimeEnvironment.getApplication()).also { Atol().init(it, Equipment().apply { interf = "1" }) }
    }

    @Test
    fun shiftSaleAndXReportGoToTheJournal() {
        val fptr = register()
        val atol = Atol()
        assertEquals("OK", atol.openShift(fptr, sale(300.0)))
        assertEquals("OK", atol.connect(fptr))
        assertEquals("OK", atol.processCheck(fptr, sale(300.0)))
        assertEquals("true", atol.checkDocumentClosed(fptr))
        atol.disconnect(fptr)
        // The X report is taken after disconnect and with a zero-cash receipt, and it still
        // reaches the journal as one sale of 300.00 with 300.00 in the drawer.
        assertEquals("OK", atol.makeX(fptr, sale(0.0)))
        val journal = java.io.File(System.getProperty("fptr.journal")).readText()
        assertTrue(journal, journal.contains("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ"))
        assertTrue(journal, journal.contains("Капучино\n2 шт x 150.00") && journal.contains(Regex("ИТОГ +=300.00\nНАЛИЧНЫМИ +=500.00\nСДАЧА +=200.00")))
        assertTrue(journal, journal.contains(Regex("X-ОТЧЕТ\n(.*\n)*ПРИХОД \\(1\\) +=300.00\nНАЛИЧНЫХ В КАССЕ +=300.00")))
    }

    @Test
    fun underpaidReceiptIsRefusedAndCancelledBeforeTheRetry() {
        val fptr = register()
        val atol = Atol()
        atol.openShift(fptr, sale(0.0))
        atol.connect(fptr)
        val underpaid = sale(50.0).apply { sdacha = 0.0 }
        // The underpaid receipt is refused with error 227. The next call gets 82 because that
        // receipt is still open, and only the third call succeeds, with the journal then holding
        // the cancellation mark.
        assertEquals("227 [Сумма оплаты меньше итога чека]", atol.processCheck(fptr, underpaid))
        assertEquals("82 [Открыт чек - операция невозможна]", atol.processCheck(fptr, sale(300.0)))
        assertEquals("OK", atol.processCheck(fptr, sale(300.0)))
        assertTrue(java.io.File(System.getProperty("fptr.journal")).readText().contains("ЧЕК АННУЛИРОВАН"))
    }
}
