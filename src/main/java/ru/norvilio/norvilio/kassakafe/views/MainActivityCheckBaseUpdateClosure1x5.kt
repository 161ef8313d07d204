/*
 * Same as the HTTP case but for any Throwable; if e.message is null, Kotlin string concatenation
 * appends the text "null".
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

class MainActivityCheckBaseUpdateClosure1x5(
    private val activity: MainActivity,
    private val e: Throwable
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setColorServer(false)
        activity.redToast("Ошибка связи " + e.message)
        activity.internetFree = true
        activity.closeAlertWait()
    }
}
