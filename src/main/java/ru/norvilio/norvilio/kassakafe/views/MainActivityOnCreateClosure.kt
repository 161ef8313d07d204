/*
 * Returns the string saved under activity.REGISTERED, or null when the bundle holds no such key.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.os.Bundle

internal class MainActivityOnCreateClosure(
    private val savedInstanceState: Bundle,
    private val activity: MainActivity
) : () -> String? {
    override fun invoke(): String? = savedInstanceState.getString(activity.REGISTERED)
}
