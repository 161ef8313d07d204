/*
 * Callback that only shows a red toast saying the send channel is busy, without touching dialogs
 * or flags.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerNowClosure1x4(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.redToast("Канал отправки занят")
    }
}
