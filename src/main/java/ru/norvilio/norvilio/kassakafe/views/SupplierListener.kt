/*
 * Handles selection on the supplier spinner. It first resets the fragment's pay totals, then lists
 * the supplier's pay plans in linPays as tappable TextViews. Each tap toggles a plan in
 * fragment.selectedPays, adjusts sumPay, and recomputes limitOutput as sumPay capped at
 * fragment.vKasseRub, writing it to sumNal and tvNalOper. All this state lives in the fragment, so
 * picking another supplier discards earlier selections.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.Personal

/**
 * Внешний слушатель события для спинера сотрудника
 */
class SupplierListener internal constructor(
    private val postavshiks: ArrayList<Personal>,
    private val fragment: OperationFragment) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is not a supplier, so position n maps to postavshiks[n - 1].
        if (postavshiks.size > 0 && position > 0) {
                fragment.personal = postavshiks[position - 1]
                //taken sums for this personal
                fragment.selectedPays.clear()
                fragment.sumPay = 0
                fragment.limitOutput = 0
                // An empty sumNal blanks tvNalOper until a plan is tapped.
                fragment.sumNal = ""
                fragment.tvNalOper.text = fragment.sumNal
                fragment.kassa.idKontragent = fragment.personal.id
                // The plans are fetched with the fixed argument 2. If none come back, linPays
                // is left empty.
                val payPlans = PayPlan.getPayListByIdPers(fragment.personal.id, 2, fragment.context1)
                // Views from the previous supplier are removed first, so their plans can no longer
                // be tapped.
                fragment.linPays.removeAllViews()
                if (payPlans.size > 0) {
                    fragment.linPays.visibility = View.VISIBLE
                    for (t in payPlans) {
                        val tv = TextView(fragment.context1)
                        tv.gravity = 4
                        tv.text = t.sum.toString()
                        tv.textSize = 26f
                        // Each listener captures its own plan t and view tv, so a tap toggles only
                        // that plan and its background.
                        tv.setOnClickListener {
                            if(fragment.selectedPays.contains(t)) {
                                fragment.selectedPays.remove(t)
                                tv.setBackgroundColor(fragment.resources.getColor(R.color.menuBack))
                                fragment.sumPay -= t.sum
                            }
                            else{
                                fragment.selectedPays.add(t)
                                tv.setBackgroundColor(fragment.resources.getColor(R.color.menuActivItem))
                                fragment.sumPay += t.sum
                            }
                            // Example: with plans of 1000 and 2500 and vKasseRub 3000, tapping
                            // both gives sumPay 3500 and limitOutput 3000. Tapping 1000 again
                            // leaves sumPay 2500 and limitOutput 2500.
                            if (fragment.sumPay <= fragment.vKasseRub) {
                            fragment.limitOutput = fragment.sumPay
                            fragment.sumNal = fragment.limitOutput.toString()
                                fragment.tvNalOper.text = fragment.sumNal
                        } else {
                            fragment.limitOutput = fragment.vKasseRub
                            fragment.sumNal = fragment.limitOutput.toString()
                            fragment.tvNalOper.text = fragment.sumNal
                        }
                        }
                        fragment.linPays.addView(tv)
                    } //end of PayPlan'a
                }
                fragment.etKomment.visibility = View.VISIBLE
        }else{
            // Position 0 or an empty list only clears the plan views; totals and the counterparty
            // id keep their earlier values.
            fragment.linPays.removeAllViews()
        }
    }

    /**
     * With no selection, the first supplier's id is used and the limit is zeroed.
     */
    override fun onNothingSelected(arg0: AdapterView<*>?) {
        if (postavshiks.size > 0) {
            fragment.kassa.idKontragent = postavshiks[0].id
            fragment.limitOutput = 0
        }
    }
}
