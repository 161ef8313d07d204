/*
 * Holds one batch received as JSON and stores it in a set order: klients, then inet orders, then
 * chut entries, then stock loads tagged with the smena read from Numerator, and last the batch
 * timestamp through Timesend.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DataResiveOrder {
    @Expose
    @SerializedName("timestamp")
    private val timestamp = ""
    @Expose
    @SerializedName("chut")
    private var chuts: ArrayList<Chut>? = null
    @Expose
    @SerializedName("inet")
    private var inetOrders: ArrayList<InetOrder>? = null
    @Expose
    @SerializedName("prodsklad")
    private var productLoads: ArrayList<ProductLoad>? = null
    @Expose
    @SerializedName("klients")
    private var klients: ArrayList<Klient>? = null

    /**
     * All four lists must be present in the JSON; a missing one stays null and its !! throws
     * before the timestamp is stored, while the saves already done stay in place.
     */
    fun saveToBase(ctx: Context) {
        for (s in this.klients!!) s.saveToBase(ctx)

        for (o in this.inetOrders!!) o.saveToBase(ctx)


        for (c in this.chuts!!) {
            c.saveToBase(ctx)
        }

        val num = Numerator().getFromBase(ctx)
        for (l in this.productLoads!!) l.saveToBase(ctx, num.smena)

        val time = Timesend()
        time.timestamp = this.timestamp
        time.saveToBase(ctx)
    }
}
