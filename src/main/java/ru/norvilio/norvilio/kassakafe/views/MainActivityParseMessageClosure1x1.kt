/*
 * Shows a short Toast announcing a new order, with the activity as its context; the coroutine
 * scope goes unused.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class MainActivityParseMessageClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "новый заказ", Toast.LENGTH_SHORT).show()
    }
}
