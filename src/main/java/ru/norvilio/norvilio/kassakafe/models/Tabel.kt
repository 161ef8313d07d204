/*
 * Records staff work periods in the tabel table, one row per person, shift and opening time. An
 * instance loads a record for a person and shift, or writes itself back matching on all three
 * keys. Companion methods total worked hours, list or delete a shift's records, and collect
 * records closed after a given time. Times are kept as text in the yyyy-MM-dd HH:mm:ss layout that
 * getTimeFromBase parses.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Tabel {

    // код сотрудника
    @SerializedName("idpers")
    @Expose
    var idpers: Int = 0
    // номер смены
    @SerializedName("smena")
    @Expose
    var smena: Int = 0
    // дата открытия
    @SerializedName("odate")
    @Expose
    var odate: String = ""
    // дата закрытия
    @SerializedName("cdate")
    @Expose
    var cdate: String = ""

    // получение данных
    fun getFromBase(idPersonal: Int, shift: Int, context: Context) :Tabel {

        // Takes the record with the highest _id for the person and shift. With no match the fields
        // keep their previous values and this is still returned.
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val tabel = db.rawQuery("select * from tabel where idpers = ? and smena = ? order by _id desc ", arrayOf(idPersonal.toString(), shift.toString()))
        if (tabel.moveToFirst()) {

            this.idpers = tabel.getInt(1)
            this.smena = tabel.getInt(2)
            this.odate = tabel.getString(3)
            this.cdate = tabel.getString(4)

        }
        tabel.close()
        db.close()

        return this
    }

    // сохранение данных в базу
    fun saveToBase(context: Context) {
        // Opening time is part of the lookup key, so one person may have several records in a
        // shift. Changing odate before saving inserts a new row instead of updating the old one.
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase

        val contentValues = ContentValues()
        contentValues.put("idpers", this.idpers)
        contentValues.put("smena", this.smena)
        contentValues.put("topen", this.odate)
        contentValues.put("tclose", this.cdate)

        val cursor = db.rawQuery("select * from tabel where idpers = ? and smena = ? and topen = ? ", arrayOf(this.idpers.toString(), this.smena.toString(), this.odate))
        if (cursor.moveToFirst()) {
            val index = cursor.getInt(0)
            db.update("tabel", contentValues, "_id = " + index, null)
        } else {
            db.insert("tabel", null, contentValues)
        }
        cursor.close()
        db.close()
    }

    companion object {

        fun getTimeFromBase(idPersonal: Int, shift: Int, context: Context) :Int {

            // Sums worked minutes over all of the person's records in the shift, then rounds the
            // total to whole hours.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val tabel = db.rawQuery("select * from tabel where idpers = ? and smena = ?", arrayOf(idPersonal.toString(), shift.toString()))

            var hours = 0
            var time = 0
            if (tabel.moveToFirst()) {
                do {

                    val timeOpen = tabel.getString(3)
                    val timeClose = tabel.getString(4)

                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    // A closing value of "0" is skipped as a record without a close time. A row
                    // whose times fail to parse only prints the stack trace and adds nothing to
                    // the total.
                    if (timeClose != "0") {

                        try {
                            val dateOpen = simpleDateFormat.parse(timeOpen)
                            val dateClose = simpleDateFormat.parse(timeClose)
                            // Each record contributes whole minutes, with the remainder dropped:
                            // 08:00:00 to 16:45:30 gives 525.
                            time = (dateClose.time - dateOpen.time).toInt() / (60 * 1000)
                            hours += time
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } while (tabel.moveToNext())
            }
            tabel.close()
            db.close()

            // The total in minutes is rounded to the nearest hour, e.g. 525 / 60 = 8.75 gives 9; a
            // zero or negative total gives 0.
            return if (hours > 0) {
                Math.round(hours.toFloat() / 60)
            } else {
                0
            }
        }

        // получениена полному табелю
        fun getFromBaseList(shift: Int, context: Context): ArrayList<Tabel> {

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val tabels = ArrayList<Tabel>()

            val tabel = db.rawQuery("select * from tabel where smena = ?", arrayOf(shift.toString()))
            if (tabel.moveToFirst()) {
                do {
                    val newTabel = Tabel()
                    newTabel.idpers = tabel.getInt(1)
                    newTabel.smena = tabel.getInt(2)
                    newTabel.odate = tabel.getString(3)
                    newTabel.cdate = tabel.getString(4)

                    tabels.add(newTabel)

                } while (tabel.moveToNext())
            }
            tabel.close()

            db.close()

            return tabels
        }

        /**
         * Removes each record of the shift one at a time by its _id while walking the cursor.
         */
        fun deleteFromBaseBySmena(idSmena: Int, context: Context) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val tabels = db.rawQuery("select * from tabel where smena = " + idSmena, null)

            if (tabels.moveToFirst()) {
                do {
                    db.delete("tabel", "_id = ?", arrayOf(tabels.getInt(0).toString()))
                } while (tabels.moveToNext())
            }
            tabels.close()
            db.close()
        }

        // получение неотправленнух табелей
        fun getFromBaseByDate(date: String, context: Context): ArrayList<Tabel> {

            // tclose is compared as text. In the yyyy-MM-dd HH:mm:ss layout that order matches
            // time order, so this returns records closed after date.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val tabels = ArrayList<Tabel>()

            val tabel = db.rawQuery("select * from tabel where tclose > ?", arrayOf(date))
            if (tabel.moveToFirst()) {

                do {
                    val newTabel = Tabel()
                    newTabel.idpers = tabel.getInt(1)
                    newTabel.smena = tabel.getInt(2)
                    newTabel.odate = tabel.getString(3)
                    newTabel.cdate = tabel.getString(4)

                    tabels.add(newTabel)

                } while (tabel.moveToNext())
            }
            tabel.close()

            db.close()

            return tabels
        }
    }
}
