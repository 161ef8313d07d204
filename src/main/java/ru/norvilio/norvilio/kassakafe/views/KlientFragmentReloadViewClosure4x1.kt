/*
 * Spinner listener that copies the selected discount's id into klient.skidkaId, or 0 when nothing
 * is selected.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Skidka

class KlientFragmentReloadViewClosure4x1(private val klient: Klient, private val skidkas: ArrayList<Skidka>) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position must match the order of skidkas.
        klient.skidkaId = skidkas[position].id
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        klient.skidkaId = 0
    }
}
