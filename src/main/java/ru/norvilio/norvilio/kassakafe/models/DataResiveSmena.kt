/*
 * Saves received shift data: each internet order and each chut save themselves, and the timestamp
 * is stored last through a Timesend record.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DataResiveSmena {

    @SerializedName("inet")
    @Expose
    private var inetOrders: ArrayList<InetOrder>? = null

    @SerializedName("chut")
    @Expose
    private var chuts: ArrayList<Chut>? = null

    @SerializedName("timestamp")
    @Expose
    private val timestamp: String = ""

    fun saveToBase(ctx: Context) {

        inetOrders?.forEach { inet ->
            inet.saveToBase(ctx)
        }

        chuts?.forEach {chut->
            chut.saveToBase(ctx)
        }

        // Runs after both lists, whether or not either was present.
        val tm = Timesend().also {
            it.timestamp = timestamp
        }
        tm.saveToBase(ctx)
    }

}
