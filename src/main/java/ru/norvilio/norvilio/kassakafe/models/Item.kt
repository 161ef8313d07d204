/*
 * Item mirrors a product row of the local SQLite items table and also maps to JSON through Gson
 * annotations. Instance methods either load one product by its site id into this object, or write
 * one counter column (coli, colw, posit) back to the row whose siteid equals id, so id must be set
 * before any update call. Companion methods scan the table for the write-off and inventory lists
 * or check a single flag. Every method opens its own DatabaseHelper connection and closes it
 * before returning, and all reads go by fixed column positions.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Item() {
    var col = 0
    @SerializedName("id")
    @Expose
    var id = 0
    @SerializedName("nds")
    @Expose
    var nds = 0
    @SerializedName("pos")
    @Expose
    var pos = 0
    @SerializedName("prasch")
    @Expose
    var prasch = 0
    @SerializedName("srasch")
    @Expose
    var srasch = 0
    @SerializedName("time")
    @Expose
    var time = 0
    @SerializedName("name")
    @Expose
    var name: String = ""
    @SerializedName("sale")
    @Expose
    var sale: String = ""
    @SerializedName("photo")
    @Expose
    var photo: String = ""
    var option: ArrayList<Option> = ArrayList()
    @SerializedName("sklad")
    @Expose
    var sklad: String = ""
    @SerializedName("unit")
    @Expose
    var unit: String? = ""
    @SerializedName("make")
    @Expose
    var make: String = ""
    @SerializedName("akcis")
    @Expose
    var akcis: String = ""
    /**
     * Both counters default to -1 until they are read from columns 16 and 17 by getFromBase or the
     * list methods.
     */
    @SerializedName("col_wroff")
    @Expose
    var colWroff = -1
    @SerializedName("col_inventar")
    @Expose
    var colInventar = -1
    @SerializedName("sum")
    @Expose
    var sum: String = ""
    var nalog: String = ""
    var marks = ArrayList<Mark>()
    /**
     * Looks up the non-group row whose siteid equals id_prod and copies columns 1 and 4-19 into
     * this object by position, then attaches its option rows, and returns this for chaining. If no
     * row matches, every field keeps its previous value and this is returned as it was. col and
     * marks are never set here.
     */
    fun getFromBase(id_prod: Int, context: Context?): Item {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.readableDatabase
        val cursor = db.rawQuery("select * from items where isgroup= 0 and siteid = ? ", arrayOf(id_prod.toString()))
        if (cursor.moveToFirst()) {
            id = cursor.getInt(1)
            pos = cursor.getInt(4)
            name = cursor.getString(5)
            photo = cursor.getString(6)
            sale = cursor.getString(7)
            time = cursor.getInt(8)
            sklad = cursor.getString(9)
            unit = cursor.getString(10)
            nds = cursor.getInt(11)
            prasch = cursor.getInt(12)
            srasch = cursor.getInt(13)
            make = cursor.getString(14)
            akcis = cursor.getString(15)
            colWroff = cursor.getInt(16)
            colInventar = cursor.getInt(17)
            sum = cursor.getString(18)
            nalog = cursor.getString(19)
            // option is replaced only when at least one option row exists; with none, the list
            // already held stays in place.
            val tmp = ArrayList<Option>()
            val cursor1 = db.rawQuery("select * from option where idprod = ? ", arrayOf(id_prod.toString()))
            if (cursor1.moveToFirst()) {
                do {
                    val op = Option()
                    op.opt = cursor1.getString(2)
                    op.optid = cursor1.getInt(3)
                    op.port = cursor1.getInt(4)
                    op.price = cursor1.getInt(5)
                    tmp.add(op)
                } while (cursor1.moveToNext())
                option = tmp
            }
            // The inner cursor is closed before the outer cursor and before db.close(), because
            // both cursors use the same connection.
            cursor1.close()
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Finds the row by siteid = id without the isgroup filter used in getFromBase. It then updates
     * that row, treating the value in its first column as _id. Only the first match changes, and
     * nothing is written if no row matches.
     */
    fun updateInventar(context: Context?) {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.writableDatabase
        val cv = ContentValues()
        cv.put("coli", colInventar)
        val cursor = db.rawQuery("select * from items where siteid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            db.update("items", cv, "_id = ?", arrayOf(cursor.getInt(0).toString()))
        }
        cursor.close()
        db.close()
    }

    /**
     * Same lookup as updateInventar, but it writes colWroff into colw.
     */
    fun updateWriteOff(context: Context?) {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.writableDatabase
        val cv = ContentValues()
        cv.put("colw", colWroff)
        val cursor = db.rawQuery("select * from items where siteid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            db.update("items", cv, "_id = ?", arrayOf(cursor.getInt(0).toString()))
        }
        cursor.close()
        db.close()
    }

    /**
     * Same lookup again, writing pos into posit.
     */
    fun updatePosition(context: Context?) {
        val dbhelper = DatabaseHelper(context)
        val db = dbhelper.writableDatabase
        val cv = ContentValues()
        cv.put("posit", pos)
        val cursor = db.rawQuery("select * from items where siteid = ? ", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            db.update("items", cv, "_id = ?", arrayOf(cursor.getInt(0).toString()))
        }
        cursor.close()
        db.close()
    }

    companion object {
        @JvmStatic
        fun getListWriteOff(context: Context?): ArrayList<Item> {
            val dbhelper = DatabaseHelper(context)
            val tmp = ArrayList<Item>()
            val db = dbhelper.readableDatabase
            val cursor = db.rawQuery("select * from items where colw >? ", arrayOf("0"))
            if (cursor.moveToFirst()) {
                do {
                    val item = Item()
                    item.id = cursor.getInt(1)
                    item.colWroff = cursor.getInt(16)
                    item.name = cursor.getString(5)
                    tmp.add(item)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return tmp
        }

        @JvmStatic
        fun getListInventar(context: Context?): ArrayList<Item> {
            val dbhelper = DatabaseHelper(context)
            val tmp = ArrayList<Item>()
            val db = dbhelper.readableDatabase
            val cursor = db.rawQuery("select * from items where coli >= 0", null)
            if (cursor.moveToFirst()) {
                do {
                    val item = Item()
                    item.id = cursor.getInt(1)
                    item.colInventar = cursor.getInt(17)
                    item.name = cursor.getString(5)
                    tmp.add(item)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return tmp
        }

        /**
         * Returns true only when column 14, the one getFromBase reads into make, holds exactly the
         * string "True"; "true", null or a missing row all give false.
         */
        fun isCooking(idProd: Int, context: Context?): Boolean {
            val dbhelper = DatabaseHelper(context)
            val db = dbhelper.readableDatabase
            val cursor = db.rawQuery("select * from items where siteid =? ", arrayOf(idProd.toString()))
            var is_make = false
            if (cursor.moveToFirst()) {
                is_make = cursor.getString(14) == "True"
            }
            cursor.close()
            db.close()
            return is_make
        }
    }
}
