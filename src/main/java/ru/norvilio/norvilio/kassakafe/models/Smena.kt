/*
 * Keeps one cash-register shift: its opening and closing data, the running cash balance, and
 * per-kind counts and sums of payments. It moves this record between memory, JSON (through Gson
 * annotations) and the SQLite table smena. An instance is filled in one of three ways: the opening
 * constructor, getFromBase reading a row by shift number, or recalcSmena rebuilding every total
 * from the shift's Kassa records. saveToBase then inserts the row or updates the one already
 * stored under that nsmen. Every reader maps cursor columns by position 1 to 26, so the table's
 * column order and these index lists must change together. Companion functions list shifts and
 * purge old ones with their smenaprod, Order, Kassa and Tabel records; deleteOldSmena spares the
 * shift number held by Numerator.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Smena {
    /**
     * Stored as text in column odate. The date queries compare it against strings shaped like
     * yyyy-MM-dd HH:mm:ss, so it must keep that layout for the greater-than and less-than tests to
     * order by time.
     */
    @Expose
    @SerializedName("openDate")
    var openDate = ""

    /**
     * Empty after the no-argument constructor and the string "0" after the opening constructor; no
     * code in this class writes a real close time into it.
     */
    @Expose
    @SerializedName("closeDate")
    var closeDate = ""

    @Expose
    @SerializedName("numSmena")
    var numSmena = 0

    @Expose
    @SerializedName("openSumma")
    var openSumma = 0

    /**
     * Expected cash in the drawer. It starts equal to openSumma, and in recalcSmena it rises with
     * cash deposits and cash sales and falls with expenses, payouts and returns.
     */
    @Expose
    @SerializedName("closeSumma")
    var closeSumma = 0

    @Expose
    @SerializedName("idKassir")
    var idKassir = 0

    @Expose
    @SerializedName("colKassa")
    var colKassa = 0

    @Expose
    @SerializedName("sumKassa")
    var sumKassa = 0

    @Expose
    @SerializedName("colBeznal")
    var colBeznal = 0

    @Expose
    @SerializedName("sumBeznal")
    var sumBeznal = 0

    @Expose
    @SerializedName("colSkidka")
    var colSkidka = 0

    /**
     * Persisted in column numskid, not a sum-prefixed name, just as sumRashod goes to numras; keep
     * saveToBase's column keys unchanged when renaming properties.
     */
    @Expose
    @SerializedName("sumSkidka")
    var sumSkidka = 0

    @Expose
    @SerializedName("colVnes")
    var colVnes = 0

    @Expose
    @SerializedName("sumVnes")
    var sumVnes = 0

    @Expose
    @SerializedName("colViplat")
    var colViplat = 0

    @Expose
    @SerializedName("sumViplat")
    var sumViplat = 0

    @Expose
    @SerializedName("colRashod")
    var colRashod = 0

    @Expose
    @SerializedName("sumRashod")
    var sumRashod = 0

    @Expose
    @SerializedName("colKassaBack")
    var colKassaBack = 0

    @Expose
    @SerializedName("sumKassaBack")
    var sumKassaBack = 0

    @Expose
    @SerializedName("colBonus")
    var colBonus = 0

    @Expose
    @SerializedName("sumBonus")
    var sumBonus = 0

    /**
     * Not derived from Kassa records: recalcSmena fills this field and colOrders from
     * Order.getColOrders.
     */
    @Expose
    @SerializedName("colInternetOrders")
    var colInternetOrders = 0

    @Expose
    @SerializedName("colOrders")
    var colOrders = 0

    /**
     * Persisted in column cokrd.
     */
    @Expose
    @SerializedName("colKredit")
    var colKredit = 0

    @Expose
    @SerializedName("sumKredit")
    var sumKredit = 0

    /**
     * Blank shift that the list readers create before copying a row into it; all numbers stay 0.
     */
    constructor() {
        openDate = ""
        closeDate = ""
    }

    /**
     * Opens a new shift with no movements yet. For example, openSumma 5000 gives closeSumma 5000,
     * and every count and sum is 0.
     */
    constructor(numSmena: Int, openDate: String, openSumma: Int, idKassir: Int) {
        this.numSmena = numSmena
        this.openDate = openDate
        this.closeDate = "0"
        this.openSumma = openSumma
        this.closeSumma = openSumma
        this.idKassir = idKassir
        this.colKassa = 0
        this.sumKassa = 0
        this.colBeznal = 0
        this.sumBeznal = 0
        this.colSkidka = 0
        this.sumSkidka = 0
        this.colVnes = 0
        this.sumVnes = 0
        this.colViplat = 0
        this.sumViplat = 0
        this.colRashod = 0
        this.sumRashod = 0
        this.colKassaBack = 0
        this.sumKassaBack = 0
        this.colBonus = 0
        this.sumBonus = 0
        this.colInternetOrders = 0
        colOrders = 0
        this.colKredit = 0
        this.sumKredit = 0
    }

    /**
     * Loads the first row whose nsmen equals id into this same object and returns it, so calls can
     * be chained. If no row matches, the fields keep their previous values, so a fresh Smena comes
     * back with its defaults. Column 0 is skipped here; saveToBase uses it as _id.
     */
    fun getFromBase(id: Int, ctx: Context): Smena {
        val db = DatabaseHelper(ctx)
        val cursor = db.readableDatabase.rawQuery(
            "select * from smena where nsmen=?",
            arrayOf(id.toString())
        )
        if (cursor.moveToFirst()) {
            numSmena = cursor.getInt(1)
            openDate = cursor.getString(2)
            closeDate = cursor.getString(3)
            openSumma = cursor.getInt(4)
            closeSumma = cursor.getInt(5)
            idKassir = cursor.getInt(6)
            colKassa = cursor.getInt(7)
            sumKassa = cursor.getInt(8)
            colBeznal = cursor.getInt(9)
            sumBeznal = cursor.getInt(10)
            colSkidka = cursor.getInt(11)
            sumSkidka = cursor.getInt(12)
            colVnes = cursor.getInt(13)
            sumVnes = cursor.getInt(14)
            colViplat = cursor.getInt(15)
            sumViplat = cursor.getInt(16)
            colRashod = cursor.getInt(17)
            sumRashod = cursor.getInt(18)
            colKassaBack = cursor.getInt(19)
            sumKassaBack = cursor.getInt(20)
            // Indices 21 to 26 follow the saveToBase key order colnet, colord, cokrd, sumkrd,
            // colbon, sumbon, not the order in which the properties are declared.
            colInternetOrders = cursor.getInt(21)
            colOrders = cursor.getInt(22)
            colKredit = cursor.getInt(23)
            sumKredit = cursor.getInt(24)
            colBonus = cursor.getInt(25)
            sumBonus = cursor.getInt(26)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Upsert keyed by shift number: the existing row is found by nsmen and updated through its
     * _id; if none is found, a new row is inserted.
     */
    fun saveToBase(ctx: Context) {
        val db = DatabaseHelper(ctx)
        val cv = ContentValues()
        cv.put("nsmen", numSmena)
        cv.put("odate", openDate)
        cv.put("cdate", closeDate)
        cv.put("osumm", openSumma)
        cv.put("csumm", closeSumma)
        cv.put("kassir", idKassir)
        cv.put("colka", colKassa)
        cv.put("sumka", sumKassa)
        cv.put("colbez", colBeznal)
        cv.put("sumbez", sumBeznal)
        cv.put("colskid", colSkidka)
        cv.put("numskid", sumSkidka)
        cv.put("colvn", colVnes)
        cv.put("sumvn", sumVnes)
        cv.put("colvip", colViplat)
        cv.put("sumvip", sumViplat)
        cv.put("colras", colRashod)
        cv.put("numras", sumRashod)
        cv.put("colvoz", colKassaBack)
        cv.put("sumvoz", sumKassaBack)
        cv.put("colnet", colInternetOrders)
        cv.put("colord", colOrders)
        cv.put("cokrd", colKredit)
        cv.put("sumkrd", sumKredit)
        cv.put("colbon", colBonus)
        cv.put("sumbon", sumBonus)
        val cursor = db.writableDatabase.rawQuery(
            "select * from smena where nsmen=?",
            arrayOf(numSmena.toString())
        )
        // If several rows share this nsmen, only the first one the cursor returns is updated.
        if (cursor.moveToFirst()) {
            db.writableDatabase.update(
                "smena",
                cv,
                "_id = " + cursor.getInt(0),
                null
            )
        } else {
            db.writableDatabase.insert("smena", null, cv)
        }
        cursor.close()
        db.close()
    }

    companion object {
        /**
         * Returns every shift, highest number first; an empty table gives an empty list. The row
         * copy below repeats getFromBase's index map and must change along with it.
         */
        @JvmStatic
        fun getFromBaseList(ctx: Context): ArrayList<Smena> {
            val db = DatabaseHelper(ctx)
            val list: ArrayList<Smena> = ArrayList<Smena>()
            val cursor = db.readableDatabase.query(
                "smena",
                null,
                null,
                null,
                null,
                null,
                "nsmen DESC"
            )
            if (cursor.moveToFirst()) {
                do {
                    val smena = Smena()
                    smena.numSmena = cursor.getInt(1)
                    smena.openDate = cursor.getString(2)
                    smena.closeDate = cursor.getString(3)
                    smena.openSumma = cursor.getInt(4)
                    smena.closeSumma = cursor.getInt(5)
                    smena.idKassir = cursor.getInt(6)
                    smena.colKassa = cursor.getInt(7)
                    smena.sumKassa = cursor.getInt(8)
                    smena.colBeznal = cursor.getInt(9)
                    smena.sumBeznal = cursor.getInt(10)
                    smena.colSkidka = cursor.getInt(11)
                    smena.sumSkidka = cursor.getInt(12)
                    smena.colVnes = cursor.getInt(13)
                    smena.sumVnes = cursor.getInt(14)
                    smena.colViplat = cursor.getInt(15)
                    smena.sumViplat = cursor.getInt(16)
                    smena.colRashod = cursor.getInt(17)
                    smena.sumRashod = cursor.getInt(18)
                    smena.colKassaBack = cursor.getInt(19)
                    smena.sumKassaBack = cursor.getInt(20)
                    smena.colInternetOrders = cursor.getInt(21)
                    smena.colOrders = cursor.getInt(22)
                    smena.colKredit = cursor.getInt(23)
                    smena.sumKredit = cursor.getInt(24)
                    smena.colBonus = cursor.getInt(25)
                    smena.sumBonus = cursor.getInt(26)
                    list.add(smena)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }

        /**
         * Returns shifts opened after date, plus the current shift from Numerator even if it
         * opened earlier. A row matching both conditions appears once, because the OR filters
         * single rows. There is no ORDER BY, so the list comes back in whatever order SQLite
         * produces.
         */
        fun getFromBaseListByDate(date: String, ctx: Context): ArrayList<Smena> {
            val db = DatabaseHelper(ctx)
            val list: ArrayList<Smena> = ArrayList<Smena>()
            val nsmen: String = Numerator().getFromBase(ctx).smena.toString()
            val cursor = db.readableDatabase.rawQuery(
                "select * from smena where odate > ? or nsmen = ? ",
                arrayOf(date, nsmen)
            )
            if (cursor.moveToFirst()) {
                do {
                    val smena = Smena()
                    smena.numSmena = cursor.getInt(1)
                    smena.openDate = cursor.getString(2)
                    smena.closeDate = cursor.getString(3)
                    smena.openSumma = cursor.getInt(4)
                    smena.closeSumma = cursor.getInt(5)
                    smena.idKassir = cursor.getInt(6)
                    smena.colKassa = cursor.getInt(7)
                    smena.sumKassa = cursor.getInt(8)
                    smena.colBeznal = cursor.getInt(9)
                    smena.sumBeznal = cursor.getInt(10)
                    smena.colSkidka = cursor.getInt(11)
                    smena.sumSkidka = cursor.getInt(12)
                    smena.colVnes = cursor.getInt(13)
                    smena.sumVnes = cursor.getInt(14)
                    smena.colViplat = cursor.getInt(15)
                    smena.sumViplat = cursor.getInt(16)
                    smena.colRashod = cursor.getInt(17)
                    smena.sumRashod = cursor.getInt(18)
                    smena.colKassaBack = cursor.getInt(19)
                    smena.sumKassaBack = cursor.getInt(20)
                    smena.colInternetOrders = cursor.getInt(21)
                    smena.colOrders = cursor.getInt(22)
                    smena.colKredit = cursor.getInt(23)
                    smena.sumKredit = cursor.getInt(24)
                    smena.colBonus = cursor.getInt(25)
                    smena.sumBonus = cursor.getInt(26)
                    list.add(smena)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }

        /**
         * Deletes shifts opened before the cutoff day, except the one whose number equals
         * Numerator's current shift.
         */
        @JvmStatic
        fun deleteOldSmena(context: Context) {
            val db = DatabaseHelper(context)
            //Возьмем дату - неделю назад
            val date = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", -10080)
            val nsmena: String = Numerator().getFromBase(context).smena.toString()
            // The cutoff keeps only the text before the first space and appends midnight, so a
            // shift opened at any time on the cutoff day itself survives.
            val cursor = db.readableDatabase.rawQuery(
                "select * from smena where odate < ? ",
                arrayOf(date.split(" ").toTypedArray()[0] + " 00:00:00")
            )
            if (cursor.moveToFirst()) {
                do {
                    val smen = cursor.getInt(1)
                    // Both sides are decimal strings made from Int values, so this string
                    // comparison behaves like a numeric one.
                    if (smen.toString() != nsmena) {
                        deleteFromBase(smen, context)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
        }

        /**
         * Removes every smena row with this number, together with each row's smenaprod rows and
         * the shift's Order, Kassa and Tabel records. It does not check for the current shift;
         * only deleteOldSmena filters that out. If several rows share the number, the three
         * dependent deletions run once per row.
         */
        @JvmStatic
        fun deleteFromBase(smena: Int, ctx: Context) {
            val db = DatabaseHelper(ctx)
            val cursor = db.readableDatabase.rawQuery(
                "select * from smena where nsmen = $smena", null
            )
            if (cursor.moveToFirst()) {
                do {
                    //удаляем отработанное
                    val cursor1 = db.readableDatabase.rawQuery(
                        "select * from smenaprod where smena = $smena", null
                    )
                    // smenaprod rows are found by their smena column and then deleted one at a
                    // time by _id.
                    if (cursor1.moveToFirst()) {
                        do {
                            db.readableDatabase.delete(
                                "smenaprod",
                                "_id = ?",
                                arrayOf(cursor1.getInt(0).toString())
                            )
                        } while (cursor1.moveToNext())
                    }
                    // Once the product rows are gone, the shift row itself is deleted by its _id,
                    // and then the three dependent tables are cleared by shift number.
                    cursor1.close()
                    //удаляем смену
                    db.readableDatabase.delete(
                        "smena",
                        "_id = ?",
                        arrayOf(cursor.getInt(0).toString())
                    )
                    //Перелопатить заказы
                    Order.deleteFromBaseBySmena(smena, ctx)
                    //Перелопатить кассу
                    Kassa.deleteFromBaseBySmena(smena, ctx)
                    //Перелопатить табель
                    Tabel.deleteFromBaseBySmena(smena, ctx)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
        }

        /**
         * Builds a new Smena for shift id from its Kassa records and does not save it; call
         * saveToBase on the result to persist it. Header fields come from the smena row, all
         * counts and sums start at 0, and closeSumma starts from the opening float because column
         * 4 is read twice.
         */
        @JvmStatic
        fun recalcSmena(id: Int, ctx: Context): Smena {
            val smena = Smena()
            val db = DatabaseHelper(ctx)
            val cursor = db.readableDatabase.rawQuery(
                "select * from smena where nsmen=?",
                arrayOf(id.toString())
            )
            // If no row matches, the header stays blank and numSmena stays 0, yet the Kassa totals
            // for id are still summed into the result.
            if (cursor.moveToFirst()) {
                smena.numSmena = cursor.getInt(1)
                smena.openDate = cursor.getString(2)
                smena.closeDate = cursor.getString(3)
                smena.openSumma = cursor.getInt(4)
                smena.closeSumma = cursor.getInt(4)
                smena.idKassir = cursor.getInt(6)
                smena.colKassa = 0
                smena.sumKassa = 0
                smena.colBeznal = 0
                smena.sumBeznal = 0
                smena.colSkidka = 0
                smena.sumSkidka = 0
                smena.colVnes = 0
                smena.sumVnes = 0
                smena.colViplat = 0
                smena.sumViplat = 0
                smena.colRashod = 0
                smena.sumRashod = 0
                smena.colKassaBack = 0
                smena.sumKassaBack = 0
                smena.colKredit = 0
                smena.sumKredit = 0
                smena.colBonus = 0
                smena.sumBonus = 0
            }
            cursor.close()
            db.close()
            // Worked example: openSumma 1000, a tip 0 record of 200, a tip 1 record with sumNal
            // 300 and a tip 2 record of 50 give closeSumma 1000 + 200 + 300 - 50 = 1450.
            for (i in Kassa.getFromBaseBySmena(id, ctx)) {
                when (i.tip) {
                    // Tips 0 and 6 are handled identically, as cash deposits.
                    0 -> {
                        smena.colVnes++
                        smena.sumVnes += i.sumNal
                        smena.closeSumma += i.sumNal
                    }
                    // Sale record: each payment part adds to its own sum only when it is positive,
                    // and only the cash part changes closeSumma.
                    1 -> {
                        if (i.sumNal > 0) {
                            smena.sumKassa += i.sumNal
                            smena.closeSumma += i.sumNal
                        }
                        if (i.sumBeznal > 0) smena.sumBeznal += i.sumBeznal
                        if (i.sumSkidka > 0) smena.sumSkidka += i.sumSkidka
                        if (i.sumKredit > 0) {
                            smena.sumKredit += i.sumKredit
                        }
                        if (i.sumBonus > 0) {
                            smena.sumBonus += i.sumBonus
                            smena.colBonus += 1
                        }
                        // At most one count per record, chosen by the first positive part in the
                        // order cash, card, credit, discount. For example, sumNal 300 with
                        // sumBeznal 200 adds 300 and 200 to the two sums but raises only colKassa
                        // by 1. Bonus is counted separately above.
                        if (i.sumNal > 0) smena.colKassa++ else if (i.sumBeznal > 0) smena.colBeznal++ else if (i.sumKredit > 0) smena.colKredit++ else if (i.sumSkidka > 0) smena.colSkidka++
                    }
                    2 -> {
                        smena.colRashod++
                        smena.sumRashod += i.sumNal
                        smena.closeSumma -= i.sumNal
                    }
                    3 -> {
                        smena.colViplat++
                        smena.sumViplat += i.sumNal
                        smena.closeSumma -= i.sumNal
                    }
                    // Return: the cash part lowers the drawer, and the card part is subtracted
                    // from sumBeznal without touching colBeznal.
                    4 -> {
                        smena.colKassaBack++
                        smena.sumKassaBack += i.sumNal
                        smena.sumBeznal -= i.sumBeznal
                        smena.closeSumma -= i.sumNal
                    }
                    // Tip 5 affects only closeSumma, and only when the record's comment exactly
                    // equals the shift-closed text.
                    5 -> if (i.comment == "смена закрыта") smena.closeSumma += i.sumNal
                    6 -> {
                        smena.colVnes++
                        smena.sumVnes += i.sumNal
                        smena.closeSumma += i.sumNal
                    }
                }
            }
            // The order counts overwrite whatever the row held; the two calls differ only in the
            // third argument, 1 for colInternetOrders and 0 for colOrders.
            smena.colInternetOrders = Order.getColOrders(id, 6, 1, ctx)
            smena.colOrders = Order.getColOrders(id, 6, 0, ctx)
            return smena
        }
    }
}
