/*
 * Reads one product received as JSON through Gson fields and writes it into the local items,
 * option and bcode tables, in that order, on one writable database that the outer finally closes.
 * Each table gets the same upsert: look up a row by its key (siteid, optid or code), update that
 * row by its _id if found, else insert. A shared ContentValues is refilled for each table. The
 * Cafe record is loaded before the database opens and is used only for the warehouse fallback.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class DataResiveProduct {

    @SerializedName("category")
    @Expose
    private var category: Int? = null

    /**
     * Comes from the top level of the payload, not from the product object, and is stored with the
     * item row.
     */
    @SerializedName("nalog")
    @Expose
    private var nalog: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null
        private set

    @SerializedName("product")
    @Expose
    var item: Item? = null
        private set

    @SerializedName("option")
    @Expose
    var option: Option? = null
        private set

    @SerializedName("code")
    @Expose
    var barcode: Barcode? = null
        private set

    fun saveToBase(ctx: Context) {

        // Loaded even when it is not needed; its sklad is only read when the product's sklad is
        // "z".
        val cafe = Cafe().getFromBase(ctx)
        val db = DatabaseHelper(ctx).writableDatabase
        val values = ContentValues()
        var c: Cursor

        try {
        // The !! makes a missing product throw before anything is written; a missing option or
        // code throws after the earlier tables are saved, so the save can stop partway.
        item!!.let {
            // Cleared before each table so keys from the previous table do not carry over into
            // this insert or update.
            values.clear()
            values.put("siteid", it.id)
            // The top-level category is saved as the item's pid.
            values.put("pid", category)
            values.put("isgroup", 0)
            values.put("name", it.name)
            values.put("photo", it.photo)
            values.put("posit", it.pos)
            values.put("sale", it.sale)
            values.put("time", it.time)
            // The marker "z" is replaced with the cafe's own sklad as text; any other value is
            // stored as given.
            if (it.sklad == "z")
                values.put("sklad", cafe.sklad.toString())
            else
                values.put("sklad", it.sklad)
            values.put("unit", it.unit)
            values.put("nds", it.nds)
            values.put("prasch", it.prasch)
            values.put("srasch", it.srasch)
            values.put("make", it.make)
            values.put("akcis", it.akcis)
            // Written on every save, so updating an existing item also resets coli to -1 and colw
            // to 0.
            values.put("coli", -1)
            values.put("colw", 0)
            values.put("isum", it.sum)
            values.put("nalog", nalog)

            // Only the first row with this siteid is updated, even if several rows match.
            c = db.rawQuery("select * from items where siteid=?", arrayOf(it.id.toString()))
            try {
            if (c.moveToFirst()) {
                db.update("items", values, "_id=" + c.getInt(0), null)
            } else {
                db.insert("items", null, values)
            }
            } finally { c.close() }
        }

        option!!.let {
            values.clear()
            values.put("idprod", it.pid)
            values.put("opt", it.opt)
            values.put("optid", it.optid)
            values.put("port", it.port)
            values.put("price", it.price)

            c = db.rawQuery("select * from option where optid=?", arrayOf(it.optid.toString()))
            try {
            if (c.moveToFirst()) {
                db.update("option", values, "_id=" + c.getInt(0), null)
            } else {
                db.insert("option", null, values)
            }
            } finally { c.close() }
        }

        // Barcodes are keyed by the code itself, so a code that arrives with another opt moves its
        // existing row to that optid.
        barcode!!.let {
            values.clear()
            values.put("optid", it.opt)
            values.put("code", it.code)

            c = db.rawQuery("select * from bcode where code = ? ", arrayOf(it.code.toString()))
            try {
            if (c.moveToFirst()) {
                db.update("bcode", values, "_id=" + c.getInt(0), null)
            } else {
                db.insert("bcode", null, values)
            }
            } finally { c.close() }
        }
        } finally { db.close() }
    }
}
