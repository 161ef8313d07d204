/*
 * Keeps one count (col) per product id in the enddates table. It can load one entry by pid, upsert
 * one, list all of them or delete all of them. Each method opens its own database through
 * DatabaseHelper and closes it before returning.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class EndDate {

    @SerializedName("idprod")
    @Expose
    var idprod = 0

    @SerializedName("col")
    @Expose
    var col = 0

    /**
     * Fills this instance from the first row with the given pid and returns it. If no row matches,
     * the fields keep their current values, 0 on a new instance.
     */
    fun getFromBase(id: String, context: Context?): EndDate {
        val db = DatabaseHelper(context).readableDatabase
        var args = arrayOf( id )
        val c = db.rawQuery("select * from enddates where pid=?", args)
        if (c.moveToFirst()) {
            // Columns are read by position: index 1 is taken as pid and index 2 as col.
            this.idprod = c.getInt(1)
            this.col = c.getInt(2)
        }
        c.close()
        db.close()
        return this
    }

    /**
     * Upsert by pid, so one row exists per product. The database is closed afterwards, like the
     * other methods.
     */
    fun saveToBase(context: Context) {
        val db = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("pid", this.idprod)
        values.put("col", this.col)
        val c = db.rawQuery("select * from enddates where pid = ? ", arrayOf(this.idprod.toString()))
        if (c.moveToFirst()) {
            db.update("enddates", values, "_id=" + c.getInt(0), null)
        } else {
            db.insert("enddates", null, values)
        }
        c.close()
        db.close()
    }

    companion object {

        /**
         * JvmStatic exposes this as a static method for Java callers. An empty table gives an
         * empty list.
         */
        @JvmStatic
        fun getEnddates(context: Context): ArrayList<EndDate> {
            val list = ArrayList<EndDate>()
            val db = DatabaseHelper(context).readableDatabase
            val c = db.rawQuery("select * from enddates", null)
            if (c.moveToFirst()) {
                do {
                    val date = EndDate()
                    date.idprod = c.getInt(1)
                    date.col = c.getInt(2)
                    list.add(date)
                } while (c.moveToNext())
            }
            c.close()
            db.close()
            return list
        }


        /**
         * Deletes rows one at a time by _id while walking the cursor. An empty table deletes
         * nothing.
         */
        fun clearBase(context: Context) {
            val db = DatabaseHelper(context).writableDatabase
            val c = db.rawQuery("select * from enddates", null)
            if (c.moveToFirst()) {
                do {
                    var args = arrayOf(c.getInt(0).toString())
                    db.delete("enddates", "_id = ?", args)
                } while (c.moveToNext())
            }
            c.close()
            db.close()
        }
    }
}
