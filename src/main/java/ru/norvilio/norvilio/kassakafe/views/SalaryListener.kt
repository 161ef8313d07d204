/*
 * Handles selection on the employee spinner. The chosen person becomes fragment.personal and the
 * counterparty, and their first plan from PayPlan.getFirstPay becomes the only selected pay. The
 * cash limit is that plan's sum capped at fragment.vKasseRub, mirrored into sumNal and tvNalOper.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView

import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.Personal

/**
 * Внешний слушатель события для спинера сотрудника
 */
class SalaryListener internal constructor(
    private val personals: ArrayList<Personal>,
    private val fragment: OperationFragment) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (personals.size > 0) {
            // Position 0 is skipped, so position n maps to personals[n - 1].
            if (position > 0) {
                fragment.personal = personals[position - 1]
                //taken sums for this personal

                fragment.selectedPays.clear()
                fragment.kassa.idKontragent = fragment.personal.id
                val t = PayPlan.getFirstPay(fragment.personal.id, fragment.context1)
                // selectedPays was cleared just above, so this plan is the only selected one.
                fragment.selectedPays.add(t)
                fragment.sumPay = t.sum

                // The limit is the smaller of the plan sum and vKasseRub: a sum of 5000 with
                // vKasseRub 3000 gives limitOutput 3000 and shows "3000", and a sum of 2000 gives
                // 2000.
                if (fragment.sumPay <= fragment.vKasseRub) {
                    fragment.limitOutput = fragment.sumPay
                    fragment.sumNal = fragment.limitOutput.toString()
                    fragment.tvNalOper.text = fragment.sumNal
                } else {
                    fragment.limitOutput = fragment.vKasseRub
                    fragment.sumNal = fragment.limitOutput.toString()
                    fragment.tvNalOper.text = fragment.sumNal
                }
                fragment.etKomment.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With no selection, the first person's id is used and the limit is zeroed; fragment.personal
     * is left unchanged.
     */
    override fun onNothingSelected(arg0: AdapterView<*>?) {
        if (personals.size > 0) {
            fragment.kassa.idKontragent = personals[0].id
            fragment.limitOutput = 0
        }
    }
}
