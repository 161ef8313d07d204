/*
 * Stores discount records in the local skidka table and maps them to and from Gson-serialised
 * objects. Reads take values by column position, with column 1 holding the discount id. Writes
 * look the row up by sid first, so a save either updates the existing row or inserts a new one.
 * Each method opens its own database handle and closes it before returning.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Skidka {
    @SerializedName("id")
    @Expose
    var id = 0

    @SerializedName("name")
    @Expose
    var name = ""

    @SerializedName("vid")
    @Expose
    var vid = 0

    @SerializedName("col")
    @Expose
    var col = 0

    @SerializedName("level")
    @Expose
    var level = 0

    @SerializedName("post")
    @Expose
    var postpay = 0

    /**
     * Fills this instance in place and returns it; when no row has sid equal to id, the fields
     * keep their current values.
     */
    fun getFromBase(id: Int, context: Context?): Skidka {
        val sqlDb = DatabaseHelper(context).readableDatabase
        val cursor = sqlDb.rawQuery("select * from skidka where sid=?", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            // Column 0 is the row key that saveToBase uses for updates; the discount fields start
            // at column 1.
            this.id = cursor.getInt(1)
            name = cursor.getString(2)
            vid = cursor.getInt(3)
            col = cursor.getInt(4)
            level = cursor.getInt(5)
            postpay = cursor.getInt(6)
        }
        cursor.close()
        sqlDb.close()
        return this
    }

    fun saveToBase(context: Context?) {
        val sqlDb = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("sid", id)
        values.put("name", name)
        values.put("vid", vid)
        values.put("col", col)
        values.put("lev", level)
        values.put("post", postpay)
        // Looking up by sid means saving the same id twice rewrites one row instead of adding a
        // second; the update then targets the matched row by the _id read from column 0.
        val cursor = sqlDb.rawQuery("select * from skidka where sid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            sqlDb.update("skidka", values, "_id = " + cursor.getInt(0), null)
        } else {
            sqlDb.insert("skidka", null, values)
        }
        cursor.close()
        sqlDb.close()
    }

    companion object {
        // Row position of the discount with this id in table order
        fun getIdFromBase(id: Int, context: Context?): Int {
            // With no match the loop runs to the end, so the result equals the row count, and an
            // empty table yields 0; for rows with ids 5, 9 and 2, asking for 9 gives 1.
            var ret = 0
            val sqlDb = DatabaseHelper(context).readableDatabase
            val cursor = sqlDb.rawQuery("select * from skidka", null)
            if (cursor.moveToFirst()) {
                do {
                    if (id == cursor.getInt(1)) break
                    ret++
                } while (cursor.moveToNext())
            }
            cursor.close()
            sqlDb.close()
            return ret
        }

        @JvmStatic
        fun getFromBaseList(context: Context?): ArrayList<Skidka> {
            val sqlDb = DatabaseHelper(context).readableDatabase
            val listSkidka = ArrayList<Skidka>()
            val cursor = sqlDb.rawQuery("select * from skidka", null)
            if (cursor.moveToFirst()) {
                do {
                    val skidka = Skidka()
                    skidka.id = cursor.getInt(1)
                    skidka.name = cursor.getString(2)
                    skidka.vid = cursor.getInt(3)
                    skidka.col = cursor.getInt(4)
                    skidka.level = cursor.getInt(5)
                    skidka.postpay = cursor.getInt(6)
                    listSkidka.add(skidka)
                } while (cursor.moveToNext())
            }
            cursor.close()
            sqlDb.close()
            return listSkidka
        }
    }
}
