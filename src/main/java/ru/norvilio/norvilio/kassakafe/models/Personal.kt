/*
 * Holds one staff record, filled either by Gson from JSON through the @SerializedName keys or from
 * the local SQLite table personal through DatabaseHelper. Every read runs select * and copies
 * columns by position, so the mapping depends on the table's column order: 0 is the row key _id,
 * 11 is idpers, 12 is otchet and 13 is inn. Instance methods load into this object or write from
 * it, while the companion builds fresh lists filtered by post code, group flag, parent, date or a
 * set of ids. Each method opens its own database handle and closes it and its cursor before
 * returning, so no connection is shared between calls.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper
import ru.norvilio.norvilio.kassakafe.utils.DateUtils

class Personal {
    /**
     * Holds the staff id; in the database it lives in the idpers column, not in the _id row key,
     * which the write methods use only to target updates and deletes.
     */
    @SerializedName("id")
    @Expose
    var id = 0
    var isgroup = 0
    @SerializedName("parent")
    @Expose
    var parent = 0
    @SerializedName("login")
    @Expose
    var login: String? = ""
    @SerializedName("pas")
    @Expose
    var password: String? = ""
    /**
     * Post code kept as text; isWaiter and isManager compare it with fixed strings, while the SQL
     * filters compare the column with numbers.
     */
    @SerializedName("post")
    @Expose
    var post: String = ""
    @SerializedName("fname")
    @Expose
    var firstName: String = ""
    @SerializedName("lname")
    @Expose
    var lastName: String = ""
    var passport: Int? = 0
    @SerializedName("phone")
    @Expose
    var phone: String = ""
    /**
     * Set only on insert, to the current time as yyyy-MM-dd HH:mm:ss; updates leave the stored
     * value unchanged.
     */
    var dateReg: String = ""
    /**
     * Text flag; getFromBaseListPodotchet matches it against the exact string True, so a spelling
     * such as true is not selected.
     */
    @SerializedName("otchet")
    @Expose
    var otchet: String = ""
    @SerializedName("inn")
    @Expose
    var inn: String = ""

    /**
     * True only when post is exactly the string 4; a value such as 04, or 4 with spaces around it,
     * gives false.
     */
    fun isWaiter(): Boolean {
        var result = false
        if (post == "4") {
            result = true
        }
        return result
    }

    // Методы для работы с базой данных SQLite
    fun getFromBase(id: Int, context: Context): Personal {
        // Fills this object from the first row whose idpers equals id and returns this; with no
        // match every field keeps its previous value, so a fresh Personal() comes back with id 0
        // and empty strings.
        val databaseHelper = DatabaseHelper(context)
        val database = databaseHelper.readableDatabase
        val cursor = database.rawQuery("select * from personal where idpers=?",
                arrayOf(id.toString()))

        if (cursor.moveToFirst()) {
            // Column 11 is idpers; column 0 is the internal _id and is never copied into the
            // object.
            this.id = cursor.getInt(11) // Поле idpers
            // A null login or password becomes an empty string, while the other text columns are
            // assigned as read.
            this.login = cursor.getString(1) ?: ""
            this.password = cursor.getString(2) ?: ""
            this.post = cursor.getString(3)
            this.firstName = cursor.getString(4)
            this.lastName = cursor.getString(5)
            this.passport = cursor.getInt(6)
            this.phone = cursor.getString(7)
            this.parent = cursor.getInt(8)
            this.isgroup = cursor.getInt(9)
            this.dateReg = cursor.getString(10)
            this.otchet = cursor.getString(12)
            this.inn = cursor.getString(13)
        }

        // Both the cursor and the database are closed here, so the returned object holds no live
        // reference to either.
        cursor.close()
        database.close()
        return this
    }

    /**
     * Same loading as getFromBase but keyed by phone; when several rows share the phone, only the
     * first row the query returns is used.
     */
    fun getFromBaseByPhone(phone: String, context: Context): Personal {
        val databaseHelper = DatabaseHelper(context)
        val database = databaseHelper.readableDatabase
        val cursor = database.rawQuery("select * from personal where phone=?", arrayOf(phone))

        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(11) // Поле idpers
            this.login = cursor.getString(1) ?: ""
            this.password = cursor.getString(2) ?: ""
            this.post = cursor.getString(3)
            this.firstName = cursor.getString(4)
            this.lastName = cursor.getString(5)
            this.passport = cursor.getInt(6)
            this.phone = cursor.getString(7)
            this.parent = cursor.getInt(8)
            this.isgroup = cursor.getInt(9)
            this.dateReg = cursor.getString(10)
            this.otchet = cursor.getString(12)
            this.inn = cursor.getString(13)
        }

        cursor.close()
        database.close()
        return this
    }

    /**
     * Writes this object keyed by phone: every existing row with that phone is updated, and if
     * there is none a single new row is inserted.
     */
    fun saveToBase(context: Context) {
        val databaseHelper = DatabaseHelper(context)
        // Loads the cafe record first so that its own phone can be kept out of the personal table.
        val cafe = Cafe().getFromBase(context)

        // When this phone equals the cafe phone, nothing is written at all, neither update nor
        // insert.
        if (cafe.phone == this.phone) {
            // Запись с телефоном самого кафе не сохраняем
        } else {
            val database = databaseHelper.writableDatabase
            // Columns written on both update and insert; passport, isgroup and datereg are not in
            // this set, so an update keeps their stored values.
            val values = ContentValues().apply {
                put("login", login ?: "")
                // The property password goes to the column passw, which is column 2 that the read
                // methods copy back into password.
                put("passw", password ?: "")
                put("post", post)
                put("fname", firstName)
                put("lname", lastName)
                put("phone", phone)
                put("parent", parent)
                put("idpers", id)
                put("otchet", otchet)
                put("inn", inn)
            }
            // The lookup by phone only decides between the update branch and the insert branch
            // below; the values are already built.
            val cursor = database.rawQuery("select * from personal where phone=?", arrayOf(phone))

            // Each matching row is updated through its _id from column 0, so when two rows share a
            // phone, both receive the same values, idpers included.
            if (cursor.moveToFirst()) {
                do {
                    val idRow = cursor.getInt(0)
                    database.update("personal", values, "_id = $idRow", null)
                } while (cursor.moveToNext())
            } else {
                // New rows always start as non-group (isgroup 0) and get the registration time,
                // which the update branch never touches.
                values.put("isgroup", 0)
                values.put("datereg", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"))
                database.insert("personal", null, values)
            }

            cursor.close()
            database.close()
        }
    }

    /**
     * Same upsert keyed by idpers instead of phone and without the cafe phone check; a found row
     * is updated through its _id, otherwise a row is inserted with isgroup 0 and the current
     * datereg.
     */
    fun saveToBaseByID(context: Context) {
        val databaseHelper = DatabaseHelper(context)
        val database = databaseHelper.writableDatabase
        val values = ContentValues().apply {
            put("login", login ?: "")
            put("passw", password ?: "")
            put("post", post)
            put("fname", firstName)
            put("lname", lastName)
            put("phone", phone)
            put("parent", parent)
            put("idpers", id)
            put("otchet", otchet)
            put("inn", inn)
        }
        val cursor = database.rawQuery("select * from personal where idpers=?", arrayOf(id.toString()))

        if (cursor.moveToFirst()) {
            // Only the first matching row is updated here, unlike saveToBase, which loops over
            // every match.
            val idRow = cursor.getInt(0)
            database.update("personal", values, "_id = $idRow", null)
        } else {
            values.put("isgroup", 0)
            values.put("datereg", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"))
            database.insert("personal", null, values)
        }

        cursor.close()
        database.close()
    }

    /**
     * Deletes the first row whose idpers equals this.id, addressing it by its _id; with no match
     * nothing happens.
     */
    fun deleteFromBase(context: Context) {
        val databaseHelper = DatabaseHelper(context)
        val database = databaseHelper.writableDatabase
        val cursor = database.rawQuery("select * from personal where idpers=?", arrayOf(id.toString()))

        if (cursor.moveToFirst()) {
            val idRow = cursor.getInt(0)
            // The limit is checked on idpers read from the row, not on this.id; for example idpers
            // 4 is kept and idpers 5 is deleted.
            if (cursor.getInt(11) > 4) { // Записи с idpers не больше 4 не удаляются
                database.delete("personal", "_id = ?", arrayOf(idRow.toString()))
            }
        }

        cursor.close()
        database.close()
    }

    /**
     * True for post codes 0, 8, 12 and 13 only; the comparison is on exact strings, so 4, the
     * waiter code, gives false.
     */
    fun isManager(): Boolean {
        return when (post) {
            "0", "8", "12", "13" -> true
            else -> false
        }
    }

    /**
     * Each companion method returns a new ArrayList, empty when no row matches, and closes the
     * cursor and database before returning.
     */
    companion object {
        // Функции, возвращающие ArrayList<Personal>
        @JvmStatic
        fun getFromBaseList(context: Context): ArrayList<Personal> {
            // Returns every row of personal, group rows included, in whatever order SQLite returns
            // them.
            val databaseHelper = DatabaseHelper(context)
            val list = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            val cursor = database.rawQuery("select * from personal", null)

            // moveToFirst returns false for an empty result, so the do-while is skipped and no row
            // is read from an empty cursor.
            if (cursor.moveToFirst()) {
                do {
                    // Each row gets its own new Personal, so list entries share no state.
                    val personal = Personal().apply {
                        id = cursor.getInt(11) // Поле idpers
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        @JvmStatic
        fun getListByParent(context: Context, id_parent: Int): ArrayList<Personal> {
            // Rows whose parent equals id_parent, sorted by last name ascending; unlike most other
            // lists it does not filter on isgroup, so group rows come back too.
            val databaseHelper = DatabaseHelper(context)
            val database = databaseHelper.readableDatabase
            val list = ArrayList<Personal>()
            val cursor = database.rawQuery("select * from personal where parent = ? order by lname asc ",
                    arrayOf(id_parent.toString()))

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        @JvmStatic
        fun getFromBaseListPersonalByDate(context: Context, date: String): ArrayList<Personal> {
            // Non-group rows registered after date. The comparison is on text, so it follows time
            // order only when date uses the same yyyy-MM-dd HH:mm:ss layout written at insert; a
            // date with only the day part also works, because a longer string with the same prefix
            // sorts after it, so rows from that day are included.
            val databaseHelper = DatabaseHelper(context)
            val database = databaseHelper.readableDatabase
            val list = ArrayList<Personal>()
            val cursor = database.rawQuery("select * from personal where isgroup = 0 and datereg > ?",
                    arrayOf(date))

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }
        fun getFromBaseListOperators(context: Context): ArrayList<Personal> {
            val databaseHelper = DatabaseHelper(context)
            val list = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            // Non-group rows with post 0, 1, 3, 7, 8, 11, 12 or 13; this covers all four manager
            // codes from isManager plus 1, 3, 7 and 11.
            val cursor = database.rawQuery("select * from personal where isgroup = 0 and post in (0, 1, 3, 7, 8, 11, 12, 13)", null)

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        fun getFromBaseListWaiters(context: Context): ArrayList<Personal> {
            val databaseHelper = DatabaseHelper(context)
            val list = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            // Same code as isWaiter, post 4, with group rows also excluded.
            val cursor = database.rawQuery("select * from personal where isgroup = 0 and post = 4", null)

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        @JvmStatic
        fun getFromBaseListDeliverer(context: Context): ArrayList<Personal> {
            val databaseHelper = DatabaseHelper(context)
            val list = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            // Non-group rows with post code 16 only.
            val cursor = database.rawQuery("select * from personal where isgroup = 0 and post = 16", null)

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        fun getFromBaseListPodotchet(context: Context): ArrayList<Personal> {
            val databaseHelper = DatabaseHelper(context)
            val list = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            // Both values are bound as text, so a row matches only when isgroup is 0 and otchet
            // holds exactly True.
            val cursor = database.rawQuery("select * from personal where isgroup = ? and otchet = ?",
                    arrayOf("0", "True"))

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list
        }

        fun getFromBaseByList(context: Context, list: String): ArrayList<Personal> {
            val databaseHelper = DatabaseHelper(context)
            val list1 = ArrayList<Personal>()
            val database = databaseHelper.readableDatabase
            // Accepts a text list such as (1, '2', "3"): the outer brackets are removed, items are
            // split on commas, spaces and quotes are trimmed and blanks are dropped, giving 1, 2
            // and 3.
            val ids = list.trim().removePrefix("(").removeSuffix(")")
                    .split(",")
                    .map { it.trim().trim('\'', '"') }
                    .filter { it.isNotEmpty() }
            // One ? per id, so three ids give idpers in (?, ?, ?) and the ids are bound as
            // parameters instead of being pasted into the SQL.
            val placeholders = ids.joinToString(", ") { "?" }
            // The argument array begins with 0 for the isgroup placeholder and then the ids in
            // order, for example 0, 1, 2, 3, matching the order of the placeholders.
            val cursor = database.rawQuery("select * from personal where isgroup = ? and idpers in ($placeholders)",
                    arrayOf("0") + ids.toTypedArray())

            if (cursor.moveToFirst()) {
                do {
                    val personal = Personal().apply {
                        id = cursor.getInt(11)
                        login = cursor.getString(1) ?: ""
                        password = cursor.getString(2) ?: ""
                        post = cursor.getString(3)
                        firstName = cursor.getString(4)
                        lastName = cursor.getString(5)
                        passport = cursor.getInt(6)
                        phone = cursor.getString(7)
                        parent = cursor.getInt(8)
                        isgroup = cursor.getInt(9)
                        dateReg = cursor.getString(10)
                        otchet = cursor.getString(12)
                        inn = cursor.getString(13)
                    }
                    list1.add(personal)
                } while (cursor.moveToNext())
            }

            cursor.close()
            database.close()
            return list1
        }

        // Функции, возвращающие фамилию
        @JvmStatic
        fun getPersonalLastName(id: Int, context: Context): String {
            // Returns column 5 of the first non-group row with that idpers, or an empty string
            // when none matches, so a missing person and an empty surname look the same to
            // callers.
            val databaseHelper = DatabaseHelper(context)
            val database = databaseHelper.readableDatabase
            val cursor = database.rawQuery("select * from personal where isgroup = 0 and idpers = ? ",
                    arrayOf(id.toString()))

            val lastName: String = if (cursor.moveToFirst()) cursor.getString(5) else ""

            cursor.close()
            database.close()
            return lastName
        }
    }
}
