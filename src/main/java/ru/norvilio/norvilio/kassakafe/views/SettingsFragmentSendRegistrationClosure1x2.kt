/*
 * Suspend callback that shows a red toast through the fragment's mAct reporting a wrong login or
 * password.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class SettingsFragmentSendRegistrationClosure1x2(private val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.redToast("Ошибка логина или пароля")
    }
}
