/*
 * Gson maps a JSON response's "token" field into this holder.
 */
package ru.norvilio.norvilio.kassakafe.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RegAnswer{

    @SerializedName("token")
    @Expose
    var token: String = ""
}
