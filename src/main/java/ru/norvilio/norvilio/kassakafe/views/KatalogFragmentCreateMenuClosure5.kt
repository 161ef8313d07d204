/*
 * Spinner listener that keeps the shared AtomicReference pointing at the picked option and writes
 * its ruble price into tvPrice.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import ru.norvilio.norvilio.kassakafe.models.Option

class KatalogFragmentCreateMenuClosure5(val optionSelected: AtomicReference<Option?>, val options: List<Option>, val tvPrice: TextView): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // options must line up with the spinner's items, since position selects from it directly.
        optionSelected.set(options[position])
        // Division by 100 truncates, e.g. a price of 250 shows "2р".
        tvPrice.text= (optionSelected.get()!!.price/100).toString()+"р"
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {

    }
}
