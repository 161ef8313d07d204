/*
 * Holds a product id and a quantity read via Gson, and adds that quantity to the SmenaProduct for
 * that product and a given smena.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Make {
    @SerializedName("idprod")
    @Expose
    var idprod: Int = 0

    @SerializedName("col")
    @Expose
    var col: Int = 0

    fun saveToBase(context: Context?, smena: Int) {
        val smenaProduct = SmenaProduct().getFromBase(smena, idprod, context)
        // inCol and closeCol both change by col, so their difference stays the same.
        smenaProduct.inCol = smenaProduct.inCol + col
        smenaProduct.closeCol = smenaProduct.closeCol + col
        smenaProduct.saveToBase(context)
    }
}
