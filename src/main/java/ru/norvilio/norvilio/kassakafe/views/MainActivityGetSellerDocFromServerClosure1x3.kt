package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Shown when the seller documents could not be loaded
internal class MainActivityGetSellerDocFromServerClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    /**
     * Hides the wait dialog before the red toast so the failure message is not left behind an open
     * dialog.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.closeAlertWait()
        activity.redToast("Ошибка загрузки документов")
    }
}
