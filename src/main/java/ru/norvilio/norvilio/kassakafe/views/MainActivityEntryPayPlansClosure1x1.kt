/*
 * Opens the activity's wait alert with a fixed payment status text; nothing in this block closes
 * it.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityEntryPayPlansClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showAlertWait("проведение платежей")
    }
}
