/*
 * Builds the inventory list from items whose coli column is zero or more, tagging each entry with
 * the current shift and one shared timestamp. clearBase sets coli to -1 on every item, so
 * afterwards getListFromBase returns an empty list until some item gets a coli of 0 or more.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Inventarisation {

    var idprod = 0
    var col = 0
    var smena = 0
    var wdate = ""

    companion object {

        @JvmStatic
        fun getListFromBase(context: Context): ArrayList<Inventarisation> { //Функция получения списка ивевторизации
            val numPrint = Numerator().getFromBase(context)
            val smena = numPrint.smena
            // Taken once, so every record in the list carries the same time.
            val currentDateandTime = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            val mDBHelper = DatabaseHelper(context)
            val dboxes = ArrayList<Inventarisation>()
            val column = " coli "
            val gg = ">="
            val invval = "0"
            val db = mDBHelper.readableDatabase
            val cursor = db.rawQuery("select * from items where $column $gg ? ", arrayOf(invval))
            if (cursor.moveToFirst()) {
                do {
                    val d = Inventarisation()
                    d.idprod = cursor.getInt(1)
                    // col is read from positional column 17 and idprod from column 1 of the items
                    // row.
                    d.col = (cursor.getInt(17))
                    d.smena=(smena)
                    d.wdate=(currentDateandTime)
                    dboxes.add(d)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return dboxes
        }

        fun clearBase(context: Context) {
            val mDBHelper = DatabaseHelper(context)
            val db = mDBHelper.writableDatabase
            val values = ContentValues()
            val intTemp = -1
            val strTemp = null
            values.put("coli",intTemp)
            // A null where clause with null arguments updates every row of items.
            db.update("items",values,strTemp,strTemp)
            db.close()
        }
    }



}
