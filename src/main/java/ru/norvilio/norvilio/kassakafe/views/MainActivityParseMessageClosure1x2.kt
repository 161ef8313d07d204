/*
 * Only while activity.notSleep is true, calls openFragmentKatalog, then finds the fragment tagged
 * "basket", stores it in basketFragment and reloads it when found.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivityParseMessageClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.notSleep) {
            activity.openFragmentKatalog()
            activity.basketFragment = activity.manager.findFragmentByTag("basket") as BasketFragment?
            activity.basketFragment?.reloadView()
        }
    }
}
