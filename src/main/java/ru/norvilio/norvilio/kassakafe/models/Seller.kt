/*
 * Seller holds a seller record as Gson-mapped JSON fields and mirrors it to the local sellers
 * table through DatabaseHelper. The loading methods copy cursor columns by position, either into
 * this object or into new ones, while saveToBase writes them by column name, so both sides must
 * agree on the table layout. A row is found by its sid or sphone column, and updates and deletes
 * then address it through its _id in column 0. Each call opens and closes its own database handle.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Seller{
    @SerializedName("sid")
    @Expose
    var sid: Int = 0
    @SerializedName("name")
    @Expose
    var name: String = ""
    @SerializedName("phone")
    @Expose
    var phone: String = ""
    @SerializedName("numdoc")
    @Expose
    var numdoc: String = ""
    @SerializedName("datedoc")
    @Expose
    var datedoc: String = ""
    /**
     * The JSON key bal and the database column bal both feed this value, which is kept as text.
     */
    @SerializedName("bal")
    @Expose
    var balance: String = ""
    @SerializedName("nds")
    @Expose
    var nds: Int = 0
    @SerializedName("doc")
    @Expose
    var doc: Int = 0
    @SerializedName("sumdoc")
    @Expose
    var sumdoc: Int = 0
    /**
     * Saved to the column sumzak and read back from position 10.
     */
    @SerializedName("sumzakaz")
    @Expose
    var sumzakaz: Int = 0
    /**
     * Has no JSON or database mapping, so none of these methods loads or saves it.
     */
    var vid: String = ""

    /**
     * A null sid is bound as the text "null". When nothing matches, the fields stay unchanged and
     * this object is returned anyway.
     */
    fun getFromBase(sid: Int?, context: Context): Seller {
        val db = DatabaseHelper(context).readableDatabase
        val cursor = db.rawQuery("select * from sellers where sid=?", arrayOf(sid.toString()))
        if (cursor.moveToFirst()) {
            // Column 0 is the row's _id, so reading starts at position 1, and the positions must
            // follow the table's column order.
            this.sid = cursor.getInt(1)
            this.name = cursor.getString(2)
            this.phone = cursor.getString(3)
            this.numdoc = cursor.getString(4)
            this.datedoc = cursor.getString(5)
            this.balance = cursor.getString(6)
            this.nds = cursor.getInt(7)
            this.doc = cursor.getInt(8)
            this.sumdoc = cursor.getInt(9)
            this.sumzakaz = cursor.getInt(10)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Fills this object from the first row whose sphone equals phone exactly, and any later
     * matches are ignored.
     */
    fun findByPhone(phone: String, context: Context):Seller{
        val db= DatabaseHelper(context).readableDatabase
        val cursor=db.rawQuery("select * from sellers where sphone=?", arrayOf(phone))
        if (cursor.moveToFirst()) {
            sid =cursor.getInt(1)
            name = cursor.getString(2)
            this.phone =cursor.getString(3)
            numdoc = cursor.getString(4)
            datedoc = cursor.getString(5)
            balance = cursor.getString(6)
            nds = cursor.getInt(7)
            doc = cursor.getInt(8)
            sumdoc = cursor.getInt(9)
            sumzakaz = cursor.getInt(10)
        }
        cursor.close()
        db.close()
        return this
    }

    /**
     * Finds the row by this sid and then deletes it by its _id, so only the first match is
     * removed, and no match means nothing is deleted.
     */
    fun deleteFromBase(context: Context){
        val db = DatabaseHelper(context).readableDatabase
        val cursor = db.rawQuery("select * from sellers where sid=?", arrayOf(this.sid.toString()))
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.delete("sellers", "_id = ${id}", null)
        }
        cursor.close()
        db.close()
    }

    /**
     * Works as an upsert keyed on sid: the first row with this sid is updated through its _id,
     * otherwise a new row is inserted. Unlike Room, no value is overridden on insert.
     */
    fun saveToBase(context: Context){
        val db = DatabaseHelper(context).writableDatabase
        val cv = ContentValues()
        cv.put("sid", this.sid)
        cv.put("sname", this.name)
        cv.put("sphone", this.phone)
        cv.put("numdoc", this.numdoc)
        cv.put("datedoc", this.datedoc)
        cv.put("bal", this.balance)
        cv.put("nds", this.nds)
        cv.put("doc", this.doc)
        cv.put("sumdoc", this.sumdoc)
        cv.put("sumzak", this.sumzakaz)

        val cursor = db.rawQuery("select * from sellers where sid=?", arrayOf(this.sid.toString()))
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(0)
            db.update("sellers", cv, "_id = ${id}", null)
        }
        else
            db.insert("sellers",null,cv)
        cursor.close()
        db.close()
    }

    companion object {
        @JvmStatic
        fun getFromBaseList(context:Context):ArrayList<Seller>{
            val db=DatabaseHelper(context).readableDatabase
            val  returnSellers: ArrayList<Seller> = arrayListOf()
            val cursor=db.rawQuery("select * from sellers", null)
            // Uses the same column positions as getFromBase, and an empty table gives an empty
            // list.
            if (cursor.moveToFirst()) {
                do {
                    val seller = Seller()
                    seller.sid = cursor.getInt(1)
                    seller.name = cursor.getString(2)
                    seller.phone = cursor.getString(3)
                    seller.numdoc = cursor.getString(4)
                    seller.datedoc = cursor.getString(5)
                    seller.balance = cursor.getString(6)
                    seller.nds = cursor.getInt(7)
                    seller.doc = cursor.getInt(8)
                    seller.sumdoc = cursor.getInt(9)
                    seller.sumzakaz = cursor.getInt(10)
                    returnSellers.add(seller)
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.close()
            return returnSellers
        }
    }
}
