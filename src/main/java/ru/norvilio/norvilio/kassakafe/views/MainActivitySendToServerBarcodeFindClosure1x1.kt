/*
 * Shows a toast chosen by the answer's status (good is green, update is yellow, error is red),
 * then marks the server indicator as connected.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.Answer

internal class MainActivitySendToServerBarcodeFindClosure1x1(private val answer: Answer?, private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // A null answer or any other status shows no toast, but the indicator is still set.
        when(answer?.status){
            "good"->activity.greenToast("ШК отправлен")
            "update"->activity.yellowToast("Товар поставлен в продажу")
            "error"->activity.redToast("Длинный ШК")
        }
        activity.setColorServer(true)

    }
}
