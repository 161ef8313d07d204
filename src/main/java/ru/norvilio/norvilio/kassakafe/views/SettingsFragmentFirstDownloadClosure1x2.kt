/*
 * Suspend callback that shows a red toast through the fragment's mAct reporting a data loading
 * error.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class SettingsFragmentFirstDownloadClosure1x2(private val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.redToast("Ошибка загрузки данных")
    }
}
