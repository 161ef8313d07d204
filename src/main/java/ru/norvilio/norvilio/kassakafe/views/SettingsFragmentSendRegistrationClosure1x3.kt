/*
 * Suspend callback that shows a red toast through the fragment's mAct reading "connection error",
 * followed by the HttpException's message.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal class SettingsFragmentSendRegistrationClosure1x3(private val fragment: SettingsFragment, private val e: HttpException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.redToast("Ошибка связи ${e.message}")
    }
}
