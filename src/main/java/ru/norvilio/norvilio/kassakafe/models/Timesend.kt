/*
 * Stores one timestamp string in the tstamp table. getFromBase loads the first row's stamp column
 * into this object. saveToBase rewrites that row, or creates it when the table is empty.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Timesend {

    var timestamp : String = ""

    fun getFromBase(context: Context) : Timesend {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val times = db.rawQuery("select * from tstamp", null)
        if (times.moveToFirst()) {
            // With no row, timestamp keeps its current value.
            this.timestamp = times.getString(1)
        }
        times.close()
        db.close()

        return this
    }

    fun saveToBase(context: Context) {

        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val cv = ContentValues()
        cv.put("stamp", timestamp)

        val times = db.rawQuery("select * from tstamp", null)
        if (times.moveToFirst()) {
            val index = times.getInt(0)
            db.update("tstamp", cv, "_id= ?", arrayOf(index.toString()))
        } else {
            db.insert("tstamp", null, cv)
        }
        times.close()
        db.close()
    }
}
