/*
 * Suspend block that closes the current wait alert on the activity and then opens a fresh one with
 * the "загрузка данных" text.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartOpenSmenaClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.showAlertWait("загрузка данных")
    }
}
