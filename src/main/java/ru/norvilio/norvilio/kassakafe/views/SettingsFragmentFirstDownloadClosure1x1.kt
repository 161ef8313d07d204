/*
 * Suspend callback that shows a green toast through the fragment's mAct saying settings are
 * loaded, then calls fragment.showMain().
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class SettingsFragmentFirstDownloadClosure1x1(private val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mAct.greenToast("Настройки загружены")
        fragment.showMain()
    }
}
