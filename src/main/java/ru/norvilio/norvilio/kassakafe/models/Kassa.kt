/*
 * Holds one row of the kassa table and moves it between SQLite and memory, with Gson annotations
 * marking which fields go into JSON. The instance readers find one row by num and smena, by numdok
 * and tip, or by uuid, copy its columns into this same object and return it. The companion readers
 * build a fresh Kassa for each matching row and collect them into an ArrayList. saveToBase writes
 * the object back as an update or an insert keyed on num and smena. Every method opens its own
 * DatabaseHelper and closes the cursor and the database before returning, so no connection is
 * shared between calls.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/**
 * The readers map fields by column index, with 0 as _id and 1 to 18 as data, so these indexes must
 * follow the kassa table's column order. That order differs from the field order here: sumBeznal
 * is read from column 7, while sumBonus comes last at 18.
 */
class Kassa {
    @SerializedName("num") @Expose var num: Int = 0
    @SerializedName("smena") @Expose var smena: Int = 0
    @SerializedName("date") @Expose var date: String = ""
    /**
     * A new instance keeps -1 here when a lookup finds no row, because the readers leave every
     * field untouched on a miss.
     */
    @SerializedName("tip") @Expose var tip: Int = -1
    @SerializedName("numDok") @Expose var numDok: String = ""
    @SerializedName("sumNal") @Expose var sumNal: Int = 0
    @SerializedName("sumBonus") @Expose var sumBonus: Int = 0
    @SerializedName("sumBeznal") @Expose var sumBeznal: Int = 0
    @SerializedName("sumSkidka") @Expose var sumSkidka: Int = 0
    @SerializedName("sumSdacha") @Expose var sumSdacha: Int = 0
    @SerializedName("comment") @Expose var comment: String = ""
    @SerializedName("idKontragent") @Expose var idKontragent: Int = -1
    var fd: String = ""
    var fp: String = ""
    var frtime: String = ""
    var transactionID: String = ""
    var uuid: String = ""
    @SerializedName("sumKredit") @Expose var sumKredit: Int = 0

    constructor(){}

    /**
     * transactionID is always reset to an empty string rather than taken as a parameter, and uuid
     * is not set at all. Both stay empty until they are assigned or loaded, so saving a freshly
     * built instance writes empty trid and uuid columns.
     */
    constructor(num: Int, smena: Int, date: String, tip: Int, numDok: String, sumNal: Int, sumBonus: Int, sumBeznal: Int, sumSkidka: Int, sumSdacha: Int, comment: String, idKontragent: Int, fd: String, fp: String, frtime: String, sumKredit: Int) {
        this.num = num
        this.smena = smena
        this.date = date
        this.tip = tip
        this.numDok = numDok
        this.sumNal = sumNal
        this.sumBonus = sumBonus
        this.sumBeznal = sumBeznal
        this.sumSkidka = sumSkidka
        this.sumSdacha = sumSdacha
        this.comment = comment
        this.idKontragent = idKontragent
        this.fd = fd
        this.fp = fp
        this.frtime = frtime
        this.transactionID = ""
        this.sumKredit = sumKredit
    }

    /**
     * Copies the first row whose num and smena match into this object and returns this. On no
     * match nothing is changed, so a reused instance still returns its earlier values and the
     * caller cannot tell a miss from a hit by the result alone.
     */
    fun getFromBase(num1: Int, smena1: Int, context: Context): Kassa {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        val sql = "select * from kassa where num=? and smena = ? "
        var df: Cursor
        df = db.rawQuery(sql, arrayOf(num1.toString(), smena1.toString()))
        // moveToFirst returns false on an empty result, which skips every assignment.
        if (df.moveToFirst()) {
            run {
                with(this) {
                    this.num = df.getInt(1)
                    this.smena = df.getInt(2)
                    this.date = df.getString(3)
                    this.tip = df.getInt(4)
                    this.numDok = df.getString(5)
                    this.sumNal = df.getInt(6)
                    // Column 7 is the one saveToBase fills as sumbez. The bonus amount is read
                    // separately from column 18.
                    this.sumBeznal = df.getInt(7)
                    this.sumSkidka = df.getInt(8)
                    this.comment = df.getString(9)
                    this.idKontragent = df.getInt(10)
                    this.sumSdacha = df.getInt(11)
                    this.fd = df.getString(12)
                    this.fp = df.getString(13)
                    this.frtime = df.getString(14)
                    this.transactionID = df.getString(15)
                    this.sumKredit = df.getInt(16)
                    this.uuid = df.getString(17)
                    this.sumBonus = df.getInt(18)
                }

            }
        }
        // The cursor is closed before its database, and both are closed on every path, because
        // there is no early return.
        df.close()
        db.close()
        return this
    }

    /**
     * Matches numdok as text together with tip. If several rows share that document number and
     * tip, only the first one the cursor returns is loaded, with the same leave-unchanged
     * behaviour on a miss as getFromBase.
     */
    fun getFromBaseByCheck(check: String, tip1: Int, context: Context): Kassa {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        val sql = "select * from kassa where numdok = ? and tip = ? "
        var df: Cursor
        df = db.rawQuery(sql, arrayOf(check, tip1.toString()))
        if (df.moveToFirst()) {
            run {
                with(this) {
                    this.num = df.getInt(1)
                    this.smena = df.getInt(2)
                    this.date = df.getString(3)
                    this.tip = df.getInt(4)
                    this.numDok = df.getString(5)
                    this.sumNal = df.getInt(6)
                    this.sumBeznal = df.getInt(7)
                    this.sumSkidka = df.getInt(8)
                    this.comment = df.getString(9)
                    this.idKontragent = df.getInt(10)
                    this.sumSdacha = df.getInt(11)
                    this.fd = df.getString(12)
                    this.fp = df.getString(13)
                    this.frtime = df.getString(14)
                    this.transactionID = df.getString(15)
                    this.sumKredit = df.getInt(16)
                    this.uuid = df.getString(17)
                    this.sumBonus = df.getInt(18)
                }

            }
        }
        df.close()
        db.close()
        return this
    }

    /**
     * Loads the first row whose uuid equals the argument. A miss leaves this object unchanged, as
     * in the other instance readers.
     */
    fun getFromBaseByUuid(uuid1: String, context: Context): Kassa {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        val sql = "select * from kassa where uuid = ? "
        var df: Cursor
        df = db.rawQuery(sql, arrayOf(uuid1))
        if (df.moveToFirst()) {
            run {
                with(this) {
                    this.num = df.getInt(1)
                    this.smena = df.getInt(2)
                    this.date = df.getString(3)
                    this.tip = df.getInt(4)
                    this.numDok = df.getString(5)
                    this.sumNal = df.getInt(6)
                    this.sumBeznal = df.getInt(7)
                    this.sumSkidka = df.getInt(8)
                    this.comment = df.getString(9)
                    this.idKontragent = df.getInt(10)
                    this.sumSdacha = df.getInt(11)
                    this.fd = df.getString(12)
                    this.fp = df.getString(13)
                    this.frtime = df.getString(14)
                    this.transactionID = df.getString(15)
                    this.sumKredit = df.getInt(16)
                    this.uuid = df.getString(17)
                    this.sumBonus = df.getInt(18)
                }

            }
        }
        df.close()
        db.close()
        return this
    }

    /**
     * Performs an insert or an update keyed on num and smena. The ContentValues keys are the
     * table's column names, and they must stay in step with the column indexes the readers use.
     */
    fun saveToBase(context: Context) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("num", this.num)
        cv.put("smena", this.smena)
        cv.put("date", this.date)
        cv.put("tip", this.tip)
        cv.put("numdok", this.numDok)
        cv.put("sumnal", this.sumNal)
        cv.put("sumbez", this.sumBeznal)
        cv.put("skidsum", this.sumSkidka)
        cv.put("komm", this.comment)
        cv.put("kon", this.idKontragent)
        cv.put("sdacha", this.sumSdacha)
        cv.put("fd", this.fd)
        cv.put("fp", this.fp)
        cv.put("ft", this.frtime)
        cv.put("trid", this.transactionID)
        cv.put("sumkred", this.sumKredit)
        cv.put("uuid", this.uuid)
        cv.put("bonus", this.sumBonus)
        var df: Cursor
        // If a row with the same num and smena exists, its _id from column 0 selects the row to
        // update. Only that first row changes even when duplicates exist. Otherwise a new row is
        // inserted and SQLite assigns its _id.
        df = db.rawQuery("select * from kassa where num=? and smena =? ", arrayOf(this.num.toString(), this.smena.toString()))
        if (df.moveToFirst()) {
            run {
                db.update("kassa", cv, "_id = " + df.getInt(0), null)
            }
        } else {
            db.insert("kassa", null, cv)
        }
        df.close()
        db.close()
    }

    companion object {
        /**
         * Collects rows with tip 1 or 4 whose fd column equals the empty string. A row whose fd is
         * NULL does not match, because in SQL NULL = '' is not true.
         */
        fun getFromBaseForFiscal(context: Context): ArrayList<Kassa> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val fdobj = ArrayList<Kassa>()
            val sql = "select * from kassa where tip in (1, 4) and fd = ''"
            var df: Cursor
            df = db.rawQuery(sql, null)
            if (df.moveToFirst()) {
                do {
                    // A new Kassa is built for each row, so every list entry is a separate object
                    // rather than one instance overwritten repeatedly.
                    val chk1 = Kassa()
                    with(chk1) {
                        this.num = df.getInt(1)
                        this.smena = df.getInt(2)
                        this.date = df.getString(3)
                        this.tip = df.getInt(4)
                        this.numDok = df.getString(5)
                        this.sumNal = df.getInt(6)
                        this.sumBeznal = df.getInt(7)
                        this.sumSkidka = df.getInt(8)
                        this.comment = df.getString(9)
                        this.idKontragent = df.getInt(10)
                        this.sumSdacha = df.getInt(11)
                        this.fd = df.getString(12)
                        this.fp = df.getString(13)
                        this.frtime = df.getString(14)
                        this.transactionID = df.getString(15)
                        this.sumKredit = df.getInt(16)
                        this.uuid = df.getString(17)
                        this.sumBonus = df.getInt(18)
                    }
                    fdobj.add(chk1)
                } while (df.moveToNext())
            }
            df.close()
            db.close()
            return fdobj
        }

        @JvmStatic
        fun getFromBaseBySmena(smena: Int, context: Context): ArrayList<Kassa> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val kaobj = ArrayList<Kassa>()
            // Sorts by num in descending order, so the row with the highest num in the shift comes
            // first.
            val sql = "select * from kassa where smena =? order by num DESC"
            var df: Cursor
            df = db.rawQuery(sql, arrayOf(smena.toString()))
            if (df.moveToFirst()) {
                do {
                    val kassa = Kassa()
                    with(kassa) {
                        this.num = df.getInt(1)
                        this.smena = df.getInt(2)
                        this.date = df.getString(3)
                        this.tip = df.getInt(4)
                        this.numDok = df.getString(5)
                        this.sumNal = df.getInt(6)
                        this.sumBeznal = df.getInt(7)
                        this.sumSkidka = df.getInt(8)
                        this.comment = df.getString(9)
                        this.idKontragent = df.getInt(10)
                        this.sumSdacha = df.getInt(11)
                        this.fd = df.getString(12)
                        this.fp = df.getString(13)
                        this.frtime = df.getString(14)
                        this.transactionID = df.getString(15)
                        this.sumKredit = df.getInt(16)
                        this.uuid = df.getString(17)
                        this.sumBonus = df.getInt(18)
                    }
                    kaobj.add(kassa)
                } while (df.moveToNext())
            }
            df.close()
            db.close()
            return kaobj
        }

        @JvmStatic
        fun getNumBySmena(smena: Int, context: Context): Int {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val sql = "select * from kassa where smena =?"
            var df: Cursor
            df = db.rawQuery(sql, arrayOf(smena.toString()))
            // The count of the whole result set is the number of rows for that smena; a smena with
            // no rows gives 0.
            val count = df.count
            df.close()
            db.close()
            return count
        }

        @JvmStatic
        fun getFromBaseByDate(date: String, context: Context): ArrayList<Kassa> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val kaobj = ArrayList<Kassa>()
            // The comparison is strict, so rows whose date equals the argument are excluded.
            // SQLite compares the stored values, so for text dates the order is chronological only
            // if the format sorts that way character by character.
            val sql = "select * from kassa where date > ?"
            var df: Cursor
            df = db.rawQuery(sql, arrayOf(date))
            if (df.moveToFirst()) {
                do {
                    val kassa = Kassa()
                    with(kassa) {
                        this.num = df.getInt(1)
                        this.smena = df.getInt(2)
                        this.date = df.getString(3)
                        this.tip = df.getInt(4)
                        this.numDok = df.getString(5)
                        this.sumNal = df.getInt(6)
                        this.sumBeznal = df.getInt(7)
                        this.sumSkidka = df.getInt(8)
                        this.comment = df.getString(9)
                        this.idKontragent = df.getInt(10)
                        this.sumSdacha = df.getInt(11)
                        this.fd = df.getString(12)
                        this.fp = df.getString(13)
                        this.frtime = df.getString(14)
                        this.transactionID = df.getString(15)
                        this.sumKredit = df.getInt(16)
                        this.uuid = df.getString(17)
                        this.sumBonus = df.getInt(18)
                    }
                    kaobj.add(kassa)
                } while (df.moveToNext())
            }
            df.close()
            db.close()
            return kaobj
        }

        @JvmStatic
        fun deleteFromBaseBySmena(smena: Int, context: Context) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            // smena is an Int, so building it straight into the SQL text yields a plain number.
            val sql = "select * from kassa where smena = $smena"
            var df: Cursor
            df = db.rawQuery(sql, null)
            if (df.moveToFirst()) {
                do {
                    // Each matching row is deleted by its _id from column 0, one delete call per
                    // row. When the loop ends, every row of that smena is gone; with no matching
                    // rows nothing is deleted.
                    db.delete("kassa", "_id = ?", arrayOf(df.getInt(0).toString()))
                } while (df.moveToNext())
            }
            df.close()
            db.close()
        }

        @JvmStatic
        fun getDeltaOperation(smena: Int, context: Context): Int {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            // Sums column 6, the sumnal column, over rows of this smena with tip 5. For example,
            // two such rows holding 100 and -30 give 70, and no matching rows give 0.
            val sql = "select * from kassa where smena = $smena and tip = 5"
            var df: Cursor
            var deltaOperation = 0
            df = db.rawQuery(sql, null)
            if (df.moveToFirst()) {
                do {
                    // The sum is an Int, so a total beyond Int range wraps around instead of
                    // failing.
                    deltaOperation += df.getInt(6)
                } while (df.moveToNext())
            }
            df.close()
            db.close()
            return deltaOperation
        }
    }
}
