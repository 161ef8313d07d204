/*
 * Holds the cash register's working state (shift, staff, cashier, basket, check and cash-movement
 * counters, order counts and current selections) and stores it as one row of the SQLite table
 * numer. getFromBase loads the first row into this object, and saveToBase writes all sixteen
 * persisted fields back. saveToBase updates that first row by its _id, or inserts a row when the
 * table is empty. The three boolean flags are not part of that row.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/**
 * Данные текущего состояния мастера продаж и рабочей кассы
 */
class Numerator {
    var smena = 0
    var personal = 0
    var kassirId = 0
    var kassirLastName: String = ""

    /**
     * Unlike the other num* fields this one is text, stored in the nopen column.
     */
    var numBasOpen: String = ""
    var numBasket = 0
    var numCheck = 0
    var numVnes = 0
    var numInkas = 0
    var numRashod = 0

    var colInternetOrders = 0
    var colOrders = 0

    var kassirFirstname: String = ""

    var numSmenaSelect = 0
    var numSellerSelect = 0
    var numMooverSelect = 0

    // Flags of the shift-close check (MainActivity.checkSendKassa); they live in memory only.
    var smenaSend = false
    var docOrders = false
    var chekupSmena = false

    /**
     * Leaves every field at its zero or empty default, ready for getFromBase to fill.
     */
    constructor() {}
    /**
     * Parameters follow the same order as the columns 1 to 16 that getFromBase reads.
     */
    constructor(smena: Int, personal: Int, kassirId: Int, kassirLastName: String,
                numBasOpen: String, numBasket: Int, numCheck: Int, numVnes: Int,
                numInkas: Int, numRashod: Int, colInternetOrders: Int, colOrders: Int,
                kassirFirstname: String, numSmenaSelect: Int, numSellerSelect: Int, numMooverSelect: Int
    ) {
        this.smena = smena
        this.personal = personal
        this.kassirId = kassirId
        this.kassirLastName = kassirLastName
        this.numBasOpen = numBasOpen
        this.numBasket = numBasket
        this.numCheck = numCheck
        this.numVnes = numVnes
        this.numInkas = numInkas
        this.numRashod = numRashod
        this.colInternetOrders = colInternetOrders
        this.colOrders = colOrders
        this.kassirFirstname = kassirFirstname
        this.numSmenaSelect = numSmenaSelect
        this.numSellerSelect = numSellerSelect
        this.numMooverSelect = numMooverSelect
    }


    /**
     * Получение данных о мастере продаж и рабочей кассе из базы данных
     *
     * @param context - контекст приложения
     * @return возвращаемы обект
     */
    fun getFromBase(context: Context?): Numerator {
        val dbHelper = DatabaseHelper(context)
        // подключаемся к БД
        val db = dbHelper.readableDatabase
        // Only the first row is read. On an empty table the fields stay as they were, and the same
        // object is returned either way.
        val cursor = db.rawQuery("select * from numer", null)
        if (cursor.moveToFirst()) {
            // Column 0 is _id, which saveToBase uses. Columns 1 to 16 map by position to the
            // fields in declaration order, so a change to the table's column order must be
            // mirrored here.
            smena = cursor.getInt(1)
            personal = cursor.getInt(2)
            kassirId = cursor.getInt(3)
            kassirLastName = cursor.getString(4)
            numBasOpen = cursor.getString(5)
            numBasket = cursor.getInt(6)
            numCheck = cursor.getInt(7)
            numVnes = cursor.getInt(8)
            numInkas = cursor.getInt(9)
            numRashod = cursor.getInt(10)
            colInternetOrders = cursor.getInt(11)
            colOrders = cursor.getInt(12)
            kassirFirstname = cursor.getString(13)
            numSmenaSelect = cursor.getInt(14)
            numSellerSelect = cursor.getInt(15)
            numMooverSelect = cursor.getInt(16)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Changes no field itself, so whatever the caller set beforehand is exactly what gets stored.
     */
    fun stopWork(context: Context?) {
        // The current shift's counters are written as they stand when its work stops.
        saveToBase(context)
    }

    /**
     * Сохранение данных о мастере продаж и рабочей кассе в базу данных
     *
     * @param context - контекст приложения
     */
    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        // Column names differ from field names (personal to pers, kassirId to kasd,
        // numMooverSelect to moover). Renaming a field or column means changing both this map and
        // the positional reads in getFromBase.
        val cv = ContentValues()
        cv.put("smena", smena)
        cv.put("pers", personal)
        cv.put("kasd", kassirId)
        cv.put("kasn", kassirLastName)
        cv.put("nopen", numBasOpen)
        cv.put("numbas", numBasket)
        cv.put("numck", numCheck)
        cv.put("vnes", numVnes)
        cv.put("inkas", numInkas)
        cv.put("rashod", numRashod)
        cv.put("colnet", colInternetOrders)
        cv.put("colord", colOrders)
        cv.put("fname", kassirFirstname)
        cv.put("ssmena", numSmenaSelect)
        cv.put("sseller", numSellerSelect)
        cv.put("moover", numMooverSelect)
        // The update targets only the first row's _id. When rows come only from this method, the
        // first save inserts and every later save overwrites that single row.
        val cursor = db.rawQuery("select * from numer", null)
        if (cursor.moveToFirst()) {
            db.update("numer", cv, "_id=" + cursor.getInt(0), null)
        } else {
            db.insert("numer", null, cv)
        }
        cursor.close()
        db.close()
    }
}
