/*
 * Suspend callback that shows a red connection-error toast for any Throwable; a null message
 * appears as "null" in the text.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class SettingsFragmentFirstDownloadClosure1x4(private val fragment: SettingsFragment, private val e: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.redToast("Ошибка связи ${e.message}")
    }
}
