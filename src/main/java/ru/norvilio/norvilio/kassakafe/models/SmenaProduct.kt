/*
 * Keeps per-shift stock figures for one product in the smenaprod table: opening, closing, received
 * and written-off counts. Instance methods load a row into the object or write it back. Writing
 * inserts a row when none matches the shift and product pair, and updates the existing row
 * otherwise. Companion methods read one closing count, all closing counts or filtered row lists
 * for a shift. Others recompute or reset columns for a whole shift; the recomputing ones rebuild
 * each object and store it through saveToBase.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

// *** товар за смену
class SmenaProduct {

    // номер смены
    @SerializedName("numSmena")
    @Expose
    var numSmena: Int = 0
    // код товара
    @SerializedName("idProduct")
    @Expose
    var idProduct: Int = 0
    // открытие
    @SerializedName("openCol")
    @Expose
    var openCol: Int = 0
    // закрытие
    @SerializedName("closeCol")
    @Expose
    var closeCol: Int = 0
    // поступило
    @SerializedName("inCol")
    @Expose
    var inCol: Int = 0
    // списано
    @SerializedName("outCol")
    @Expose
    var outCol: Int = 0

    /**
     * Used by the list readers below, which then fill each field from a cursor row.
     */
    constructor() {
        numSmena = 0
        idProduct = 0
        openCol = 0
        closeCol = 0
        inCol = 0
        outCol = 0
    }

    /**
     * Starts a product in a shift with col on hand. Opening and closing both equal col and nothing
     * is received or written off, so close = open + in - out already holds: col 8 gives 8 = 8 + 0
     * - 0.
     */
    constructor(shift: Int, col: Int, idProduct: Int) {
        this.numSmena = shift
        this.idProduct = idProduct
        this.openCol = col
        this.closeCol = col
        this.inCol = 0
        this.outCol = 0
    }

    // получение данных из базы
    fun getFromBase(shift: Int, idProduct: Int, context: Context?): SmenaProduct {

        // Reads the first row for the shift and product pair into this object and returns this, so
        // the call can be chained after a constructor. Cursor columns are read by position: 1
        // shift, 2 product, 3 opening, 4 closing, 5 received, 6 written off.
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.readableDatabase

        val smenaProd = db.rawQuery("select * from smenaprod where smena = " + shift + " and prod = " + idProduct, null)
        if (smenaProd.moveToFirst()) {
            this.numSmena = smenaProd.getInt(1)
            this.idProduct = smenaProd.getInt(2)
            this.openCol = smenaProd.getInt(3)
            this.closeCol = smenaProd.getInt(4)
            this.inCol = smenaProd.getInt(5)
            this.outCol = smenaProd.getInt(6)
        } else {
            // With no row yet, the object becomes an all-zero record for the requested pair rather
            // than keeping values from an earlier call.
            this.numSmena = shift
            this.idProduct = idProduct
            this.openCol = 0
            this.closeCol = 0
            this.inCol = 0
            this.outCol = 0
        }

        smenaProd.close()
        db.close()

        return this
    }

    // сохранение данных в базу
    fun saveToBase(context: Context?) {
        // Upsert keyed on the shift and product pair, not on _id. The object carries no row id, so
        // the row is looked up again on every save.
        val dbHelper = DatabaseHelper(context)
        val db = dbHelper.writableDatabase

        val contentValues = ContentValues()
        contentValues.put("smena", this.numSmena)
        contentValues.put("prod", this.idProduct)
        contentValues.put("spopen", this.openCol)
        contentValues.put("spclose", this.closeCol)
        contentValues.put("spin", this.inCol)
        contentValues.put("spout", this.outCol)

        val smenaProd = db.rawQuery(
            "select * from smenaprod where smena = " + this.numSmena + " and prod = " + this.idProduct,
            null
        )
        // Only the first matching row is updated, found by its _id in column 0. If no row matches,
        // a new row is inserted with these values.
        if (smenaProd.moveToFirst()) {
            val id = smenaProd.getInt(0)
            db.update("smenaprod", contentValues, "_id = $id", null)
        } else {
            db.insert("smenaprod", null, contentValues)
        }
        smenaProd.close()
        db.close()
    }

    companion object {

        // получение остатка
        fun getCol(shift: Int, idProduct: Int, context: Context): Int {
            // Returns the closing count (column 4) for the pair, or 0 when the product has no row
            // in that shift.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            var col = 0

            val smenaProd = db.rawQuery(
                "select * from smenaprod where smena = " + shift + " and prod = " + idProduct,
                null
            )
            if (smenaProd.moveToFirst()) {
                col = smenaProd.getInt(4)
            }

            smenaProd.close()
            db.close()

            return col
        }

        // список остатков
        fun getFullCol(shift: Int, context: Context): HashMap<Int, Int> {
            // Maps product code to closing count for every row of the shift. An empty shift gives
            // an empty map, and if a product has two rows the one read later wins.
            val listPosts = HashMap<Int, Int>()

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val smenaProd =
                db.rawQuery("select * from smenaprod where smena = " + shift, null)
            if (smenaProd.moveToFirst()) {
                do {
                    listPosts[smenaProd.getInt(2)] = smenaProd.getInt(4)
                } while (smenaProd.moveToNext())
            }

            smenaProd.close()
            db.close()

            return listPosts
        }

        // список по смене
        fun getFromBase(shift: Int, context: Context): ArrayList<SmenaProduct> {

            // Only products with something written off in the shift are returned, largest
            // write-off first.
            val listPosts = ArrayList<SmenaProduct>()

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val smenaProd =
                db.rawQuery(
                    "select * from smenaprod where spout > 0  and smena = " + shift + " order by spout DESC",
                    null
                )
            if (smenaProd.moveToFirst()) {
                do {
                    val smenaProduct = SmenaProduct()

                    smenaProduct.numSmena = smenaProd.getInt(1)
                    smenaProduct.idProduct = smenaProd.getInt(2)
                    smenaProduct.openCol = smenaProd.getInt(3)
                    smenaProduct.closeCol = smenaProd.getInt(4)
                    smenaProduct.inCol = smenaProd.getInt(5)
                    smenaProduct.outCol = smenaProd.getInt(6)

                    listPosts.add(smenaProduct)
                } while (smenaProd.moveToNext())
            }

            smenaProd.close()
            db.close()

            return listPosts
        }

        // список по списку
        fun getFromBaseByProducts(
            shift: Int,
            list: String,
            context: Context
        ): ArrayList<SmenaProduct> {
            // list is placed verbatim inside IN (...), so it has to be a comma-separated list of
            // product codes such as "3,7,12". The result follows database order, not the order of
            // list.
            val listPosts = ArrayList<SmenaProduct>()

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val smenaProd = db.rawQuery(
                "select * from smenaprod where smena = " + shift + " and prod in (" + list + ")",
                null
            )

            if (smenaProd.moveToFirst()) {
                do {
                    val smenaProduct = SmenaProduct()

                    smenaProduct.numSmena = smenaProd.getInt(1)
                    smenaProduct.idProduct = smenaProd.getInt(2)
                    smenaProduct.openCol = smenaProd.getInt(3)
                    smenaProduct.closeCol = smenaProd.getInt(4)
                    smenaProduct.inCol = smenaProd.getInt(5)
                    smenaProduct.outCol = smenaProd.getInt(6)

                    listPosts.add(smenaProduct)
                } while (smenaProd.moveToNext())
            }

            smenaProd.close()
            db.close()

            return listPosts
        }

        // обновление в базе данных
        fun updateCloseBySmena(idSmena: Int, context: Context) {
            // Recomputes closing as opening + received - written off for every row of the shift,
            // e.g. 10 + 5 - 3 = 12. The stored closing value (column 4) is not read here. Each
            // object is stored through saveToBase, which finds the row again by shift and product.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val smenaProducts =
                db.rawQuery("select * from smenaprod where smena = " + idSmena, null)

            if (smenaProducts.moveToFirst()) {
                do {
                    val smenaProduct = SmenaProduct()
                    smenaProduct.numSmena = smenaProducts.getInt(1)
                    smenaProduct.idProduct = smenaProducts.getInt(2)
                    smenaProduct.openCol = smenaProducts.getInt(3)
                    smenaProduct.inCol = smenaProducts.getInt(5)
                    smenaProduct.outCol = smenaProducts.getInt(6)
                    smenaProduct.closeCol =
                        smenaProduct.openCol + smenaProduct.inCol - smenaProduct.outCol
                    smenaProduct.saveToBase(context)
                } while (smenaProducts.moveToNext())
            }

            smenaProducts.close()
            db.close()
        }

        // обновление в базе данных
        fun clearOpenBySmena(idSmena: Int, context: Context) {
            // Zeroes opening and received counts for the shift in one statement; closing and
            // written-off counts are left as they are.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

           db.execSQL("UPDATE " +
                    "smenaprod " +
                    "SET spopen = 0, " +
                    "spin = 0 " +
                    "WHERE smena = " +
                    idSmena
            )

            db.close()
        }

        fun updateSaleBySmena(idSmena: Int, context: Context) {
            // Same recomputation as updateCloseBySmena, but limited to rows with a write-off above
            // zero. The shift and the 0 threshold are passed as bound query arguments.
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            val smenaProducts =
                db.rawQuery("select * from smenaprod where smena =? and spout >? ", arrayOf(idSmena.toString(), "0"))

            if (smenaProducts.moveToFirst()) {
                do {
                    val smenaProduct = SmenaProduct()
                    smenaProduct.numSmena = smenaProducts.getInt(1)
                    smenaProduct.idProduct = smenaProducts.getInt(2)
                    smenaProduct.openCol = smenaProducts.getInt(3)
                    smenaProduct.inCol = smenaProducts.getInt(5)
                    smenaProduct.outCol = smenaProducts.getInt(6)
                    smenaProduct.closeCol =
                        smenaProduct.openCol + smenaProduct.inCol - smenaProduct.outCol
                    smenaProduct.saveToBase(context)
                } while (smenaProducts.moveToNext())
            }

            smenaProducts.close()
            db.close()
        }
    }
}
