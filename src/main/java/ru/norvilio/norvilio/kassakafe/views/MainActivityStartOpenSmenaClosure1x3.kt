/*
 * Suspend block that closes the wait alert on the activity and only then calls getSumSmenaOpen, in
 * that order.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartOpenSmenaClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.getSumSmenaOpen()
    }
}
