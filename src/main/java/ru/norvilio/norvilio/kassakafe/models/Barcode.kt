/*
 * Maps rows of the bcode table, each pairing an integer optid with a code string, to Barcode
 * objects and back. Each method opens its own DatabaseHelper connection, runs a raw query, then
 * closes the cursor and the database before returning, so no connection is kept between calls.
 * getBarcodes reads all codes for one optid. The instance methods look up, delete or upsert by the
 * code column, so code must be set before calling delFromBase or saveToBase.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Barcode {

    var opt: Int = 0
    var code: String? = null

    companion object {

        @JvmStatic
        fun getBarcodes(opt: String, context: Context?): ArrayList<Barcode> {

            val list = ArrayList<Barcode>()
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            // Columns are read by position: index 1 becomes opt and index 2 becomes code. Index 0
            // is the _id used by the delete and update paths.
            val cursor = db.rawQuery("select * from bcode where optid = ?", arrayOf(opt))
            if (cursor.moveToFirst()) {
                do {
                    val item = Barcode()
                    item.opt = cursor.getInt(1)
                    item.code = cursor.getString(2)
                    list.add(item)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list

        }

    }

    /**
     * Fills this instance from the first row whose code equals id. With no match, opt and code
     * keep their previous values and the same instance is still returned.
     */
    fun getFromBase(id: String, context: Context?): Barcode {

        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("select * from bcode where code=?", arrayOf(id))
        if (cursor.moveToFirst()) {
            opt = cursor.getInt(1)
            code = cursor.getString(2)
        }
        cursor.close()
        db.close()
        return this

    }

    /**
     * Every row with this code is removed, one _id at a time while walking the select cursor.
     */
    fun delFromBase(context: Context?): Barcode {

        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("select * from bcode where code=?", arrayOf(code))
        if (cursor.moveToFirst()) {
            do {
                db.delete("bcode", "_id = ?", arrayOf(cursor.getInt(0).toString() + ""))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return this

    }

    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("optid", opt)
        cv.put("code", code)
        val cursor = db.rawQuery("select * from bcode where code = ? ", arrayOf(code))
        if (cursor.moveToFirst()) {
            // Upsert: if a row with this code exists, the first match is overwritten with the new
            // optid; otherwise a new row is inserted.
            db.update("bcode", cv, "_id="+cursor.getInt(0), null)
        } else {
            db.insert("bcode", null, cv)
        }
        cursor.close()
        db.close()
    }

}
