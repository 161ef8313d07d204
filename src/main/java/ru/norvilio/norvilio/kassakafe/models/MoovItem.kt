/*
 * Stores the items of a mid in the SQLite table mitem, where mid is kept as sid, name as mname and
 * col as mcol; a row is identified by its pid and sid pair. The instance methods load one row by
 * pid and upsert the current values. The companion methods read, filter for sending, total and
 * delete all rows of one mid. Each call opens and closes its own database handle. Rows are read by
 * position, with 0 the local _id and 1 to 4 the fields.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class MoovItem {

    @Expose
    @SerializedName("mid")
    var mid = 0
    @Expose
    @SerializedName("pid")
    var pid = 0
    @Expose
    @SerializedName("name")
    var name = ""

    var col = 0

    /**
     * Matches on pid alone, so when several mids hold the same pid, the first row the query
     * returns is loaded whatever its sid. With no row, the fields stay as they were.
     */
    fun getFromBase(pid: Int, context: Context?): MoovItem {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val c = db.rawQuery("select * from mitem where pid=?", arrayOf(pid.toString()))
        if (c.moveToFirst()) {
            mid = c.getInt(1)
            this.pid = c.getInt(2)
            name = c.getString(3)
            col = c.getInt(4)
        }
        c.close()
        db.close()
        return this
    }

    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("sid", mid)
        cv.put("pid", pid)
        cv.put("mname", name)
        cv.put("mcol", col)
        // Upsert keyed by pid and sid, so each mid keeps its own row for the same pid.
        val c = db.rawQuery("select * from mitem where pid=? and sid=?", arrayOf(pid.toString(), mid.toString()))
        if (c.moveToFirst()) {
            db.update("mitem", cv, "_id = " + c.getInt(0), null)
        } else {
            db.insert("mitem", null, cv)
        }
        c.close()
        db.close()
    }

    companion object {
        /**
         * Removes every row found for this sid, that is every item of that mid.
         */
        fun deleteFromBase(context: Context?, mid: Int) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            val c = db.rawQuery("select * from mitem where sid=?", arrayOf(mid.toString()))
            if (c.moveToFirst()) {
                db.delete("mitem", "sid = ?", arrayOf(mid.toString()))
            }
            c.close()
            db.close()
        }

        @JvmStatic
        fun getFromBaseList(context: Context?, mid: Int): ArrayList<MoovItem> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val moovItemsListFromDB = ArrayList<MoovItem>()
            val c = db.rawQuery("select * from mitem where sid=?", arrayOf(mid.toString()))
            if (c.moveToFirst()) {
                do {
                    val moovItem = MoovItem()
                    moovItem.mid = c.getInt(1)
                    moovItem.pid = c.getInt(2)
                    moovItem.name = c.getString(3)
                    moovItem.col = c.getInt(4)
                    moovItemsListFromDB.add(moovItem)
                } while (c.moveToNext())
            }

            c.close()
            db.close()
            return moovItemsListFromDB
        }

        @JvmStatic
        fun getFromBaseListForSend(context: Context?, mid: Int): ArrayList<MoovItem> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val moovItemsListFromDB = ArrayList<MoovItem>()
            // Leaves out rows with mcol of 0 or below, so for counts 2, 0 and 3 only the rows
            // holding 2 and 3 are returned.
            val c = db.rawQuery("select * from mitem where sid=? and mcol > 0", arrayOf(mid.toString()))
            if (c.moveToFirst()) {
                do {
                    val moovItem = MoovItem()
                    moovItem.mid = c.getInt(1)
                    moovItem.pid = c.getInt(2)
                    moovItem.name = c.getString(3)
                    moovItem.col = c.getInt(4)
                    moovItemsListFromDB.add(moovItem)
                } while (c.moveToNext())
            }

            c.close()
            db.close()
            return moovItemsListFromDB
        }

        /**
         * Adds up mcol over the mid's rows, so for counts 2, 0 and 3 it returns 5. An aggregate
         * without GROUP BY yields one row even when nothing matches, so in that case the sum
         * arrives as NULL rather than as a missing row.
         */
        fun sumMoovItem(context: Context?, mid: Int): Int {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val c = db.rawQuery("SELECT SUM(mcol) as Total FROM mitem where sid=?", arrayOf(mid.toString()))
            val total = if (c.moveToFirst()) c.getInt(c.getColumnIndex("Total")) else 0
            c.close()
            db.close()
            return total
        }
    }
}
