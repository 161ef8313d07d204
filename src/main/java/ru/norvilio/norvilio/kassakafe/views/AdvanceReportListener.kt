/*
 * Handles selection on a spinner of podotchets: the chosen entry's id goes into fragment.kassa and
 * fragment.limitOutput is raised to fragment.vKasseRub.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView

import ru.norvilio.norvilio.kassakafe.models.Personal

class AdvanceReportListener internal constructor(
    private val podotchets: ArrayList<Personal>,
    private val fragment: OperationFragment) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is not an entry, so position n maps to podotchets[n - 1], e.g. position 3
        // picks podotchets[2]. Position 0 changes nothing.
        if (podotchets.size > 0 && position > 0) {
                fragment.kassa.idKontragent = podotchets[position - 1].id
                fragment.limitOutput = fragment.vKasseRub
                fragment.etKomment.visibility = View.VISIBLE
        }
    }

    /**
     * With no selection, the first entry's id is used and the limit is zeroed.
     */
    override fun onNothingSelected(arg0: AdapterView<*>?) {
        if (podotchets.size > 0) {
            fragment.kassa.idKontragent = podotchets[0].id
            fragment.limitOutput = 0
        }
    }
}
