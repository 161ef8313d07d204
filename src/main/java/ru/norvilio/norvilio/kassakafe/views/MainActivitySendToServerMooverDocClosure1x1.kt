/*
 * Suspend callback whose only step opens the wait dialog with a caption about sending a document.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerMooverDocClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.showAlertWait("отправка документа")
    }
}
