/*
 * Keeps marks, each a gtin and serial pair tied to idprod, in the SQLite table mark through
 * DatabaseHelper. Every method opens its own database handle and closes it before returning, so no
 * connection is held between calls. The instance methods find a row by gtin and serial, then load,
 * insert, update or clear it. The companion lists rows newer than a given time. Rows are read by
 * column position 0 to 5, so the table's column order must match the order in which the fields are
 * filled.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Mark {
    var id = 0
    @Expose
    @SerializedName("idprod")
    var idprod = 0
    @Expose
    @SerializedName("gtin")
    var gtin = ""
    @Expose
    @SerializedName("serial")
    var serial = ""
    var inDate = ""
    var selDate = ""

    /**
     * Fills this object from the first row matching gtin1 and serial1 and returns it. With no
     * match the fields keep their earlier values, so the returned object alone does not show
     * whether a row was found.
     */
    fun getFromBase(gtin1: String, serial1: String, context: Context?): Mark {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val c = db.rawQuery("select * from mark where gtin=? and serial =? ", arrayOf(gtin1, serial1))
        if (c.moveToFirst()) {
            id = c.getInt(0)
            idprod = c.getInt(1)
            gtin = c.getString(2)
            serial = c.getString(3)
            inDate = c.getString(4)
            selDate = c.getString(5)

        }
        c.close()
        db.close()
        return this
    }

    fun deleteFromBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        // The lookup confirms a row with this id exists, and the delete then uses the _id read
        // back from that row.
        val it = db.rawQuery("select * from mark where _id=?", arrayOf(id.toString()))
        if (it.moveToFirst()) {
            db.delete("mark", "_id = " + it.getInt(0), null)
        }
        it.close()
        db.close()
    }

    fun insertToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("idprod", idprod)
        cv.put("gtin", gtin)
        cv.put("serial", serial)
        // The zero-padded yyyy-MM-dd HH:mm:ss form sorts as text in time order, and
        // getFromBaseListByDate relies on that when it compares idate with >.
        cv.put("idate", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"))
        cv.put("sdate", "0")
        // If the gtin and serial pair already exists, the stored row is left untouched, so a
        // repeated scan neither duplicates nor refreshes it.
        val c = db.rawQuery("select * from mark where gtin=? and serial =? ", arrayOf(gtin, serial))
        if (!c.moveToFirst()) {
            db.insert("mark", null, cv)
        }
        c.close()
        db.close()
    }

    /**
     * Upserts on gtin and serial, writing inDate and selDate as they are held, whereas
     * insertToBase stamps the current time and "0".
     */
    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("idprod", idprod)
        cv.put("gtin", gtin)
        cv.put("serial", serial)
        cv.put("idate", inDate)
        cv.put("sdate", selDate)
        val c = db.rawQuery("select * from mark where gtin=? and serial =? ", arrayOf(gtin, serial))
        if (c.moveToFirst()) {
            db.update("mark", cv, "_id = " + c.getInt(0), null)
        } else {
            db.insert("mark", null, cv)
        }
        c.close()
        db.close()
    }

    /**
     * Same upsert as saveToBase, but sdate is forced back to "0", the value insertToBase writes
     * for a new mark, while idate keeps its value.
     */
    fun clearInBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("idprod", idprod)
        cv.put("gtin", gtin)
        cv.put("serial", serial)
        cv.put("idate", inDate)
        cv.put("sdate", "0")
        val c = db.rawQuery("select * from mark where gtin=? and serial =? ", arrayOf(gtin, serial))
        if (c.moveToFirst()) {
            db.update("mark", cv, "_id = " + c.getInt(0), null)
        } else {
            db.insert("mark", null, cv)
        }
        c.close()
        db.close()
    }

    companion object {

        @JvmStatic
        fun getFromBaseListByDate(context: Context?, date: String): ArrayList<Mark> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val markListFromDB: ArrayList<Mark> = ArrayList()
            val c = db.rawQuery("select * from mark where idate > ?", arrayOf(date))

            if (c.moveToFirst()) {
                do {
                    val mark = Mark()
                    mark.id = c.getInt(0)
                    mark.idprod = c.getInt(1)
                    mark.gtin = c.getString(2)
                    mark.serial = c.getString(3)
                    mark.inDate = c.getString(4)
                    mark.selDate = c.getString(5)
                    markListFromDB.add(mark)
                } while (c.moveToNext())
            }

            c.close()
            db.close()
            return markListFromDB
        }
    }
}
