/*
 * Callback for a failed document send: it closes the wait dialog and shows a red send-error toast,
 * and it leaves the server indicator unchanged.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerMooverDocClosure1x3(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.closeAlertWait()
        activity.redToast("Ошибка отправки документа")
    }

}
