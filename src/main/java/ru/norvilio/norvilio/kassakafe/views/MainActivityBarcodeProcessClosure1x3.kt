package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

// создание нового админа штрихкодом
internal class MainActivityBarcodeProcessClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // показываем диалог нового штрихкода админа
        activity.showAlertNewBarcodeAdmin()

    }
}
