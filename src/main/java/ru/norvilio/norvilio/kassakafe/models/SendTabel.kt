/*
 * Reads timesheet rows whose tclose is greater than the given date and turns each one into a
 * Gson-serialisable record. Each record holds the person id, the value from the row's fourth
 * column, and the hours that Tabel reports for that person in the given shift.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class SendTabel {
    @Expose
    @SerializedName("idpers")
    var idpers = 0
    @Expose
    @SerializedName("odate")
    var odate = ""
    @Expose
    @SerializedName("hour")
    var hour = 0

    companion object {
        @JvmStatic
        fun getFromBaseByDate(date: String, numsmena: Int, context: Context): ArrayList<SendTabel> {
            val sendTabelList = ArrayList<SendTabel>()
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase
            // The date is passed as a bound argument instead of being joined into the SQL text.
            val cursor = db.rawQuery("select * from tabel where tclose > ?", arrayOf(date))

            if (cursor.moveToFirst()) {
                do {
                    val sendTabel = SendTabel()
                    // Columns are read by position (1 and 3), so this code depends on the tabel
                    // table's column order under select *.
                    sendTabel.idpers = cursor.getInt(1)
                    sendTabel.odate = cursor.getString(3)

                    // Makes one more database read per row, through Tabel, to get the hour total.
                    sendTabel.hour = Tabel.getTimeFromBase(sendTabel.idpers, numsmena, context)

                    sendTabelList.add(sendTabel)
                } while (cursor.moveToNext())
            }

            // An empty result skips the loop and returns an empty list; the cursor and the
            // database are closed in both cases.
            cursor.close()
            db.close()

            return sendTabelList
        }
    }
}
