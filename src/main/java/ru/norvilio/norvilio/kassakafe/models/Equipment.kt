/*
 * Maps rows of the local equipment table to Equipment objects, which Gson can also fill from JSON
 * through the exposed fields. Every method opens its own DatabaseHelper, runs one query or write
 * pass, and closes the database before returning, so calls need no setup or order. Instance
 * methods read, upsert or delete rows by the ind column, which holds id. Companion functions build
 * new lists using the same positional column reads.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Equipment {

    /**
     * Stored in the ind column and used as the lookup key by every instance method.
     */
    @Expose
    @SerializedName("id")
    var id = 0
    @Expose
    @SerializedName("id_sklad")
    var idSklad = 0
    @Expose
    @SerializedName("port")
    var port: String? = null
    /**
     * A fresh object keeps -1 here unless getFromBase finds a row or JSON supplies a value.
     */
    @Expose
    @SerializedName("tip")
    var tip = -1
    @Expose
    @SerializedName("model")
    var model = ""
    @Expose
    @SerializedName("interf")
    var interf = ""
    @Expose
    @SerializedName("address")
    var address = ""

    /**
     * Returns this object, filled from the first row that matches both tip and ind. With no match
     * the fields stay as they were, so a fresh object comes back with id 0 and tip -1.
     */
    fun getFromBase(tip: Int,id:Int,context: Context): Equipment {
        val mDBHelper = DatabaseHelper(context)
        val db = mDBHelper.readableDatabase
        val cursor = db.rawQuery("select * from equipment where tip = " + tip+" and ind= "+id, null)
        // Indexes 1 to 7 are read into the fields that saveToBase writes as ind, tip, eqname,
        // interf, addr, port and sklad. Index 0 is not read here.
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(1)
            this.tip = cursor.getInt(2)
            model = cursor.getString(3)
            interf = cursor.getString(4)
            address = cursor.getString(5)
            port = cursor.getString(6)
            idSklad = cursor.getInt(7)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Upserts on ind alone. If any row with this id exists, whatever its tip, the first such row
     * is updated through the key in column 0; otherwise a new row is inserted. Saving id 3 with
     * tip 2 therefore overwrites a stored row that has id 3 and tip 1.
     */
    fun saveToBase(context: Context) {
        val mDBHelper = DatabaseHelper(context)
        val db = mDBHelper.writableDatabase
        val values = ContentValues()
        values.put("ind", id)
        values.put("tip", tip)
        values.put("eqname", model)
        values.put("interf", interf)
        values.put("addr", address)
        values.put("port", port)
        values.put("sklad", idSklad)
        val cursor = db.rawQuery("select * from equipment where ind = " + id, null)
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.update("equipment", values, "_id=$id", null)
        } else {
            db.insert("equipment", null, values)
        }
        cursor.close()
        db.close()
    }

    /**
     * Removes every row whose ind equals id, issuing one delete per _id, so duplicate rows with
     * that id are all removed. With no match nothing changes.
     */
    fun delFromBase(context: Context) {
        val mDBHelper = DatabaseHelper(context)
        val db = mDBHelper.readableDatabase
        val cursor = db.rawQuery("select * from equipment where ind = " + id, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(0)
                db.delete("equipment", "_id = ?", arrayOf(id.toString()))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
    }

    companion object {

        @JvmStatic
        fun getFromBaseList(context: Context): ArrayList<Equipment> {
            val mDBHelper = DatabaseHelper(context)
            val dboxes = ArrayList<Equipment>()
            val db = mDBHelper.readableDatabase
            // Ordered by tip so devices of one kind come together. An empty table yields an empty
            // list.
            val cursor = db.rawQuery("select * from equipment order by tip", null)
            if (cursor.moveToFirst()) {
                do {
                    val d = Equipment()
                    d.id = cursor.getInt(1)
                    d.tip = cursor.getInt(2)
                    d.model = cursor.getString(3)
                    d.interf =  cursor.getString(4)
                    d.address =cursor.getString(5)
                    d.port = cursor.getString(6)
                    d.idSklad = cursor.getInt(7)
                    dboxes.add(d)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return dboxes
        }

        fun getFromBaseListByTip(tip: Int,context: Context): ArrayList<Equipment> {
            val mDBHelper = DatabaseHelper(context)
            val dboxes = ArrayList<Equipment>()
            val db = mDBHelper.readableDatabase
            // Rows matching the given tip come back in the database's order. With no match the
            // list is empty.
            val cursor = db.rawQuery("select * from equipment where tip= $tip",null)
            if (cursor.moveToFirst()) {
                do {
                    val d = Equipment()
                    d.id = cursor.getInt(1)
                    d.tip = cursor.getInt(2)
                    d.model = cursor.getString(3)
                    d.interf =  cursor.getString(4)
                    d.address =cursor.getString(5)
                    d.port = cursor.getString(6)
                    d.idSklad = cursor.getInt(7)
                    dboxes.add(d)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return dboxes
        }

        fun getFromBaseListByInterf(tip: Int,context: Context): ArrayList<Equipment> {
            val mDBHelper = DatabaseHelper(context)
            val dboxes = ArrayList<Equipment>()
            val db = mDBHelper.readableDatabase
            // Compares the interf column with the number passed as tip, which is placed directly
            // into the SQL text.
            val cursor = db.rawQuery("select * from equipment where interf= $tip",null)
            if (cursor.moveToFirst()) {
                do {
                    val d = Equipment()
                    d.id = cursor.getInt(1)
                    d.tip = cursor.getInt(2)
                    d.model = cursor.getString(3)
                    d.interf =  cursor.getString(4)
                    d.address =cursor.getString(5)
                    d.port = cursor.getString(6)
                    d.idSklad = cursor.getInt(7)
                    dboxes.add(d)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return dboxes
        }
    }

}
