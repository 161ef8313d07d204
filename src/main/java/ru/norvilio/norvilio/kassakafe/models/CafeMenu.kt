/*
 * Reads the local items table, where rows with isgroup 1 are categories and rows with isgroup 0
 * are products linked to a category through pid, and turns them into CafeMenu and Item objects.
 * Each companion method opens its own DatabaseHelper, runs one or more rawQuery calls, copies
 * columns into new objects by position and closes its cursors and the database before returning,
 * so callers are handed no open handles. Category lists are ordered by posit. getFullList and
 * getListMenuName run one extra query per category, so their cost grows with the number of
 * categories.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class CafeMenu {

    @Expose @SerializedName("category_id") var categoryId = 0      //ИД категории
    @Expose @SerializedName("parent") var parent = 0                  //ИД родительской категории
    @Expose @SerializedName("pos") var pos = 0                        //Вес отображения категории
    @Expose @SerializedName("category") var category = ""             //Наименование
    @Expose @SerializedName("photo") var photo = ""           //Фото для отображения на Панели
    @Expose @SerializedName("nalog") var nalog = ""               //Налог
    /**
     * Filled only by getFullList, and there each Item carries just id, name and unit.
     */
    @Expose @SerializedName("products") var products: ArrayList<Item> = ArrayList()
    var numObjects = 0

    companion object {
        /**
         * Builds the whole menu in two passes: first every category row ordered by posit, then,
         * for each category, a query for its products ordered by name. Columns are read by
         * position (1 id, 4 weight, 5 name, 10 unit), so any change in the column order of items
         * shifts these values. A category with no products keeps an empty list.
         */
        @JvmStatic
        fun getFullList(context: Context, numSmena: Int?): ArrayList<CafeMenu> {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase

            var c = sd.rawQuery(
                "select * from items where isgroup= 1  order by posit asc ",
                null
            )
            val list = ArrayList<CafeMenu>()
            if (c.moveToFirst()) {
                do {
                    var cat = CafeMenu()
                    cat.categoryId = c.getInt(1)
                    cat.pos = c.getInt(4)
                    cat.category = c.getString(5)
                    list.add(cat)
                } while (c.moveToNext())
            }
            c.close()
            // The variable c is reused here. The category cursor is already closed, and each
            // product cursor is closed at the end of its iteration before the next query replaces
            // it.
            for (i in list.indices) {
                c = sd.rawQuery(
                    "select * from items where isgroup= 0 and pid=? order by name",
                    arrayOf(list[i].categoryId.toString())
                )
                val productList = ArrayList<Item>()
                if (c.moveToFirst()) {
                    do {
                        val product = Item()
                        product.id = c.getInt(1)
                        product.name = c.getString(5)
                        product.unit = c.getString(10)
                        productList.add(product)
                    } while (c.moveToNext())
                }
                list[i].products = productList
                c.close()
            }
            sd.close()
            return list
        }

        /**
         * Cuts a name longer than len down to len - 1 characters. For example, a 10-character name
         * with len 6 becomes its first 5 characters. A name of length len or shorter comes back
         * unchanged.
         */
        fun shortName(name: String, len: Int): String {
            var result = name
            if (name.length > len) {
                result = name.substring(0, len - 1)
            }
            return result
        }

        /**
         * Returns only the categories that have at least one product on the given sklad. For each
         * category row, a second query looks for non-group items with that sklad, pid equal to the
         * category id and make stored as the text False, and the category is kept only when that
         * cursor has rows. Besides id, weight and name, it also copies parent from column 2 and
         * photo from column 6.
         */
        @JvmStatic
        fun getListMenuName(skladId:Int, context: Context): ArrayList<CafeMenu> {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase
            var c = sd.rawQuery(
                "select * from items where isgroup=?  order by posit asc ",
                arrayOf("1")
            )
            val list = ArrayList<CafeMenu>()
            if (c.moveToFirst()) {
                do {
                    val cat = CafeMenu()
                    cat.categoryId = c.getInt(1)
                    cat.parent = c.getInt(2)
                    cat.pos = c.getInt(4)
                    cat.category = c.getString(5)
                    cat.photo = c.getString(6)

                    var c1 = sd.rawQuery(
                        "select * from items where sklad = ? and pid = ? and isgroup = ? and make = ?",
                        arrayOf(skladId.toString(), cat.categoryId.toString(), "0", "False")
                    )

                    if (c1.count > 0) {
                        list.add(cat)
                    }
                    c1.close()
                } while (c.moveToNext())
            }
            c.close()
            sd.close()
            return list
        }

        /**
         * Reads the same category rows and columns as getListMenuName, but with no sklad or
         * product check, so categories without products are included too.
         */
        fun getListMenuSkladName( context: Context): ArrayList<CafeMenu> {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase
            val c = sd.rawQuery(
                    "select * from items where isgroup=?  order by posit asc ",
                    arrayOf("1")
            )
            val list = ArrayList<CafeMenu>()
            if (c.moveToFirst()) {
                do {
                    val cat = CafeMenu()
                    cat.categoryId = c.getInt(1)
                    cat.parent = c.getInt(2)
                    cat.pos = c.getInt(4)
                    cat.category = c.getString(5)
                    cat.photo = c.getString(6)

                    list.add(cat)
                } while (c.moveToNext())
            }
            c.close()
            sd.close()
            return list
        }

        /**
         * The SQL selects every child of parent, groups included. Rows whose column 3 is non-zero
         * are skipped in the loop, so only products reach the list, kept in posit order.
         */
        fun getProductListByCategory(parent: Int, context: Context): ArrayList<Item> {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase
            var c = sd.rawQuery(
                "select * from items where pid=?  order by posit asc ",
                arrayOf(parent.toString())
            )
            val list = ArrayList<Item>()
            if (c.moveToFirst()) {
                do {
                    val groupgood = c.getInt(3)
                    if (groupgood == 0) {
                        val pr = Item()
                        pr.id = c.getInt(1)
                        pr.pos = c.getInt(4)
                        pr.name = c.getString(5)
                        pr.photo = c.getString(6)
                        pr.sale = c.getString(7)
                        pr.time = c.getInt(8)
                        pr.unit = c.getString(10)
                        pr.make = c.getString(14)
                        pr.colWroff = c.getInt(16)
                        pr.colInventar = c.getInt(17)
                        list.add(pr)
                    }
                } while (c.moveToNext())
            }
            c.close()
            sd.close()
            return list
        }

        /**
         * Joins the ids of the category's products into one comma-separated string in posit order.
         * For example, ids 5 and 7 give "5,7" once the trailing comma is cut off. When there are
         * no products, nothing is appended and the result is returned as built.
         */
        fun getProductStringListByCategory(parent: Int, context: Context): String {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase
            var c = sd.rawQuery(
                    "select * from items where pid=?  order by posit asc ",
                    arrayOf(parent.toString())
            )
            var list = ""
            if (c.moveToFirst()) {
                do {
                    val groupgood = c.getInt(3)
                    if (groupgood == 0) {
                        list+=c.getInt(1)
                        list+=","
                    }
                } while (c.moveToNext())
            }
            c.close()
            sd.close()
            // Drops the last comma left by the loop. The length check keeps substring from getting
            // an end index of -1.
            if(list.length>0) {
                list = list.substring(0, (list.length - 1))
            }
            return list
        }

        /**
         * Builds the product list for the cash screen. The SQL narrows rows to the category, the
         * sklad and make equal to the text False, sorted by name. The loop then skips group rows
         * and applies the prasch filter. Column 12 supplies prasch and column 19 supplies nalog.
         */
        @JvmStatic
        fun getKassaProductListByCategory(parent: Int, sklad: Int, context: Context): ArrayList<Item> {
            val database = DatabaseHelper(context)
            var sd = database.readableDatabase
            var c = sd.rawQuery(
                "select * from items where pid = ? and sklad = ? and make = ? order by name asc ",
                arrayOf(parent.toString(), sklad.toString(), "False")
            )
            val list = ArrayList<Item>()
            if (c.moveToFirst()) {
                do {
                    val groupgood = c.getInt(3)
                    if (groupgood == 0) {
                        val pr = Item()
                        pr.id = c.getInt(1)
                        pr.pos = c.getInt(4)
                        pr.name = c.getString(5)
                        pr.photo = c.getString(6)
                        pr.sale = c.getString(7)
                        pr.time = c.getInt(8)
                        pr.unit = c.getString(10)
                        pr.prasch = c.getInt(12)
                        pr.make = c.getString(14)
                        pr.colWroff = c.getInt(16)
                        pr.colInventar = c.getInt(17)
                        // позиции с prasch 3 и выше в список не попадают
                        if (pr.prasch < 3)  list.add(pr)
                        // Set after the add, yet still seen through the list, since the list holds
                        // this same Item object.
                        pr.nalog = c.getString(19)
                    }
                } while (c.moveToNext())
            }
            c.close()
            sd.close()
            return list
        }
    }

}
