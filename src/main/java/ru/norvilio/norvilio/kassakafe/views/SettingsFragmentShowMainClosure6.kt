/*
 * TextWatcher that copies the address field into equipment after each edit and persists it with
 * saveToBase on the fragment's ctx; the other two hooks do nothing.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ru.norvilio.norvilio.kassakafe.models.Equipment

class SettingsFragmentShowMainClosure6(
    private val equipment: Equipment,
    private val etAddress: EditText,
    private val fragment: SettingsFragment
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // Each change saves, so typing a five-letter address calls saveToBase five times.
        equipment.address = etAddress.text.toString()
        equipment.saveToBase(fragment.ctx)
    }
}
