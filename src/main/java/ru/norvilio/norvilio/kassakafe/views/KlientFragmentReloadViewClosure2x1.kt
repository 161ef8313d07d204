/*
 * Spinner listener that stores the chosen discount's id from skidkas into newklient.skidkaId.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Skidka

class KlientFragmentReloadViewClosure2x1(private val newklient: Klient, private val skidkas: ArrayList<Skidka>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?,  view: View?, pos: Int, id: Long) {
        // pos indexes skidkas directly, so spinner items must follow the same order.
        newklient.skidkaId = skidkas[pos].id
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {
        newklient.skidkaId = 0
    }
}
