/*
 * Holds one row of the option table, with Gson annotations that map each field to a JSON key. The
 * readers fill the calling instance in place and return it, so a caller creates an Option and
 * calls one reader on it. When no row matches, the fields keep whatever values they had.
 * saveToBase and updatePrice write back by looking up a row with the same optid, then updating
 * that row or inserting a new one when none exists.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Option {
    /**
     * This is the key that saveToBase and updatePrice use to find an existing row.
     */
    @Expose
    @SerializedName("optid")
    var optid: Int = 0
    /**
     * Stored in, and queried through, the idprod column.
     */
    @Expose
    @SerializedName("pid")
    var pid: Int = 0
    @Expose
    @SerializedName("price")
    var price: Int = 0
    @Expose
    @SerializedName("opt")
    var opt: String = ""
    @Expose
    @SerializedName("port")
    var port: Int = 1
    /**
     * The database methods of this class neither read nor write this field.
     */
    @Expose
    @SerializedName("activ")
    var activ: Int = 1

    /**
     * Reads the row whose optid equals id into this object, taking columns 1 to 5 as idprod, opt,
     * optid, port and price.
     */
    fun getFromBase(id: String, context: Context?): Option {
        val helper = DatabaseHelper(context)
        val db = helper.readableDatabase
        val cursor = db.rawQuery("select * from option where optid=?", arrayOf(id))
        if (cursor.moveToFirst()) {
            pid = cursor.getInt(1)
            opt = cursor.getString(2)
            optid = cursor.getInt(3)
            port = cursor.getInt(4)
            price = cursor.getInt(5)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Scans every option of the product and keeps the last one whose opt text equals the literal
     * checked below. Earlier matches are overwritten, so with two matching rows the second one's
     * values remain.
     */
    fun getByIdProd(id: String, context: Context?): Option {
        val helper = DatabaseHelper(context)
        val db = helper.readableDatabase
        val cursor = db.rawQuery("select * from option where idprod=?", arrayOf(id))
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(2) == "весовой") {
                    pid = cursor.getInt(1)
                    opt = cursor.getString(2)
                    optid = cursor.getInt(3)
                    port = cursor.getInt(4)
                    price = cursor.getInt(5)
                }
            } while (cursor.moveToNext())

        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * The opposite of getByIdProd: it keeps the last option of the product whose opt differs from
     * that literal.
     */
    fun getByIdProdD(id: String, context: Context?): Option {
        val helper = DatabaseHelper(context)
        val db = helper.readableDatabase
        val cursor = db.rawQuery("select * from option where idprod=?", arrayOf(id))
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(2) != "весовой") {
                    pid = cursor.getInt(1)
                    opt = cursor.getString(2)
                    optid = cursor.getInt(3)
                    port = cursor.getInt(4)
                    price = cursor.getInt(5)
                }
            } while (cursor.moveToNext())

        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Upsert keyed on optid: if any row has this optid, the first one returned is updated through
     * its _id in column 0; otherwise a new row is inserted. Any further rows with the same optid
     * are left unchanged.
     */
    fun saveToBase(context: Context?) {
        val helper = DatabaseHelper(context)
        val db = helper.writableDatabase
        val cv = ContentValues()

        cv.put("idprod", pid)
        cv.put("opt", opt)
        cv.put("optid", optid)
        cv.put("port", port)
        cv.put("price", price)

        val curOptions = db.rawQuery("select * from option where optid=?", arrayOf(optid.toString()))
        if (curOptions.moveToFirst()) {
            //обновляем
            db.update("option", cv, "_id=${curOptions.getInt(0)}", null)
        } else {
            //вставляем
            db.insert("option", null, cv)
        }
        curOptions.close()
        db.close()
    }

    /**
     * Writes only the price. When a row with this optid exists, only its price changes; when none
     * exists, the insert adds a row in which price is the only column set.
     */
    fun updatePrice(context: Context?) {
        val helper = DatabaseHelper(context)
        val db = helper.writableDatabase
        val cv = ContentValues()

        cv.put("price", price)

        // The cursor and the database handle are closed, as in the readers.
        val curOptions = db.rawQuery("select * from option where optid=?", arrayOf(optid.toString()))
        if (curOptions.moveToFirst()) {
            //обновляем
            db.update("option", cv, "_id=${curOptions.getInt(0)}", null)
        } else {
            //вставляем
            db.insert("option", null, cv)
        }
        curOptions.close()
        db.close()
    }
}
