/*
 * Stores markup records in the SQLite table markup, keyed by the record's id kept in column mid.
 * It loads them back one at a time by id, or as a list of those whose alw is the text "True".
 * Field names differ from column names: level is kept in lev and always in alw. Reads go by column
 * position, with 0 the local _id and 1 to 7 the fields, so the column order must stay as the
 * getters expect.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Markup {
    @Expose
    @SerializedName("id")
    var id = 0
    @Expose
    @SerializedName("name")
    var name = ""
    @Expose
    @SerializedName("tip")
    var tip = 0
    @Expose
    @SerializedName("vid")
    var vid = 0
    @Expose
    @SerializedName("col")
    var col = 0
    @Expose
    @SerializedName("level")
    var level = 0
    /**
     * Held as text rather than a boolean. Only the exact string "True" puts a row into
     * getFromBaseList; "true" or "1" would not match.
     */
    @Expose
    @SerializedName("always")
    var always = ""

    /**
     * Loads the first row whose mid equals id1 into this object and returns it. Without a match
     * the fields are left as they were.
     */
    fun getFromBase(id1: Int, context: Context?): Markup {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val c = db.rawQuery("select * from markup where mid=?", arrayOf(id1.toString()))
        if (c.moveToFirst()) {
            id = c.getInt(1)
            name = c.getString(2)
            tip = c.getInt(3)
            vid = c.getInt(4)
            col = c.getInt(5)
            level = c.getInt(6)
            always = c.getString(7)
        }
        c.close()
        db.close()
        return this
    }

    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("mid", id)
        cv.put("name", name)
        cv.put("tip", tip)
        cv.put("vid", vid)
        cv.put("col", col)
        cv.put("lev", level)
        cv.put("alw", always)
        // Upsert by mid: an existing row is updated through the _id from its column 0, so saving
        // the same id twice keeps a single row.
        val c = db.rawQuery("select * from markup where mid = ? ", arrayOf(id.toString()))
        if (c.moveToFirst()) {
            db.update("markup", cv, "_id = " + c.getInt(0), null)
        } else {
            db.insert("markup", null, cv)
        }
        c.close()
        db.close()
    }

    companion object {

        @JvmStatic
        fun getFromBaseList(context: Context?): ArrayList<Markup> {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val markupListFromDB = ArrayList<Markup>()
            val c = db.rawQuery("select * from markup where alw = ?", arrayOf("True"))
            if (c.moveToFirst()) {
                do {
                    val markup = Markup()
                    markup.id = c.getInt(1)
                    markup.name = c.getString(2)
                    markup.tip = c.getInt(3)
                    markup.vid = c.getInt(4)
                    markup.col = c.getInt(5)
                    markup.level = c.getInt(6)
                    markup.always = c.getString(7)
                    markupListFromDB.add(markup)
                } while (c.moveToNext())
            }

            c.close()
            db.close()
            return markupListFromDB

        }
    }

}
