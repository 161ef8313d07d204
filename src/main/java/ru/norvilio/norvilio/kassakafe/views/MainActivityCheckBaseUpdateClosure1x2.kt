/*
 * Suspend callback for found updates: it shows a green notice and sets the server indicator to
 * connected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckBaseUpdateClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.greenToast("Найдены обновления")
        activity.setColorServer(true)
    }
}
