/*
 * Kkm holds register details kept as a row of the kkm table. getFromBase copies the first row's
 * columns 1-5 into znum, regnum, ofd, fnswww and fnnum, and saveToBase writes those same five
 * fields back. dateTime, fdd, state and error are never read from or written to the database.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import java.util.Date
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Kkm {
    var regnum: String = ""
    var ofd: String = ""
    var fnswww: String = ""
    var fnnum: String = ""
    var znum: String = ""
    var dateTime: Date? = null
    var fdd: String = ""
    var state: String = ""
    var error: String = ""
    fun getFromBase(context: Context?): Kkm {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.readableDatabase
        val cursor = db.rawQuery("select * from kkm", null)
        if (cursor.moveToFirst()) {
            znum = cursor.getString(1)
            regnum = cursor.getString(2)
            ofd = cursor.getString(3)
            fnswww = cursor.getString(4)
            fnnum = cursor.getString(5)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Upserts the row: it updates the first existing row, using its first-column value as _id, or
     * inserts one when the table is empty. Once a row exists, repeated saves add no rows.
     */
    fun saveToBase(context: Context?) {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.writableDatabase
        val cv = ContentValues()
        cv.put("zn", znum)
        cv.put("reg", regnum)
        cv.put("ofd", ofd)
        cv.put("www", fnswww)
        cv.put("fn", fnnum)
        val cursor = db.rawQuery("select * from kkm", null)
        if (cursor.moveToFirst()) {
            db.update("kkm", cv, "_id=" + cursor.getInt(0), null)
        } else {
            db.insert("kkm", null, cv)
        }
        cursor.close()
        db.close()
    }
}
