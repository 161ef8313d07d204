/*
 * Carries the key of one basket row, ordid plus bind index, together with a new status, and writes
 * that status to the basket table through setBasketStatus.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class BasketCook {

    var ordid : String = ""
    var bindex : Int = 0
    var status : Int = 0

    fun setBasketStatus(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase

        val cv = ContentValues()
        cv.put("status", status)
        // Only the first row matching both keys is updated; when no row matches, the call changes
        // nothing.
        val cursor = db.rawQuery("select * from basket where ordid = ? and bind = ?", arrayOf(ordid, bindex.toString()))
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.update("basket", cv, "_id = ? ", arrayOf(id.toString()))
        }
        cursor.close()
        db.close()
    }

}
