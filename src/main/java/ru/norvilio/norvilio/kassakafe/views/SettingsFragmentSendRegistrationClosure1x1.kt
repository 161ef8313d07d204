/*
 * Suspend callback that shows a green toast through the fragment's mAct confirming the
 * registration succeeded.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class SettingsFragmentSendRegistrationClosure1x1(private val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.greenToast("Зарегистрирован")
    }
}
