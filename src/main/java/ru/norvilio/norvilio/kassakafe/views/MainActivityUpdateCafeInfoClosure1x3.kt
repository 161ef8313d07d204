/*
 * Suspend block that shows the "обновление остатков" wait alert without closing any alert that is
 * already open.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityUpdateCafeInfoClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("обновление остатков")
    }
}
