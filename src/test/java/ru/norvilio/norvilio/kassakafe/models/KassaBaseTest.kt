/*
 * Saves a Kassa, reads it back by uuid, then saves it again with a new transactionID, and checks
 * that the shift still holds one row, now carrying that ID.
 */
package ru.norvilio.norvilio.kassakafe.models

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KassaBaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedReceiptIsReadBackAndResavedInPlace() {
        // The first two arguments, 7 and 3, are the keys getFromBase(7, 3) reads by, and 3 is the
        // shift that getFromBaseBySmena(3) counts.
        val kassa = Kassa(7, 3, "2026-12-18", 1, "12", 500, 0, 250, 10, 0, "", -1, "", "", "", 0)
        kassa.uuid = "u-7"
        kassa.saveToBase(context)
        val read = Kassa().getFromBaseByUuid("u-7", context)
        assertEquals(500, read.sumNal)
        assertEquals(250, read.sumBeznal)
        kassa.transactionID = "tr-1"
        kassa.saveToBase(context)
        assertEquals(1, Kassa.getFromBaseBySmena(3, context).size)
        assertEquals("tr-1", Kassa().getFromBase(7, 3, context).transactionID)
    }
}
