/*
 * Suspend block that only opens the activity's wait alert with a fixed status text. The sibling
 * callbacks in this group are the ones that close it.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDelFromServerBarcodeClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("удаление ШК на сервере")
    }
}
