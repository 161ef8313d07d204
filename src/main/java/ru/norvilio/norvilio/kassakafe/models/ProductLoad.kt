/*
 * Holds one product's four stock counts, read by Gson from the incol, opencol, outcol and closecol
 * keys, and copies them into the stored SmenaProduct record for the given smena and idprod before
 * saving it.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProductLoad {
    @SerializedName("incol")
    @Expose
    var inCol = 0

    @SerializedName("opencol")
    @Expose
    var openCol = 0

    @SerializedName("outcol")
    @Expose
    var outCol = 0

    @SerializedName("closecol")
    @Expose
    var closeCol = 0

    @SerializedName("idprod")
    @Expose
    var idprod: Int = 0

    fun saveToBase(context: Context?, smena: Int) {
        val sp = SmenaProduct().getFromBase(smena, idprod, context)
        sp.openCol = openCol
        sp.inCol = inCol
        sp.outCol = outCol
        sp.closeCol = closeCol
        sp.saveToBase(context)
    }
}
