/*
 * DataResive receives the cafe catalog as JSON through Gson and writes it into the local SQLite
 * tables opened by DatabaseHelper. saveToBase inserts every list as new rows. updateBase matches
 * existing rows by their ids and updates or inserts them, and it fully replaces the end dates, pay
 * plans and actions. Both methods first load the stored Cafe, use its warehouse for products
 * marked "z", and then copy stat and ipcook (and, in saveToBase only, crpt) back onto it and save
 * it. clearUpdatedBase empties exactly the eleven tables that saveToBase fills, and clearAllBase
 * also wipes the sales, shift and staff tables and resets Smena and Kassa. saveToBase does no
 * lookups of existing rows, so the tables need to be emptied before it runs.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class DataResive {
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    /**
     * Read with !! near the end of both save methods, so a payload without "ipcook" throws only
     * after the earlier tables have been written.
     */
    @Expose
    @SerializedName("ipcook")
    private var ipcook: String? = null

    /**
     * Only the exact string "False" turns the cafe's stat off. Any other value, including a
     * missing key (null), turns it on: null != "False" is true.
     */
    @Expose
    @SerializedName("stat")
    private var stat: String? = null

    @Expose
    @SerializedName("ver")
    var ver: String? = null
        private set

    @Expose
    @SerializedName("prices")
    var options: ArrayList<Option>? = null

    @Expose
    @SerializedName("cafemenu")
    var cafeMenu: ArrayList<CafeMenu>? = null

    /**
     * Gson sets this by reflection even though it is a val. Only saveToBase copies it to the Cafe,
     * so updateBase leaves the stored crpt as it was.
     */
    @Expose
    @SerializedName("crpt")
    private val crpt: String = ""

    /**
     * When this is null, both save methods skip the act and aprice inserts. updateBase still
     * deletes both tables first, so a payload without actions leaves them empty.
     */
    @Expose
    @SerializedName("actions")
    var actions: ArrayList<Action>? = null
        private set

    @Expose
    @SerializedName("seller")
    private var sellers: ArrayList<Seller>? = null

    @Expose
    @SerializedName("sellerprice")
    private var sellerPrices: ArrayList<SellerPrice>? = null

    @Expose
    @SerializedName("moover")
    private var moovers: ArrayList<Moover>? = null

    @Expose
    @SerializedName("mitems")
    private var moovItems: ArrayList<MoovItem>? = null

    @Expose
    @SerializedName("enddate")
    private var enddate: ArrayList<EndDate>? = null

    @Expose
    @SerializedName("payplan")
    private var payPlans: ArrayList<PayPlan>? = null

    /**
     * This is the only list besides actions that is null-checked before use, so a payload may omit
     * "codes".
     */
    @Expose
    @SerializedName("codes")
    private var barcodes: ArrayList<Barcode>? = null

    /**
     * Writes the whole payload into the items, option, bcode, sellers, selprice, moover, mitem,
     * enddates, payplan, act and aprice tables as plain inserts, then updates the stored Cafe. If
     * it is called twice without clearing, every row is written a second time.
     */
    fun saveToBase(ctx: Context) {
        // The Cafe is loaded before any writes because products whose sklad is "z" take its
        // warehouse, and the method ends by saving stat, cookIp and crpt onto this same object.
        val oldCafe = Cafe().getFromBase(ctx)
        val db = DatabaseHelper(ctx).writableDatabase
        // One ContentValues is reused for every row, so cv.clear() before each row matters.
        // Without it, a group row would carry over the previous product's sale, time, sklad and
        // isum keys.
        val cv = ContentValues()
        val groups = cafeMenu!!
        for (i in groups.indices) {
            val group = groups[i]
            cv.clear()
            // Groups and products share the items table. A group row stores parent as pid with
            // isgroup 1, and each product row stores its group's categoryId as pid with isgroup 0,
            // which builds the menu tree.
            cv.put("siteid", group.categoryId)
            cv.put("pid", group.parent)
            cv.put("isgroup", 1)
            cv.put("name", group.category)
            cv.put("photo", group.photo)
            cv.put("posit", group.pos)
            // coli and colw start at -1 and 0 only on insert. updateBase never sets them, so the
            // counts already stored survive an update.
            cv.put("coli", -1)
            cv.put("colw", 0)
            cv.put("nalog", group.nalog)
            db.insert("items", null, cv)

            val prods = group.products!!
            for (j in prods.indices) {
                val prod = prods[j]
                cv.clear()
                cv.put("siteid", prod.id)
                cv.put("pid", group.categoryId)
                cv.put("isgroup", 0)
                cv.put("name", prod.name)
                cv.put("photo", prod.photo)
                cv.put("posit", prod.pos)
                cv.put("sale", prod.sale)
                cv.put("time", prod.time)
                // "z" takes the cafe's own warehouse
                if (prod.sklad == "z"){
                    // For example, if the stored cafe's sklad is 3, a product sent with sklad "z"
                    // is saved with sklad "3".
                    cv.put("sklad", oldCafe.sklad.toString())
                }else{
                    cv.put("sklad", prod.sklad)
                }

                cv.put("unit", prod.unit)
                cv.put("nds", prod.nds)
                cv.put("prasch", prod.prasch)
                cv.put("srasch", prod.srasch)
                cv.put("make", prod.make)
                cv.put("akcis", prod.akcis)
                cv.put("coli", -1)
                cv.put("colw", 0)
                cv.put("isum", prod.sum)
                // A product takes nalog from its group, not from its own data.
                cv.put("nalog", group.nalog)
                db.insert("items", null, cv)
            }

        }
        val options = options!!
        for (i in options.indices) {
            val option = options[i]
            cv.clear()
            cv.put("idprod", option.pid)
            cv.put("opt", option.opt)
            cv.put("optid", option.optid)
            cv.put("port", option.port)
            cv.put("price", option.price)
            cv.put("activ", option.activ)
            db.insert("option", null, cv)
        }
        if (barcodes != null) {
            for (i in barcodes!!.indices) {
                val bc = barcodes!![i]
                // Barcodes with a null or empty code are skipped, so no blank code rows reach
                // bcode.
                if (!bc.code.isNullOrEmpty()) {
                    cv.clear()
                    cv.put("optid", bc.opt)
                    cv.put("code", bc.code)
                    db.insert("bcode", null, cv)
                }
            }
        }

        for (i in sellers!!.indices) {
            val seller = sellers!![i]
            cv.clear()
            cv.put("sid", seller.sid)
            cv.put("sname", seller.name)
            cv.put("sphone", seller.phone)
            // numdoc and datedoc are written blank for every seller on insert.
            cv.put("numdoc", "")
            cv.put("datedoc", "")
            cv.put("bal", seller.balance)
            db.insert("sellers", null, cv)

        }
        val sprises = sellerPrices!!
        for (i in sprises.indices) {
            val price = sprises[i]
            cv.clear()
            cv.put("sid", price.sid)
            cv.put("pid", price.pid)
            cv.put("spname", price.name)
            cv.put("sprice", price.price)
            cv.put("spricecol", price.pricecol)
            // scol and ssumma start at zero here. updateBase does not put them, so the existing
            // values are kept on update.
            cv.put("scol", 0)
            cv.put("ssumma", 0)
            cv.put("sprod", price.prodid)
            cv.put("rdate", "")
            cv.put("zakaz", price.zakaz)
            db.insert("selprice", null, cv)
        }
        for (i in moovers!!.indices) {
            val moover = moovers!![i]
            cv.clear()
            cv.put("mid", moover.mid)
            cv.put("mname", moover.name)
            cv.put("mphone", moover.phone)
            db.insert("moover", null, cv)
        }

        for (i in moovItems!!.indices) {
            val mt = moovItems!![i]
            cv.clear()
            cv.put("sid", mt.mid)
            cv.put("pid", mt.pid)
            cv.put("mname", mt.name)
            // mcol is zeroed only on insert, and the update path leaves it untouched.
            cv.put("mcol", 0)
            db.insert("mitem", null, cv)
        }

        for (i in enddate!!.indices) {
            val ed = enddate!![i]
            cv.clear()
            cv.put("pid", ed.idprod)
            cv.put("col", ed.col)
            db.insert("enddates", null, cv)
        }

        for (i in payPlans!!.indices) {
            val payPlan = payPlans!![i]
            cv.clear()
            cv.put("pid", payPlan.id)
            cv.put("idpers", payPlan.idpers)
            cv.put("sum", payPlan.sum)
            cv.put("vid", payPlan.vid)
            db.insert("payplan", null, cv)
        }

        if (actions != null) {
            for (action in actions!!) {
                cv.clear()
                cv.put("aid", action.id)
                cv.put("atip", action.tip)
                cv.put("aname", action.name)
                cv.put("astart", action.start)
                cv.put("aend", action.end)
                cv.put("aproc", action.procent)
                cv.put("alevel", action.level)
                db.insert("act", null, cv)
                // Each action writes one act row plus one aprice row per option id in its prices
                // list, and every aprice row is keyed by the action's id in the act column.
                val prices = action.prices
                for (j in prices.indices) {
                    cv.clear()
                    cv.put("act", action.id)
                    cv.put("optid", prices[j])
                    db.insert("aprice", null, cv)
                }
            }
        }
        // The database is closed before the Cafe is saved, and the Cafe is saved through its own
        // saveToBase with only ctx passed in.
        db.close()
        oldCafe.stat = stat != "False"
        oldCafe.cookIp = ipcook!!
        oldCafe.crpt = crpt
        oldCafe.saveToBase(ctx)
    }

    /**
     * Upserts the catalog. For groups, products, options, barcodes, sellers, seller prices, movers
     * and mover items, it looks up an existing row by its key, updates the first match by _id, and
     * otherwise inserts. Rows missing from the payload stay in those tables. End dates, pay plans
     * and actions are instead deleted and rewritten.
     */
    fun updateBase(ctx: Context) {
        val oldCafe = Cafe().getFromBase(ctx)
        val db = DatabaseHelper(ctx).writableDatabase
        val cv = ContentValues()
        val groups = cafeMenu!!
        for (i in groups.indices) {
            val group = groups[i]
            cv.clear()
            cv.put("siteid", group.categoryId)
            cv.put("pid", group.parent)
            cv.put("isgroup", 1)
            cv.put("name", group.category)
            cv.put("photo", group.photo)
            cv.put("posit", group.pos)
            cv.put("nalog", group.nalog)
            // isgroup is part of the match because groups and products share one siteid space. A
            // group with siteid 5 and a product with siteid 5 are different rows.
            val query = db.rawQuery(
                "select * from items where isgroup= 1 and siteid=?",
                arrayOf(group.categoryId.toString())
            )
            if (query.moveToFirst()) {
                // The key comes from the first column of the first matching row read by select *.
                // If several rows match, only that first one is updated.
                db.update("items", cv, "_id=" + query.getInt(0), null)
            } else {
                db.insert("items", null, cv)
            }
            query.close()

            val prods = group.products!!
            for (j in prods.indices) {
                val prod = prods[j]
                cv.clear()
                cv.put("siteid", prod.id)
                cv.put("pid", group.categoryId)
                cv.put("isgroup", 0)
                cv.put("name", prod.name)
                cv.put("photo", prod.photo)
                cv.put("posit", prod.pos)
                cv.put("sale", prod.sale)
                cv.put("time", prod.time)
                // "z" takes the cafe's own warehouse
                if (prod.sklad == "z"){
                    cv.put("sklad", oldCafe.sklad.toString())
                }else{
                    cv.put("sklad", prod.sklad)
                }

                cv.put("unit", prod.unit)
                cv.put("nds", prod.nds)
                cv.put("prasch", prod.prasch)
                cv.put("srasch", prod.srasch)
                cv.put("make", prod.make)
                cv.put("akcis", prod.akcis)
                cv.put("isum", prod.sum)
                cv.put("nalog", group.nalog)
                // Products are matched by siteid alone within isgroup 0. A product that moved to
                // another group keeps its row, and its pid is rewritten to the new categoryId.
                val query1 = db.rawQuery(
                    "select * from items where isgroup= 0 and siteid=?",
                    arrayOf(prod.id.toString())
                )
                if (query1.moveToFirst()) {
                    db.update("items", cv, "_id=" + query1.getInt(0), null)
                } else {
                    db.insert("items", null, cv)
                }
                query1.close()
            }
        }
        val options = options!!

        for (i in options.indices) {
            val option = options[i]
            cv.clear()
            cv.put("idprod", option.pid)
            cv.put("opt", option.opt)
            cv.put("optid", option.optid)
            cv.put("port", option.port)
            cv.put("price", option.price)
            cv.put("activ", option.activ)
            // Options are matched on optid alone, whatever idprod they belong to.
            val query2 = db.rawQuery(
                "select * from option where optid=?",
                arrayOf(option.optid.toString())
            )
            if (query2.moveToFirst()) {
                db.update("option", cv, "_id=" + query2.getInt(0), null)
            } else {
                db.insert("option", null, cv)
            }
            query2.close()
        }


        if (barcodes != null) {
            for (i in barcodes!!.indices) {
                val bc = barcodes!![i]
                if (!bc.code.isNullOrEmpty()) {
                    cv.clear()
                    cv.put("optid", bc.opt)
                    cv.put("code", bc.code)
                    // Barcodes are matched on the code text. A code that now points to a different
                    // option has its optid updated instead of gaining a second row.
                    val q3 = db.rawQuery(
                        "select * from bcode where code = ? ",
                        arrayOf(bc.code)
                    )
                    if (q3.moveToFirst()) {
                        db.update("bcode", cv, "_id=" + q3.getInt(0), null)

                    } else {
                        db.insert("bcode", null, cv)
                    }
                    q3.close()
                }
            }
        }

        for (i in sellers!!.indices) {
            val seller = sellers!![i]
            cv.clear()
            cv.put("sid", seller.sid)
            cv.put("sname", seller.name)
            cv.put("sphone", seller.phone)
            cv.put("numdoc", "")
            cv.put("datedoc", "")
            cv.put("bal", seller.balance)
            // Sellers are matched on sid. Because the update rewrites numdoc and datedoc as blank,
            // any values stored in them are cleared on every update.
            val query4 = db.rawQuery(
                "select * from sellers where sid=?",
                arrayOf(seller.sid.toString())
            )
            if (query4.moveToFirst()) {
                db.update("sellers", cv, "_id = " + query4.getInt(0), null)
            } else {
                db.insert("sellers", null, cv)
            }
            query4.close()
        }

        val sprises = sellerPrices!!
        for (i in sprises.indices) {
            val price = sprises[i]
            cv.clear()
            cv.put("sid", price.sid)
            cv.put("pid", price.pid)
            cv.put("spname", price.name)
            cv.put("sprice", price.price)
            cv.put("spricecol", price.pricecol)
            cv.put("sprod", price.prodid)
            // rdate is reset to blank on update as well as on insert.
            cv.put("rdate", "")
            cv.put("zakaz", price.zakaz)
            // Seller prices are matched on pid alone, while mover items below also include sid in
            // the match.
            val query5 = db.rawQuery(
                "select * from selprice where pid=?",
                arrayOf(price.pid.toString())
            )
            if (query5.moveToFirst()) {
                db.update("selprice", cv, "_id = " + query5.getInt(0), null)
            } else {
                db.insert("selprice", null, cv)
            }
            query5.close()

        }
        for (i in moovers!!.indices) {
            val moover = moovers!![i]
            cv.clear()
            cv.put("mid", moover.mid)
            cv.put("mname", moover.name)
            cv.put("mphone", moover.phone)
            val q = db.rawQuery("select * from moover where mid=?", arrayOf(moover.mid.toString()))
            if (q.moveToFirst()) {
                db.update("moover", cv, "_id = " + q.getInt(0), null)
            } else {
                db.insert("moover", null, cv)
            }
            q.close()
        }
        for (i in moovItems!!.indices) {
            val mt = moovItems!![i]
            cv.clear()
            cv.put("sid", mt.mid)
            cv.put("pid", mt.pid)
            cv.put("mname", mt.name)
            // Mover items are matched on pid and sid, so each mover keeps its own row for a pid.
            val mtq =
                db.rawQuery("select * from mitem where pid=? and sid=?", arrayOf(mt.pid.toString(), mt.mid.toString()))
            if (mtq.moveToFirst()) {
                db.update("mitem", cv, "_id = " + mtq.getInt(0), null)
            } else {
                db.insert("mitem", null, cv)
            }
            mtq.close()

        }

        // End dates are fully replaced. Any product left out of the new list loses its end-date
        // row, unlike the upserted tables above.
        db.execSQL("DELETE FROM enddates")
        for (i in enddate!!.indices) {
            val ed = enddate!![i]
            cv.clear()
            cv.put("pid", ed.idprod)
            cv.put("col", ed.col)
            db.insert("enddates", null, cv)
        }

        // The Cafe is saved here while db is still open. Unlike saveToBase, crpt is not copied, so
        // the stored value stays.
        oldCafe.stat = stat != "False"
        oldCafe.cookIp = ipcook!!
        oldCafe.saveToBase(ctx)

        // Pay plans are wiped and reinserted, so the table mirrors the payload exactly.
        db.execSQL("DELETE FROM payplan")
        for (i in payPlans!!.indices) {
            val payPlan = payPlans!![i]
            cv.clear()
            cv.put("pid", payPlan.id)
            cv.put("idpers", payPlan.idpers)
            cv.put("sum", payPlan.sum)
            cv.put("vid", payPlan.vid)
            db.insert("payplan", null, cv)
        }

        // act and aprice are cleared together so that no aprice row is left pointing at a removed
        // action.
        db.execSQL("DELETE FROM act")
        db.execSQL("DELETE FROM aprice")
        if (actions != null) {
            for (action in actions!!) {
                cv.clear()
                cv.put("aid", action.id)
                cv.put("atip", action.tip)
                cv.put("aname", action.name)
                cv.put("astart", action.start)
                cv.put("aend", action.end)
                cv.put("aproc", action.procent)
                cv.put("alevel", action.level)
                db.insert("act", null, cv)
                val prices = action.prices
                for (j in prices.indices) {
                    cv.clear()
                    cv.put("act", action.id)
                    cv.put("optid", prices[j])
                    db.insert("aprice", null, cv)
                }
            }
        }

        // db is closed here, so the early NullPointerException exits thrown by the !! reads above
        // leave it open.
        db.close()
    }

    companion object {
        @JvmStatic
        fun clearAllBase(ctx: Context) {
            // Empties all 26 listed tables, including orders, basket, shifts, staff and clients,
            // not just the catalog. It then writes fresh Smena and Kassa records built from fixed
            // placeholder arguments, so that those two records exist again after the wipe.
            val dbHelper = DatabaseHelper(ctx)
            val db = dbHelper.writableDatabase
            db.execSQL("DELETE FROM act")
            db.execSQL("DELETE FROM aprice")
            db.execSQL("DELETE FROM items")
            db.execSQL("DELETE FROM option")
            db.execSQL("DELETE FROM sklad")
            db.execSQL("DELETE FROM room")
            db.execSQL("DELETE FROM equipment")
            db.execSQL("DELETE FROM personal")
            db.execSQL("DELETE FROM bcode")
            db.execSQL("DELETE FROM skidka")
            db.execSQL("DELETE FROM markup")
            db.execSQL("DELETE FROM orders")
            db.execSQL("DELETE FROM basket")
            db.execSQL("DELETE FROM chut")
            db.execSQL("DELETE FROM kassa")
            db.execSQL("DELETE FROM klient")
            db.execSQL("DELETE FROM smena")
            db.execSQL("DELETE FROM smenaprod")
            db.execSQL("DELETE FROM sellers")
            db.execSQL("DELETE FROM selprice")
            db.execSQL("DELETE FROM moover")
            db.execSQL("DELETE FROM mitem")
            db.execSQL("DELETE FROM payplan")
            db.execSQL("DELETE FROM enddates")
            db.execSQL("DELETE FROM mark")
            db.execSQL("DELETE FROM tabel")
            // The database is closed before Smena and Kassa save themselves, and each of them is
            // given only ctx.
            db.close()
            val s = Smena(0, "0", 0, 0)
            s.saveToBase(ctx)
            val kassa = Kassa(
                0,
                0,
                "0",
                0,
                "0",
                0,
                0,
                0,
                0,
                0,
                " ",
                1,
                " ",
                " ",
                " ",
                0
            )
            kassa.saveToBase(ctx)
        }

        /**
         * Deletes only the eleven tables that saveToBase and updateBase write, so orders, shifts,
         * cash desk and staff data are kept. Running this before saveToBase keeps its plain
         * inserts from duplicating rows.
         */
        fun clearUpdatedBase(context: Context?) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabase
            db.execSQL("DELETE FROM act")
            db.execSQL("DELETE FROM aprice")
            db.execSQL("DELETE FROM items")
            db.execSQL("DELETE FROM option")
            db.execSQL("DELETE FROM bcode")
            db.execSQL("DELETE FROM sellers")
            db.execSQL("DELETE FROM selprice")
            db.execSQL("DELETE FROM moover")
            db.execSQL("DELETE FROM payplan")
            db.execSQL("DELETE FROM enddates")
            db.execSQL("DELETE FROM mitem")
            db.close()
        }
    }
}
