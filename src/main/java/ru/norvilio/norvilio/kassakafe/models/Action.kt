/*
 * Holds action records that Gson can map to and from JSON, and reads every row of the local act
 * table into them. getFromBaseList first collects all act rows, then queries aprice once per
 * action by its id. It appends that table's third column to prices, so each new instance starts
 * with an empty prices list.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Action {
    @SerializedName("id")
    @Expose
    var id = ""

    @SerializedName("name")
    @Expose
    var name = ""

    @SerializedName("tip")
    @Expose
    var tip = ""

    @SerializedName("start")
    @Expose
    var start = ""

    @SerializedName("end")
    @Expose
    var end = ""

    @SerializedName("procent")
    @Expose
    var procent = 0

    @SerializedName("level")
    @Expose
    var level = 0

    @SerializedName("prices")
    @Expose
    var prices = ArrayList<String>()

    companion object {
        fun getFromBaseList(context: Context?): ArrayList<Action> {
            val db: SQLiteDatabase = DatabaseHelper(context).readableDatabase
            val acts = ArrayList<Action>()

            var cursor: Cursor = db.rawQuery("select * from act", null)

            if (cursor.moveToFirst())
                do {
                    val ac = Action()
                    // Columns are read by position and index 0 is skipped, so every field depends
                    // on the act table's column order; reordering the schema shifts the values
                    // silently.
                    ac.id = cursor.getString(1)
                    ac.tip = cursor.getString(2)
                    ac.name = cursor.getString(3)
                    ac.start = cursor.getString(4)
                    ac.end = cursor.getString(5)
                    ac.procent = cursor.getInt(6)
                    ac.level = cursor.getInt(7)
                    acts.add(ac)

                } while (cursor.moveToNext())
            cursor.close()

            //цены для каждой акции
            if (acts.size > 0)
                for (ac in acts) {
                    // Runs a separate query for each action, matched on its id; an action with no
                    // aprice rows keeps an empty prices list.
                    cursor = db.rawQuery("select * from aprice where act = ? ", arrayOf(ac.id))
                    if (cursor.moveToFirst())
                        do {
                            ac.prices.add(cursor.getString(2))
                        } while (cursor.moveToNext())
                    cursor.close()
                }

            // The database is closed before returning, so the returned objects hold plain copied
            // values, and each call opens a new helper.
            db.close()
            return acts
        }
    }

}
