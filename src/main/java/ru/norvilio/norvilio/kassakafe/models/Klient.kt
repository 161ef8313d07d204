/*
 * Maps one client record between the SQLite table klient, opened through DatabaseHelper, and Gson
 * JSON. Instance lookups by _id, kid or phone fill this object in place and return it. When no row
 * matches, the fields keep their earlier values. The companion builds new lists of Klient from
 * filtered queries. The write methods differ in whether _id is written and whether the date is the
 * current time or dateReg. Each method opens and closes its own database handle, so calls share no
 * connection state.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Klient {
    /**
     * Stored in column kid (cursor index 8); it starts at 0 from the initializer, but the
     * no-argument constructor resets it to -1.
     */
    @SerializedName("kid")
    @Expose
    var kid: Int = 0

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("phone")
    @Expose
    var phone: String = ""

    @SerializedName("dateReg")
    @Expose
    var dateReg: String = ""

    /**
     * Nullable, unlike the other text fields: every read turns a NULL addr column into "" and
     * every write stores "" in place of null.
     */
    @SerializedName("address")
    @Expose
    var address: String? = ""

    /**
     * Row key, column _id (cursor index 0); lookups, deletes and upserts go through it, and a
     * fresh Klient() holds 0 here.
     */
    @SerializedName("id")
    @Expose
    var id: Int = 0

    /**
     * Stored in column inid; getListByParent filters on it, and findOrCreateByPhone gives new rows
     * 3.
     */
    @SerializedName("parent_id")
    @Expose
    var parentId: Int = 0

    /**
     * Stored in column isgr.
     */
    @SerializedName("isgroup")
    @Expose
    var isgroup: Int = 0

    /**
     * Stored in column skid.
     */
    @SerializedName("skidka_id")
    @Expose
    var skidkaId: Int = 0

    @SerializedName("bonus")
    @Expose
    var bonus: Int = 0

    /**
     * Leaves id, parentId, isgroup, skidkaId and bonus at 0 and sets kid to -1; the list builders
     * start from this and overwrite every field.
     */
    constructor() {
        this.kid = -1
        this.name = ""
        this.phone = ""
        this.dateReg = ""
        this.address = ""
    }

    /**
     * Parameters run id, kid, name, phone, parent_id… which is not the table's column order, so
     * callers must follow this list rather than the cursor indexes.
     */
    constructor(
        id: Int,
        kid: Int,
        name: String,
        phone: String,
        parent_id: Int,
        isgroup: Int,
        skidka_id: Int,
        dateReg: String,
        address: String,
        bonus: Int
    ) {
        this.id = id
        this.kid = kid
        this.name = name
        this.phone = phone
        this.parentId = parent_id
        this.isgroup = isgroup
        this.skidkaId = skidka_id
        this.dateReg = dateReg
        this.address = address
        this.bonus = bonus
    }

    /**
     * Loads the row whose _id equals id into this object and returns this; on a miss a fresh
     * Klient comes back with id 0 and kid -1. Columns are read by position, so the code relies on
     * select * yielding _id, klname, phone, inid, isgr, skid, date, addr, kid, bonus in that
     * order.
     */
    fun getFromBase(id: Int, context: Context?): Klient {
        val databaseHelper: DatabaseHelper = DatabaseHelper(context)
        val database: SQLiteDatabase = databaseHelper.readableDatabase
        val cursor: Cursor = database.rawQuery("select * from klient where _id=?", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0)
            this.name = cursor.getString(1)
            this.phone = cursor.getString(2)
            this.parentId = cursor.getInt(3)
            this.isgroup = cursor.getInt(4)
            this.skidkaId = cursor.getInt(5)
            this.dateReg = cursor.getString(6)
            this.address = cursor.getString(7) ?: ""
            this.kid = cursor.getInt(8)
            this.bonus = cursor.getInt(9)
        }
        // Cursor and database are closed before returning, so the returned object holds no
        // database handle.
        cursor.close()
        database.close()
        return this
    }

    /**
     * Same in-place fill as getFromBase but matched on column kid; if several rows share that kid,
     * only the first one the cursor yields is loaded.
     */
    fun getFromBaseByKid(id: Int, context: Context?): Klient {
        val databaseHelper: DatabaseHelper = DatabaseHelper(context)
        val database: SQLiteDatabase = databaseHelper.readableDatabase
        val cursor: Cursor = database.rawQuery("select * from klient where kid=?", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0)
            this.name = cursor.getString(1)
            this.phone = cursor.getString(2)
            this.parentId = cursor.getInt(3)
            this.isgroup = cursor.getInt(4)
            this.skidkaId = cursor.getInt(5)
            this.dateReg = cursor.getString(6)
            this.address = cursor.getString(7) ?: ""
            this.kid = cursor.getInt(8)
            this.bonus = cursor.getInt(9)
        }
        cursor.close()
        database.close()
        return this
    }

    /**
     * Exact phone match, first row only; a miss leaves this unchanged, so callers tell hit from
     * miss by comparing id or kid with their earlier values.
     */
    fun findByPhone(phone1: String, context: Context?): Klient {
        val databaseHelper: DatabaseHelper = DatabaseHelper(context)
        val database: SQLiteDatabase = databaseHelper.readableDatabase
        val cursor: Cursor = database.rawQuery("select * from klient where phone=?", arrayOf(phone1))
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0)
            this.name = cursor.getString(1)
            this.phone = cursor.getString(2)
            this.parentId = cursor.getInt(3)
            this.isgroup = cursor.getInt(4)
            this.skidkaId = cursor.getInt(5)
            this.dateReg = cursor.getString(6)
            this.address = cursor.getString(7) ?: ""
            this.kid = cursor.getInt(8)
            this.bonus = cursor.getInt(9)
        }
        cursor.close()
        database.close()
        return this
    }

    /**
     * Loads the first row with this exact phone, or else inserts one and loads it back. The insert
     * leaves _id to the table, so the second select is what brings the new _id into this.id.
     */
    fun findOrCreateByPhone(phone1: String, name1: String?, context: Context?): Klient {
        val databaseHelper: DatabaseHelper = DatabaseHelper(context)
        val database: SQLiteDatabase = databaseHelper.readableDatabase
        var cursor: Cursor = database.rawQuery("select * from klient where phone=?", arrayOf(phone1))
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0)
            this.name = cursor.getString(1)
            this.phone = cursor.getString(2)
            this.parentId = cursor.getInt(3)
            this.isgroup = cursor.getInt(4)
            this.skidkaId = cursor.getInt(5)
            this.dateReg = cursor.getString(6)
            this.address = cursor.getString(7) ?: ""
            this.kid = cursor.getInt(8)
            this.bonus = cursor.getInt(9)
        } else {
            // A new row gets klname name1, inid 3, zeros for isgr, skid, kid and bonus, an empty
            // addr and the current time as date.
            val contentValues: ContentValues = ContentValues()
            contentValues.put("klname", name1)
            contentValues.put("phone", phone1)
            contentValues.put("inid", 3)
            contentValues.put("isgr", 0)
            contentValues.put("skid", 0)
            contentValues.put(
                "date",
                DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
            )
            contentValues.put("addr", "")
            contentValues.put("kid", 0)
            contentValues.put("bonus", 0)
            database.insert("klient", null, contentValues)
            // The first cursor is closed before the variable is reassigned, because the close at
            // the end of the method only reaches the second one.
            cursor.close()
            cursor = database.rawQuery("select * from klient where phone=?", arrayOf(phone1))
            // If the insert produced no row with this phone, this object stays as it was.
            if (cursor.moveToFirst()) {
                this.id = cursor.getInt(0)
                this.name = cursor.getString(1)
                this.phone = cursor.getString(2)
                this.parentId = cursor.getInt(3)
                this.isgroup = cursor.getInt(4)
                this.skidkaId = cursor.getInt(5)
                this.dateReg = cursor.getString(6)
                this.address = cursor.getString(7) ?: ""
                this.kid = cursor.getInt(8)
                this.bonus = cursor.getInt(9)
            }
        }
        cursor.close()
        database.close()
        return this
    }

    /**
     * Deletes the row whose _id equals this.id after checking that it exists; with no such row
     * nothing happens. The object's fields are left as they were either way.
     */
    fun deleteFromBase(context: Context?) {
        val databaseHelper: DatabaseHelper = DatabaseHelper(context)
        val database: SQLiteDatabase = databaseHelper.readableDatabase
        val cursor: Cursor = database.rawQuery("select * from klient where _id=?", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            database.delete("klient", "_id = " + cursor.getInt(0), null)
        }
        cursor.close()
        database.close()
    }

    /**
     * Upsert that writes this.id into _id and keeps dateReg as the date, so loading with
     * getFromBase and saving back leaves date unchanged. A row with that _id is updated in full;
     * otherwise one is inserted under that same _id.
     */
    fun saveToBase(context: Context?) {
        val sqLiteOpenHelper: DatabaseHelper = DatabaseHelper(context)
        val db: SQLiteDatabase = sqLiteOpenHelper.writableDatabase
        val contentValues: ContentValues = ContentValues()
        contentValues.put("_id", Integer.valueOf(id))
        contentValues.put("klname", name)
        contentValues.put("phone", phone)
        contentValues.put("inid", Integer.valueOf(parentId))
        contentValues.put("isgr", Integer.valueOf(isgroup))
        contentValues.put("skid", Integer.valueOf(skidkaId))
        contentValues.put("addr", address ?: "")
        contentValues.put("kid", Integer.valueOf(kid))
        contentValues.put("bonus", Integer.valueOf(bonus))
        contentValues.put("date", this.dateReg)
        val cursor: Cursor = db.rawQuery("select * from klient where _id=?", arrayOf(id.toString()))
        if (cursor.moveToFirst()) {
            db.update("klient", contentValues, "_id = " + cursor.getInt(0), null)
        } else {
            db.insert("klient", null, contentValues)
        }
        cursor.close()
        db.close()
    }

    /**
     * Upsert keyed on this.id that leaves _id out and stamps the current time, so an insert here
     * gets a table-chosen _id and this.id is not updated. A new entry (id 0) is always inserted,
     * not written over the "--" row _id 0.
     */
    fun setupToBase(context: Context?) {
        val sqLiteOpenHelper: DatabaseHelper = DatabaseHelper(context)
        val db: SQLiteDatabase = sqLiteOpenHelper.writableDatabase
        val contentValues: ContentValues = ContentValues()
        contentValues.put("klname", name)
        contentValues.put("phone", phone)
        contentValues.put("inid", parentId)
        contentValues.put("isgr", isgroup)
        contentValues.put("skid", skidkaId)
        contentValues.put(
            "date",
            DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        )
        contentValues.put("addr", address ?: "")
        contentValues.put("kid", kid)
        contentValues.put("bonus", bonus)
        val cursor: Cursor = db.rawQuery("select * from klient where _id=?", arrayOf(id.toString()))
        // Example: id 7 with row 7 present updates row 7; id 7 with no row 7, or an id of 0 or
        // below, inserts a new row.
        if (id > 0 && cursor.moveToFirst()) {
            db.update("klient", contentValues, "_id = " + cursor.getInt(0), null)
        } else {
            db.insert("klient", null, contentValues)
        }
        cursor.close()
        db.close()
    }

    /**
     * Plain insert under this.id with the current time as date, with no existence check.
     * SQLiteDatabase.insert returns -1 instead of throwing on a clash, and that result is not
     * checked, so an existing _id leaves the table unchanged.
     */
    fun insertToBase(context: Context?) {
        val sqLiteOpenHelper: DatabaseHelper = DatabaseHelper(context)
        val db: SQLiteDatabase = sqLiteOpenHelper.writableDatabase
        val contentValues: ContentValues = ContentValues()
        contentValues.put("_id", Integer.valueOf(id))
        contentValues.put("klname", name)
        contentValues.put("phone", phone)
        contentValues.put("inid", parentId)
        contentValues.put("isgr", isgroup)
        contentValues.put("skid", skidkaId)
        contentValues.put(
            "date",
            DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")
        )
        contentValues.put("addr", address ?: "")
        contentValues.put("kid", kid)
        contentValues.put("bonus", bonus)
        db.insert("klient", null, contentValues)
        db.close()
    }


    companion object {
        @JvmStatic
        fun getListByParent(context: Context?, id_parent: Int): ArrayList<Klient> {
            val databaseHelper: DatabaseHelper = DatabaseHelper(context)
            val database: SQLiteDatabase = databaseHelper.readableDatabase
            val listProduct: ArrayList<Klient> = ArrayList()
            val cursor: Cursor = database.rawQuery("select * from klient where inid = ? order by klname", arrayOf(id_parent.toString()))
            if (cursor.moveToFirst()) {
                do {
                    val klient: Klient = Klient()
                    klient.id = cursor.getInt(0)
                    klient.name = cursor.getString(1)
                    klient.phone = cursor.getString(2)
                    klient.parentId = cursor.getInt(3)
                    klient.isgroup = cursor.getInt(4)
                    klient.skidkaId = cursor.getInt(5)
                    klient.dateReg = cursor.getString(6)
                    klient.address = cursor.getString(7) ?: ""
                    klient.kid = cursor.getInt(8)
                    klient.bonus = cursor.getInt(9)
                    listProduct.add(klient)
                } while (cursor.moveToNext())
            }
            cursor.close()
            database.close()
            return listProduct
        }

        @JvmStatic
        fun getFromBaseList(context: Context?, line: CharSequence, digit: Boolean): ArrayList<Klient> {
            val databaseHelper: DatabaseHelper = DatabaseHelper(context)
            val database: SQLiteDatabase = databaseHelper.readableDatabase
            val listProduct: ArrayList<Klient> = ArrayList()
            if (line.length > 2) {
                var cursor: Cursor
                if (digit) {
                    // line is wrapped in % on both sides for a substring match, e.g. "912" matches
                    // any phone containing 912; a % or _ typed in line acts as a LIKE wildcard.
                    cursor = database.rawQuery("select * from klient where phone like ? order by klname", arrayOf<String>("%" + line + "%"))
                }
                else
                {
                    // SQLite LIKE ignores case only for ASCII letters, so for other alphabets the
                    // typed case must match the stored name.
                    cursor = database.rawQuery("select * from klient where klname like ? order by klname", arrayOf<String>("%" + line + "%"))
                }
                if (cursor.moveToFirst()) {
                    do {
                        val klient: Klient = Klient()
                        klient.id = cursor.getInt(0)
                        klient.name = cursor.getString(1)
                        klient.phone = cursor.getString(2)
                        klient.parentId = cursor.getInt(3)
                        klient.isgroup = cursor.getInt(4)
                        klient.skidkaId = cursor.getInt(5)
                        klient.dateReg = cursor.getString(6)
                        klient.address = cursor.getString(7) ?: ""
                        klient.kid = cursor.getInt(8)
                        klient.bonus = cursor.getInt(9)
                        listProduct.add(klient)
                    } while (cursor.moveToNext())
                }
                // The cursor only exists inside the length branch, so it is closed here, while the
                // database is closed on both paths.
                cursor.close()
            }
            database.close()
            return listProduct
        }

        @JvmStatic
        fun getFromBaseListByDate(context: Context?, date: String): ArrayList<Klient> {
            val databaseHelper: DatabaseHelper = DatabaseHelper(context)
            val database: SQLiteDatabase = databaseHelper.readableDatabase
            val listProduct: ArrayList<Klient> = ArrayList()
            val cursor: Cursor = database.rawQuery("select * from klient where date > ?", arrayOf(date))
            if (cursor.moveToFirst()) {
                do {
                    val klient: Klient = Klient()
                    klient.id = cursor.getInt(0)
                    klient.name = cursor.getString(1)
                    klient.phone = cursor.getString(2)
                    klient.parentId = cursor.getInt(3)
                    klient.isgroup = cursor.getInt(4)
                    klient.skidkaId = cursor.getInt(5)
                    klient.dateReg = cursor.getString(6)
                    klient.address = cursor.getString(7) ?: ""
                    klient.kid = cursor.getInt(8)
                    klient.bonus = cursor.getInt(9)
                    listProduct.add(klient)
                } while (cursor.moveToNext())
            }
            cursor.close()
            database.close()
            return listProduct
        }
    }
}
