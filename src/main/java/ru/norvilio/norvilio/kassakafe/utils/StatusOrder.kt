/*
 * Maps a numeric order status to a display label and a color, both recomputed from status on each
 * read and cached in the backing field, so a null or out-of-range status returns the last known
 * result: null text or color 0 if no known status was read yet.
 */
package ru.norvilio.norvilio.kassakafe.utils

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.views.MainActivity

class StatusOrder {

    var mainActivity:MainActivity? = null
    var status: Int? = null

    // keeps the last resolved text when the status is unknown
    var textStatus:String? = null
        get() {
            // Example: status 4 yields "готов к выдаче", while status 11 matches no branch and
            // keeps the previous text.
            when(status){
                0 -> { field = "новый" }
                1 -> { field = "принят" }
                2 -> { field = "коррекция" }
                3 -> { field = "приготовление" }
                4 -> { field = "готов к выдаче" }
                5 -> { field = "доставка" }
                6 -> { field = "завершен" }
                7 -> { field = "возврат" }
                8 -> { field = "отменен покупателем" }
                9 -> { field = "отменен продавцом" }
                10 -> { field = "списание продукции" }
            }
            return field
        }
        private set

    // keeps the last resolved (or set) color when the status is unknown
    var color: Int = 0
        get() {
            // A known status dereferences mainActivity with !!, so it must be set before color is
            // read; status 10 reuses the status9 color resource.
            when(status){
                0 -> { field = mainActivity!!.getResources().getColor(R.color.status0)}
                1 -> { field = mainActivity!!.getResources().getColor(R.color.status1)}
                2 -> { field = mainActivity!!.getResources().getColor(R.color.status2)}
                3 -> { field = mainActivity!!.getResources().getColor(R.color.status3)}
                4 -> { field = mainActivity!!.getResources().getColor(R.color.status4)}
                5 -> { field = mainActivity!!.getResources().getColor(R.color.status5)}
                6 -> { field = mainActivity!!.getResources().getColor(R.color.status6)}
                7 -> { field = mainActivity!!.getResources().getColor(R.color.status7)}
                8 -> { field = mainActivity!!.getResources().getColor(R.color.status8)}
                9 -> { field = mainActivity!!.getResources().getColor(R.color.status9)}
                10 -> { field = mainActivity!!.getResources().getColor(R.color.status9)}
            }
            return field
        }
}
