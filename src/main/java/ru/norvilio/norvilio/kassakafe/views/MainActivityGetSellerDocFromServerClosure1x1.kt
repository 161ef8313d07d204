/*
 * Closes whatever wait dialog is showing, then opens a new one whose text is about loading the
 * documents.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGetSellerDocFromServerClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.showAlertWait("загрузка документов прихода")
    }
}
