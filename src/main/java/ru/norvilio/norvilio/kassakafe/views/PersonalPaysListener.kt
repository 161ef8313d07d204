/*
 * Handles the choice of a person for an incoming payment. On a real selection it loads that
 * person's pay plans and builds one tappable TextView per plan in linPays. Tapping a plan toggles
 * it in selectedPays, moves its sum into or out of sumOrder, rewrites the heading and calls
 * setColorSum. Position 0 or an empty list only clears the plan row and the heading. With nothing
 * selected, the cashier's id from numerator becomes the counterparty.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.PayPlan
import ru.norvilio.norvilio.kassakafe.models.Personal

/**
 * buyers must follow the spinner's entry order after its leading position.
 */
class PersonalPaysListener(private val buyers: ArrayList<Personal>, private val fragment: OperationFragment) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when {
            buyers.size > 0 && position > 0 -> {
                // Spinner position p corresponds to buyers[p - 1], because position 0 has no
                // person.
                fragment.personal = buyers[position - 1]
                // The selection, sumPay and sumOrder are reset before the plans are rebuilt, so
                // nothing from the previous person carries over.
                fragment.selectedPays.clear()
                fragment.sumPay = 0
                fragment.sumOrder = 0
                fragment.kassa.idKontragent = fragment.personal.id
                // Plans are fetched anew on each selection using the person's id and the fixed
                // argument 3. linPays is emptied first so buttons from the previous person do not
                // pile up.
                val payPlans = PayPlan.getPayListByIdPers(fragment.personal.id, 3, fragment.context1)
                fragment.linPays.removeAllViews()
                // With no plans, linPays keeps its earlier visibility and simply stays empty.
                if (payPlans.size > 0) {
                    fragment.linPays.visibility = View.VISIBLE

                    // Построение кнопок выплат
                    for (pp in payPlans) {
                        with(TextView(fragment.context1)) {
                            gravity = 4
                            setPadding(25, 5, 5, 5)
                            text = pp.sum.toString()
                            textSize = 26f
                            // Each tap flips membership, with the check done through contains on
                            // selectedPays. For example, starting from 0, tapping 500 gives 500,
                            // tapping 300 gives 800, and tapping 500 again gives 300.
                            setOnClickListener {
                                val s: Int
                                if (fragment.selectedPays.contains(pp)) {
                                    fragment.selectedPays.remove(pp)
                                    setBackgroundColor(fragment.resources.getColor(R.color.menuBack))
                                    s = fragment.sumOrder - pp.sum
                                } else {
                                    fragment.selectedPays.add(pp)
                                    setBackgroundColor(fragment.resources.getColor(R.color.menuActivItem))
                                    s = fragment.sumOrder + pp.sum
                                }
                                fragment.sumOrder = s
                                fragment.tvTipOeration.text = "ПРИХОД: " + fragment.sumOrder.toString()
                                fragment.setColorSum()
                            }

                            fragment.linPays.addView(this)
                        }
                    }
                }
                // The comment field is shown even when the person has no plans.
                fragment.etKomment.visibility = View.VISIBLE
            }
            else -> {
                // Only the views are reset here; personal, selectedPays, sumOrder and idKontragent
                // keep their earlier values.
                fragment.linPays.removeAllViews()
                fragment.tvTipOeration.text = "ПРИХОД"
            }
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {
        fragment.kassa.idKontragent = fragment.mainActivity.numerator.kassirId
    }

}
