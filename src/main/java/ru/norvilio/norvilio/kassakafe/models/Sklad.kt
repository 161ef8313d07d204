/*
 * Stores sklad records in the local sklad table, keeping the two flags as 0 or 1 integers and
 * turning them back into booleans by testing for a value above zero. Columns are read out of
 * declaration order: column 1 holds the name, 2 the print flag, 3 the id, 4 term and 5 mlist. The
 * single-record readers fill the calling instance and return it, while the companion lists or
 * removes every row. Each method opens and closes its own database handle.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Sklad {
    @SerializedName("id")
    @Expose
    var id = 0

    @SerializedName("name")
    @Expose
    var name = ""

    @SerializedName("printer")
    @Expose
    var printer = false

    @SerializedName("term")
    @Expose
    var term = false

    @SerializedName("mlist")
    @Expose
    var mlist = ""

    /**
     * Looks up by sid; when nothing matches, the instance comes back unchanged, so a fresh Sklad
     * is returned with id 0, an empty name and both flags false.
     */
    fun getFromBase(id: Int, context: Context): Sklad {
        val sqlDb = DatabaseHelper(context).readableDatabase
        val cursor = sqlDb.rawQuery("select * from sklad where sid = $id", null)
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(3)
            name = cursor.getString(1)
            // Any positive stored value reads as true; since saveToBase writes only 1 or 0, a
            // stored 1 gives true and 0 gives false.
            printer = cursor.getInt(2) > 0
            term = cursor.getInt(4) > 0
            mlist = cursor.getString(5)
        }
        cursor.close()
        sqlDb.close()
        return this
    }

    /**
     * Uses the same column mapping as getFromBase but matches on sname; if several rows share the
     * name, only the first one the cursor returns is used.
     */
    fun getFromBaseByName(name: String, context: Context): Sklad {
        val sqlDb = DatabaseHelper(context).readableDatabase
        val cursor = sqlDb.rawQuery("select * from sklad where sname = ? ", arrayOf(name))
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(3)
            this.name = cursor.getString(1)
            printer = cursor.getInt(2) > 0
            term = cursor.getInt(4) > 0
            mlist = cursor.getString(5)
        }
        cursor.close()
        sqlDb.close()
        return this
    }

    /**
     * The match is on sid, not on the name. Renaming a sklad therefore updates the existing row,
     * while changing the id inserts a new row.
     */
    fun saveToBase(context: Context) {
        val sqlDb = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("sid", id)
        values.put("sname", name)
        if (printer) values.put("print", 1) else values.put("print", 0)
        if (term) values.put("term", 1) else values.put("term", 0)
        values.put("mlist", mlist)
        val cursor = sqlDb.rawQuery("select * from sklad where sid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            // The found row is rewritten through the _id from column 0, so every listed column,
            // sid included, takes the current values.
            sqlDb.update("sklad", values, "_id = " + cursor.getInt(0), null)
        } else {
            sqlDb.insert("sklad", null, values)
        }
        cursor.close()
        sqlDb.close()
    }

    companion object {
        @JvmStatic
        fun getFromBaseList(context: Context): ArrayList<Sklad> {
            val listSklad = ArrayList<Sklad>()
            val sqlDb = DatabaseHelper(context).readableDatabase
            val cursor = sqlDb.rawQuery("select * from sklad", null)
            if (cursor.moveToFirst()) {
                do {
                    val sklad = Sklad()
                    sklad.id = cursor.getInt(3)
                    sklad.name = cursor.getString(1)
                    sklad.printer = cursor.getInt(2) > 0
                    sklad.term = cursor.getInt(4) > 0
                    sklad.mlist = cursor.getString(5)
                    listSklad.add(sklad)
                } while (cursor.moveToNext())
            }
            cursor.close()
            sqlDb.close()
            return listSklad
        }

        /**
         * Deletes one row at a time through each _id read from column 0 while the query cursor is
         * still open, so a table with 3 rows issues 3 delete calls and an empty table issues none.
         */
        fun deleteAll(context: Context) {
            val sqlDb = DatabaseHelper(context).writableDatabase
            val cursor = sqlDb.rawQuery("select * from sklad", null)
            if (cursor.moveToFirst()) {
                do {
                    sqlDb.delete("sklad", "_id = ?", arrayOf(cursor.getInt(0).toString()))
                } while (cursor.moveToNext())
            }
            cursor.close()
            sqlDb.close()
        }
    }
}
