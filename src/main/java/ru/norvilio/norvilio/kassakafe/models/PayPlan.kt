/*
 * Maps rows of the payplan table to PayPlan objects and back, and the Gson annotations let the
 * same fields serialize to the JSON keys id, idpers, sum and vid. Every method opens its own
 * DatabaseHelper, runs one query, reads cursor columns by position and then closes the cursor and
 * the database. Column 0 is the row key _id, which targets updates and deletes. Column 1 (pid) is
 * copied into id, so id matches rows by pid rather than by the local key. Instance methods read,
 * save or delete the current object; companion methods return sums, objects, lists or
 * parenthesized id strings.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class PayPlan {

    @SerializedName("id")
    @Expose
    var id = 0

    @SerializedName("idpers")
    @Expose
    var idpers = 0

    @SerializedName("sum")
    @Expose
    var sum = 0

    @SerializedName("vid")
    @Expose
    var vid = ""

    fun getFromBase(idpers:Int, parent:Int, context:Context):PayPlan{
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.readableDatabase
        // When several rows match idpers and vid, the first row wins; when none match, this object
        // keeps whatever field values it already had.
        var c = database.rawQuery("select * from payplan where idpers = ? and vid = ? ", arrayOf(idpers.toString(), parent.toString()))
        if(c.moveToFirst()){
            id = c.getInt(1)
            this.idpers = c.getInt(2)
            sum = c.getInt(3)
            this.vid = c.getString(4)
        }
        c.close()
        database.close()
        return this
    }

    /**
     * Works as an upsert keyed on pid: an existing row with pid equal to id is updated, otherwise
     * a new row is inserted with the same values.
     */
    fun saveToBase(context: Context){
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.writableDatabase
        var cv = ContentValues().apply {
            put("pid", id)
            put("idpers", idpers)
            put("sum", sum)
            put("vid", vid)
        }
        var c = database.rawQuery("select * from payplan where pid = ? ", arrayOf(id.toString()))
        if(c.moveToFirst()){
            // The update targets the _id of the first row found, so if several rows share one pid,
            // only that first row changes.
            database.update("payplan",cv," _id= " + c.getInt(0), null)
        } else {
            database.insert("payplan",null,cv)
        }
        c.close()
        database.close()
    }

    fun deleteFromBase(context:Context){
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.writableDatabase
        // Does nothing when no row has this pid; otherwise removes only the first matching row,
        // found through its _id.
        var c = database.rawQuery("select * from payplan where pid = ? ", arrayOf(id.toString()))
        if(c.moveToFirst()){
             database.delete("payplan", "_id = ?", arrayOf(c.getInt(0).toString()))
        }
        c.close()
        database.close()
    }

    companion object {

        /**
         * Reads sum from the first row for the person whatever its vid, and returns 0 when the
         * person has no rows.
         */
        fun getSumPay(idpers:Int, context:Context):Int{
            var sum = 0
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where idpers =? ", arrayOf(idpers.toString()))
            if(c.moveToFirst()){
                //получение ставки
                sum = c.getInt(3)
            }
            c.close()
            database.close()
            return sum
        }

        /**
         * When no row exists, the result is a fresh PayPlan with id 0, sum 0 and an empty vid, not
         * null.
         */
        fun getFirstPay(idpers:Int, context:Context):PayPlan {
            val pay = PayPlan()
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where idpers =? ", arrayOf(idpers.toString()))
            if(c.moveToFirst()){
                //собираем объект
                pay.id = c.getInt(1)
                pay.idpers = c.getInt(2)
                pay.sum = c.getInt(3)
                pay.vid = c.getString(4)
            }
            c.close()
            database.close()
            return pay
        }


        fun getFromBaseList(context:Context):ArrayList<PayPlan>{
            // Returns every row in cursor order; an empty table gives an empty list.
            var list = arrayListOf<PayPlan>()
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan", null)
            if(c.moveToFirst()){ do {
                //собираем объект
                val pay = PayPlan()
                pay.id = c.getInt(1)
                pay.idpers = c.getInt(2)
                pay.sum = c.getInt(3)
                pay.vid = c.getString(4)
                list.add(pay)
            } while (c.moveToNext())
            }
            c.close()
            database.close()
            return list
        }

        /**
         * список сотрудников, которые в текущей базе имеют СТАВКУ
         */
        fun getPayListPersonal(context:Context):String{
            // Builds a parenthesized id list: for idpers 5 and 7 the loop gives "(5, 7, ", and
            // dropping the last two characters gives "(5, 7)". With no rows the string is just
            // "(", its length 1 skips the trim, and the result is "()". An idpers that appears in
            // several rows is repeated.
            var payList ="("
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where vid =? ", arrayOf("1"))
            if(c.moveToFirst()){
                do {
                    //добавляем id сотрудника
                    payList += c.getInt(2).toString() + ", "
                } while (c.moveToNext())
            }
            if(payList.length > 2){
                payList = payList.substring(0, payList.length-2)
            }
            payList += ")"
            c.close()
            database.close()
            return payList
        }

        fun getPayListSeller(context:Context):String{
            // Same construction as getPayListPersonal, but it collects idpers from rows whose vid
            // is "2".
            var payList ="("
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where vid =? ", arrayOf("2"))
            if(c.moveToFirst()){
                do {
                    //добавляем id сотрудника
                    payList += c.getInt(2).toString() + ", "
                } while (c.moveToNext())
            }
            if(payList.length > 2){
                payList = payList.substring(0, payList.length-2)
            }
            payList += ")"
            c.close()
            database.close()
            return payList
        }

        fun getPayListBuyer(context:Context):String{
            // Same construction as getPayListPersonal, but it collects idpers from rows whose vid
            // is "3".
            var payList ="("
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where vid =? ", arrayOf("3"))
            if(c.moveToFirst()){
                do {
                    //добавляем id сотрудника
                    payList += c.getInt(2).toString() + ", "
                } while (c.moveToNext())
            }
            if(payList.length > 2){
                payList = payList.substring(0, payList.length-2)
            }
            payList += ")"
            c.close()
            database.close()
            return payList
        }

        /**
         * ставки сотрудника указанного типа
         */
        fun getPayListByIdPers(persId:Int, vid:Int, context:Context):ArrayList<PayPlan>{
            // Both numbers are passed as text, and every matching row becomes a new PayPlan; no
            // match gives an empty list.
            var list = arrayListOf<PayPlan>()
            val dbHelper = DatabaseHelper(context)
            val database = dbHelper.readableDatabase
            var c = database.rawQuery("select * from payplan where vid =? and idpers =? ", arrayOf(vid.toString(), persId.toString()))
            if(c.moveToFirst()){
                do {
                    //собираем объект
                    val pay = PayPlan()
                    pay.id = c.getInt(1)
                    pay.idpers = c.getInt(2)
                    pay.sum = c.getInt(3)
                    pay.vid = c.getString(4)
                    list.add(pay)
                } while (c.moveToNext())
            }
            c.close()
            database.close()
            return list
        }

    }
}
