/*
 * Room maps a room record both to JSON through Gson and to the local SQLite room table through
 * DatabaseHelper. Reads copy cursor columns by position, so that table's layout must match: column
 * 1 name, 2 table count, 3 column count, 4 rid. saveToBase writes by column name, finds an
 * existing row by rid and updates it through its _id in column 0, or else inserts a new row. Each
 * method opens and closes its own database handle.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Room{

    @SerializedName("id")
    @Expose
    var id: Int = 0
    @SerializedName("name")
    @Expose
    var name: String = ""
    @SerializedName("numTables")
    @Expose
    var numTables: Int = 0
    /**
     * Stored in the numcol column, but carries no Gson annotations.
     */
    var numColTables: Int = 0
    /**
     * Neither this nor stols is read or written by any method in this class.
     */
    var numFirstTable: Int = 0

    var stols: ArrayList<Stol> = ArrayList()

    fun getFromBase(id: Int, context: Context): Room{

        val db = DatabaseHelper(context).readableDatabase
        val cursor = db.rawQuery("select * from room where rid = $id", null)
        // When no row has this rid, the fields keep their earlier values and the same object is
        // still returned.
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(4)
            this.name = cursor.getString(1)
            this.numTables =  cursor.getInt(2)
            this.numColTables = cursor.getInt(3)
        }
        cursor.close()
        db.close()
        return this
    }

    companion object {

        @JvmStatic
        fun getFromBaseList( context: Context): ArrayList<Room> {
            val returnRoom: ArrayList<Room> = arrayListOf()
            val db = DatabaseHelper(context).readableDatabase
            val cursor = db.rawQuery("select * from room", null)
            // An empty table yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    val room = Room()
                    room.id = cursor.getInt(4)
                    room.name = cursor.getString(1)
                    room.numTables = cursor.getInt(2)
                    room.numColTables = cursor.getInt(3)
                    returnRoom.add(room)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return returnRoom
        }
    }



    fun saveToBase(context: Context){
        val db = DatabaseHelper(context).writableDatabase
        val cv = ContentValues()
        cv.put("rid", id)
        cv.put("rname", name)
        cv.put("numtable", numTables)
        cv.put("numcol", numColTables)

        // Existing rows are matched by rid, so renaming a room updates its row.
        var cursor = db.rawQuery("select * from room where rid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst())
            db.update("room", cv, " _id= ${cursor.getInt(0)}", null)
        else {
            // A newly inserted room always gets numcol 4 in place of numColTables, while updates
            // store numColTables as set.
            cv.put("numcol",4)
            db.insert("room",null,cv)
        }
        cursor.close()
        db.close()
    }

}
