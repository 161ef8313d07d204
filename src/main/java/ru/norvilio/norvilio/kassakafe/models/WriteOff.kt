/*
 * Collects write-off records for every row of the items table whose colw value is above zero, and
 * clears colw across the whole table. getListFromBase stamps each record with the current shift
 * number from Numerator and one shared timestamp. clearBase zeroes colw, so getListFromBase finds
 * nothing until colw is set again; callers read before clearing.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class WriteOff {
    var idprod = 0
    var wdate: String = ""
    var col = 0
    var smena = 0

    companion object {
        fun getListFromBase(context: Context): ArrayList<WriteOff> {
            val smena =
                Numerator().getFromBase(context).smena
            val currDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            val databaseHelper = DatabaseHelper(context)
            val list =
                ArrayList<WriteOff>()
            val database = databaseHelper.readableDatabase
            val cursor = database.rawQuery("select * from items where colw >? ", arrayOf("0"))
            if (cursor.moveToFirst()) {
                do {
                    val write = WriteOff()
                    // Columns are read by position (1 and 16), so a change to the items column
                    // order changes which values land here.
                    write.idprod = cursor.getInt(1)
                    write.col = cursor.getInt(16)
                    write.smena = smena
                    write.wdate = currDate
                    list.add(write)
                } while (cursor.moveToNext())
            }
            cursor.close()
            database.close()
            return list
        }

        fun clearBase(context: Context) {
            val databaseHelper= DatabaseHelper(context)
            val database = databaseHelper.writableDatabase
            val contentValues= ContentValues()
            contentValues.put("colw",0)
            // A null where-clause makes the update touch every row of items.
            database.update("items",contentValues,null,null)
            database.close()
        }
    }
}
