/*
 * Finds the fragment tagged "basket", stores it in activity.basketFragment and reloads it; when
 * the lookup returns null, the reload is skipped.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityParseMessageClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.basketFragment = activity.manager.findFragmentByTag("basket") as BasketFragment?
        activity.basketFragment?.reloadView()
    }
}
