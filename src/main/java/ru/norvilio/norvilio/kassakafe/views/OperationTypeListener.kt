/*
 * Reacts to the choice of an expense kind by reshaping the OperationFragment: it sets
 * kassa.comment, hides spRashod, shows tvVidRashoda with a fixed heading, and repoints
 * spKontragent to one of the three adapters passed in. Alongside the adapter it installs the
 * matching counterparty handler. The first three kinds get a new SupplierListener, SalaryListener
 * or AdvanceReportListener, and the fourth gets an inline handler. Every kind writes into the
 * shared fragment.kassa, so whichever kind was picked last decides what the counterparty spinner
 * does.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter

import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.models.Personal

/**
 * Each adapter is paired with one list: adapterSellers with postavshiks, adapterPersonals with
 * personals, adapterPodotchet with podotchets. The inline handler assumes adapterPodotchet holds
 * one extra leading entry ahead of the podotchets items.
 */
class OperationTypeListener
    (private val fragment: OperationFragment,
     private val adapterSellers: ArrayAdapter<*>,
     private val adapterPersonals: ArrayAdapter<*>,
     private val adapterPodotchet: ArrayAdapter<*>,
     private val postavshiks: ArrayList<Personal>,
     private val personals: ArrayList<Personal>,
     private val podotchets: ArrayList<Personal>) : OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            // Position 0 changes nothing, so the fragment keeps whatever adapter, heading, comment
            // and handler an earlier selection installed.
            0 -> {
            }
            1 -> { // Оплата поставщику
                fragment.kassa.comment = "Оплата поставщику"
                // In every handled kind the spinner spRashod is hidden and tvVidRashoda shows the
                // chosen kind as text instead.
                fragment.spRashod.visibility = View.GONE
                fragment.tvVidRashoda.visibility = View.VISIBLE
                fragment.tvVidRashoda.text = "ОПЛАТА ПОСТАВЩИКУ"
                fragment.spKontragent.visibility = View.VISIBLE
                fragment.spKontragent.adapter = adapterSellers
                // A new handler object is built on each selection and replaces the previous one,
                // so only the handler for the latest kind reacts to spKontragent.
                fragment.spKontragent.onItemSelectedListener = SupplierListener(postavshiks, fragment)
            }
            2 -> { // Заработная плата
                fragment.kassa.comment = "Заработная плата"
                fragment.spRashod.visibility = View.GONE
                fragment.tvVidRashoda.visibility = View.VISIBLE
                fragment.tvVidRashoda.text = "ЗАРАБОТНАЯ ПЛАТА"
                fragment.spKontragent.visibility = View.VISIBLE
                fragment.spKontragent.adapter = adapterPersonals
                fragment.spKontragent.onItemSelectedListener = SalaryListener(personals, fragment)
            }
            3 -> { // Подотчет
                fragment.kassa.comment = "Подотчет"
                fragment.spRashod.visibility = View.GONE
                fragment.tvVidRashoda.visibility = View.VISIBLE
                fragment.tvVidRashoda.text = "ПОДОТЧЕТ"
                fragment.spKontragent.visibility = View.VISIBLE
                // Cases 3 and 4 share adapterPodotchet and podotchets, so the counterparty list is
                // identical for both; only the comment, the heading and the handler differ.
                fragment.spKontragent.adapter = adapterPodotchet
                fragment.spKontragent.onItemSelectedListener = AdvanceReportListener(podotchets, fragment)
            }
            4 -> { // Прочие расходы
                fragment.kassa.comment = "Прочие расходы"
                fragment.spRashod.visibility = View.GONE
                fragment.tvVidRashoda.visibility = View.VISIBLE
                fragment.tvVidRashoda.text = "ПРОЧИЕ РАСХОДЫ"
                fragment.spKontragent.visibility = View.VISIBLE
                fragment.spKontragent.adapter = adapterPodotchet
                fragment.spKontragent.onItemSelectedListener = object : OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (podotchets.size > 0) {
                            // Adapter position 0 has no matching Personal, so position p maps to
                            // podotchets[p - 1]. For example, position 2 gives podotchets[1]. The
                            // size check keeps an empty list from being indexed.
                            if (position > 0) {
                                fragment.kassa.idKontragent = podotchets[position - 1].id
                                // For other expenses, limitOutput takes the whole vKasseRub value.
                                fragment.limitOutput = fragment.vKasseRub
                                fragment.etKomment.visibility = View.VISIBLE

                            }
                        }
                    }

                    // With nothing selected, the first podotchets entry becomes the counterparty
                    // without the one-position offset, and limitOutput is set to 0; an empty list
                    // leaves both untouched.
                    override fun onNothingSelected(arg0: AdapterView<*>?) {
                        if (podotchets.size > 0) {
                            fragment.kassa.idKontragent = podotchets[0].id
                            fragment.limitOutput = 0
                        }
                    }
                }
            }
        }
    }

    // Losing the selection of the kind changes nothing in the fragment.
    override fun onNothingSelected(arg0: AdapterView<*>?) {

    }
}
