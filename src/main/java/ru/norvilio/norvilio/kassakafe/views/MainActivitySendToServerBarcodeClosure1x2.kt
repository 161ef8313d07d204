package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// Server did not accept the barcode document
internal class MainActivitySendToServerBarcodeClosure1x2(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * The server answered, so only a toast is shown and the indicator keeps its state.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.redToast("Ошибка отправки документа")
    }
}
