/*
 * Holds the cafe's settings record, which is filled either by Gson from JSON (the
 * @SerializedName/@Expose fields) or from the first row of the local "sets" table. getFromBase
 * copies that row's columns into the scalar fields by position, then replaces the seven child
 * lists with new empty ones. saveToBase writes the scalars back to the same single row, updating
 * it if it exists and inserting it otherwise. It then hands each child object in the lists its own
 * save call. The counters and sums declared after saveToBase are neither read nor written by
 * either method.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Cafe {
    /**
     * These four fields carry no JSON annotations; in "sets" they are stored under the columns
     * sename, cid, phone and body and read from cursor positions 1, 5, 2 and 3.
     */
    var name = ""
    var idcafe = ""
    var phone = ""
    var body = ""

    /**
     * Persisted under the column named "code" rather than "token", and read back from cursor
     * position 4.
     */
    @SerializedName("token")
    @Expose
    var token = ""

    @SerializedName("namecafe")
    @Expose
    var namecafe = ""

    @SerializedName("address")
    @Expose
    var address = ""

    @SerializedName("oooip")
    @Expose
    var oooip = ""

    @SerializedName("inn")
    @Expose
    var inn = ""

    /**
     * Stored in the "print" column and read from position 9.
     */
    var printer = 0

    @SerializedName("kkmprint")
    @Expose
    var kkmprint = ""

    /**
     * Stored as the integer 1 or 0 in column "stat" and read back from position 21, where any
     * nonzero value counts as true.
     */
    var stat = false

    @SerializedName("banner")
    @Expose
    var bannerChek = ""

    @SerializedName("footer")
    @Expose
    var footerChek = ""

    @SerializedName("usetable")
    @Expose
    var useTable = false

    @SerializedName("usewaiter")
    @Expose
    var useWaiter = false

    @SerializedName("delivery")
    @Expose
    var useDelivery = false

    @SerializedName("numcol")
    @Expose
    var numCol = 0

    @SerializedName("nalog")
    @Expose
    var nalog = 0

    /**
     * Kept in column "routfr" as 1 or 0.
     */
    var routFr= false

    @SerializedName("rooms")
    @Expose
    var rooms = ArrayList<Room>()

    @SerializedName("sklads")
    @Expose
    var sklads = ArrayList<Sklad>()

    @SerializedName("equipments")
    @Expose
    var equipments = ArrayList<Equipment>()

    @SerializedName("personals")
    @Expose
    var personals = ArrayList<Personal>()

    @SerializedName("skidkas")
    @Expose
    var skidkas = ArrayList<Skidka>()

    @SerializedName("markups")
    @Expose
    var markups = ArrayList<Markup>()

    @SerializedName("klients")
    @Expose
    var klients = ArrayList<Klient>()

    @SerializedName("odate")
    @Expose
    var odate = ""

    @SerializedName("cdate")
    @Expose
    var cdate = ""

    @SerializedName("cookIp")
    @Expose
    var cookIp = ""

    /**
     * A single integer stored in column "sklad", separate from the sklads list.
     */
    @SerializedName("sklad")
    @Expose
    var sklad = 0

    /**
     * Kept in column "schet" as 1 or 0 and read from position 24.
     */
    var schet = false

    @SerializedName("tclogin")
    @Expose
    var tclogin = ""

    @SerializedName("tcpass")
    @Expose
    var tcpass = ""

    @SerializedName("crpt")
    @Expose
    var crpt = ""

    /**
     * The one nullable field here, so a NULL in column 7 of "sets" can be held as is.
     */
    @SerializedName("ctype")
    @Expose
    var ctype: String? = null

    /**
     * Returns this, so a caller can write Cafe().getFromBase(ctx) and use the loaded object
     * directly.
     */
    fun getFromBase(ctx: Context): Cafe {
        val dbHelper = DatabaseHelper(ctx)
        val db = dbHelper.readableDatabase
        // Columns are read by index, so the column order of "sets" must match these positions,
        // with index 0 being the _id that saveToBase uses. Only the first row is used, and with no
        // rows every field keeps its current value.
        val cursor: Cursor = db.rawQuery("select * from sets", null)
        if (cursor.moveToFirst()) {
            name = cursor.getString(1)
            phone = cursor.getString(2)
            body = cursor.getString(3)
            token = cursor.getString(4)
            idcafe = cursor.getString(5)
            namecafe = cursor.getString(6)
            ctype = cursor.getString(7)
            address = cursor.getString(8)
            printer = cursor.getInt(9)
            bannerChek = cursor.getString(10)
            footerChek = cursor.getString(11)
            // Integer flags map to Boolean by nonzero test, so a stored 1 (or any other nonzero
            // value) gives true.
            useTable = cursor.getInt(12)!=0
            useWaiter = cursor.getInt(13)!=0
            useDelivery = cursor.getInt(14)!=0
            numCol = cursor.getInt(15)
            nalog = cursor.getInt(16)
            oooip = cursor.getString(17)
            inn = cursor.getString(18)
            routFr = cursor.getInt(19)!=0
            kkmprint = cursor.getString(20)
            stat = cursor.getInt(21)!=0
            cookIp = cursor.getString(22)
            sklad = cursor.getInt(23)
            schet = cursor.getInt(24)!=0
            tclogin = cursor.getString(25)
            tcpass = cursor.getString(26)
            crpt = cursor.getString(27)
        }
        cursor.close()
        db.close()
        // Any child lists previously filled, for example from JSON, are discarded here whether or
        // not a row was found.
        rooms = ArrayList<Room>()
        sklads = ArrayList<Sklad>()
        equipments = ArrayList<Equipment>()
        personals = ArrayList<Personal>()
        skidkas = ArrayList<Skidka>()
        markups = ArrayList<Markup>()
        klients = ArrayList<Klient>()
        return this
    }

    fun saveToBase(ctx: Context) {
        val dbHelper = DatabaseHelper(ctx)
        val db = dbHelper.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("sename", name)
        contentValues.put("phone", phone)
        contentValues.put("body", body)
        contentValues.put("code", token)
        contentValues.put("cid", idcafe)
        contentValues.put("cname", namecafe)
        contentValues.put("ctype", ctype)
        contentValues.put("addr", address)
        contentValues.put("print", printer)
        contentValues.put("bann", bannerChek)
        contentValues.put("foot", footerChek)
        contentValues.put("stolb", numCol)
        contentValues.put("nalog", nalog)
        contentValues.put("oooip", oooip)
        contentValues.put("inn", inn)
        contentValues.put("kkmprint", kkmprint)
        // Booleans are written as 1 or 0, the form getFromBase turns back into true or false.
        if (useTable) contentValues.put("tabl", 1) else contentValues.put("tabl", 0)
        if (useWaiter) contentValues.put("wait", 1) else contentValues.put("wait", 0)
        if (useDelivery) contentValues.put("deliv", 1) else contentValues.put("deliv", 0)
        if (routFr) contentValues.put("routfr", 1) else contentValues.put("routfr", 0)
        if (stat) contentValues.put("stat", 1) else contentValues.put("stat", 0)
        contentValues.put("cookip", cookIp)
        contentValues.put("sklad", sklad)
        contentValues.put("tlog", tclogin)
        contentValues.put("tpas", tcpass)
        if(schet) contentValues.put("schet", 1) else contentValues.put("schet", 0)
        contentValues.put("crpt", crpt)
        // "sets" is treated as a one-row table: if its first row has _id 3, the values overwrite
        // the row where _id=3, and if the table is empty a new row is inserted.
        val cursor = db.rawQuery("select * from sets", null)
        if (cursor.moveToFirst()) {
            db.update("sets", contentValues, "_id=" + cursor.getInt(0), null)
        } else {
            db.insert("sets", null, contentValues)
        }

        // The settings database handle is closed before the child saves, each of which is passed
        // the context rather than this handle.
        cursor.close()
        db.close()
        // Only two kinds of personal entries are written. Post "11" is forced to id 4 with isgroup
        // 0, so two such entries both save to id 4. An entry with parent above 0 is saved with
        // isgroup 0 under its own id. For example, an entry with post "5" and parent 0 is skipped
        // entirely.
        if (!personals.isEmpty()) {
            for (per in personals) {
                if (per.post == "11") {
                    per.isgroup = 0
                    per.id = 4
                    per.saveToBaseByID(ctx)
                } else if (per.parent > 0) {
                    per.isgroup = 0
                    per.saveToBaseByID(ctx)
                }
            }
        }
        // The remaining lists are saved in this order: rooms, sklads, equipments, skidkas, markups
        // and klients, one saveToBase call per item. Each list has no column in "sets".
        if (!rooms.isEmpty()) {
            for (rm in rooms) {
                rm.saveToBase(ctx)
            }
        }
        if (!sklads.isEmpty()) {
            for (skl in sklads) {
                skl.saveToBase(ctx)
            }
        }
        if (!equipments.isEmpty()) {
            for (eq in equipments) {
                eq.saveToBase(ctx)
            }
        }
        if (!skidkas.isEmpty()) {
            for (skd in skidkas) {
                skd.saveToBase(ctx)
            }
        }
        if (!markups.isEmpty()) {
            for (mrk in markups) {
                mrk.saveToBase(ctx)
            }
        }
        if (!klients.isEmpty()) {
            for (kl in klients) {
                kl.saveToBase(ctx)
            }
        }
    }

    /**
     * From here to the end, the counters and sums come only from JSON: saveToBase puts none of
     * them into ContentValues and getFromBase never sets them, so they last only as long as this
     * object.
     */
    @SerializedName("colback")
    @Expose
    var colback = 0

    @SerializedName("colbez")
    @Expose
    var colbez = 0

    @SerializedName("colrashod")
    @Expose
    var colrashod = 0

    @SerializedName("colskid")
    @Expose
    var colskid = 0

    @SerializedName("colviplat")
    @Expose
    var colviplat = 0

    @SerializedName("colvnes")
    @Expose
    var colvnes = 0

    @SerializedName("csumm")
    @Expose
    var csumm = 0

    @SerializedName("colord")
    @Expose
    var colord = 0

    @SerializedName("kassir")
    @Expose
    var kassir = 0

    @SerializedName("colkred")
    @Expose
    var colkred = 0

    @SerializedName("colinet")
    @Expose
    var colinet = 0

    @SerializedName("colkas")
    @Expose
    var colkas = 0

    @SerializedName("numvnes")
    @Expose
    var numvnes = 0

    @SerializedName("numinkas")
    @Expose
    var numinkas = 0

    @SerializedName("numrash")
    @Expose
    var numrash = 0

    @SerializedName("numchek")
    @Expose
    var numchek = 0

    @SerializedName("sumback")
    @Expose
    var sumback = 0

    @SerializedName("sumbez")
    @Expose
    var sumbez = 0

    @SerializedName("sumrashod")
    @Expose
    var sumrashod = 0

    @SerializedName("sumskid")
    @Expose
    var sumskid = 0

    @SerializedName("sumviplat")
    @Expose
    var sumviplat = 0

    @SerializedName("sumvnes")
    @Expose
    var sumvnes = 0

    @SerializedName("osumm")
    @Expose
    var osumm = 0

    @SerializedName("order")
    @Expose
    var order = 0

    @SerializedName("smena")
    @Expose
    var smena = 0

    @SerializedName("sumkas")
    @Expose
    var sumkas = 0

    @SerializedName("sumkred")
    @Expose
    var sumkred = 0
}
