/*
 * Keeps one promoter record (mid, name, phone) in the local SQLite table moover and moves it
 * between memory and that table, while the Gson annotations let the same fields be filled from
 * JSON. Rows are looked up by mid, and the matched row's own _id (column 0) is then used to update
 * or delete it. Each method opens its own DatabaseHelper connection and closes the cursor and
 * database before returning.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmStatic

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

/**
 * Промоутер
 */
class Moover {
    @SerializedName("mid")
    @Expose
    var mid = 0
    @SerializedName("name")
    @Expose
    var name: String = ""
    @SerializedName("phone")
    @Expose
    var phone: String = ""

    /**
     * Получение данных об промоутере по идентификатору
     *
     * @param sid     идентификатор промоутера
     * @param context
     * @return возвращаемый объект
     */
    fun getFromBase(sid: Int, context: Context?): Moover {
        // Fills this object in place and returns it, so it can be chained on a fresh Moover(). If
        // no row has mid = sid, the fields keep their current values, which are 0 and empty
        // strings on a new object.
        val dbHelper = DatabaseHelper(context)
        // подключаемся к БД
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("select * from moover where mid=?", arrayOf(sid.toString()))
        if (cursor.moveToFirst()) {
            // Columns are read by position: 0 is _id, then 1 mid, 2 name, 3 phone. These indexes
            // must match the table layout that saveToBase writes as mid, mname, mphone.
            mid = cursor.getInt(1)
            name = cursor.getString(2)
            phone = cursor.getString(3)
        }
        cursor.close()
        db.close()
        return this
    }


    /**
     * Удаление данных об промоутере в базе данных
     *
     * @param context
     */
    fun deleteFromBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        // подключаемся к БД
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("select * from moover where mid=?", arrayOf(java.lang.String.valueOf(mid)))
        // Only the first row whose mid matches is deleted, by its _id. If none matches, nothing
        // happens.
        if (cursor.moveToFirst()) {
            db.delete("moover", "_id = " + cursor.getInt(0), null)
        }
        cursor.close()
        db.close()
    }

    /**
     * Сохранение данных об промоутере в базе данных
     *
     * @param context
     */
    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("mid", mid)
        cv.put("mname", name)
        cv.put("mphone", phone)
        // If a row with this mid exists, the first one is updated through its _id; otherwise a new
        // row is inserted. Saving the same mid twice therefore overwrites the row instead of
        // adding a second one.
        val cursor = db.rawQuery("select * from moover where mid=?", arrayOf(java.lang.String.valueOf(mid)))
        if (cursor.moveToFirst()) {
            db.update("moover", cv, "_id = " + cursor.getInt(0), null)
        } else {
            db.insert("moover", null, cv)
        }
        cursor.close()
        db.close()
    }

    companion object {
        /**
         * Получение  списка данных об промоутерах в базе данных
         *
         * @param context контекст приложения
         * @return возвращаемое значение - список промоутеров
         */
        @JvmStatic
        fun getFromBaseList(context: Context?): ArrayList<Moover> {
            // Builds one new Moover per row, in the cursor's order, since the query has no ORDER
            // BY. An empty table gives an empty list.
            val dbHelper = DatabaseHelper(context)
            // подключаемся к БД
            val db = dbHelper.readableDatabase
            val list = ArrayList<Moover>()
            val cursor = db.rawQuery("select * from moover", null)
            if (cursor.moveToFirst()) {
                do {
                    val glvcas = Moover()
                    glvcas.mid=cursor.getInt(1)
                    glvcas.name = cursor.getString(2)
                    glvcas.phone = cursor.getString(3)
                    list.add(glvcas)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return list
        }
    }

}
