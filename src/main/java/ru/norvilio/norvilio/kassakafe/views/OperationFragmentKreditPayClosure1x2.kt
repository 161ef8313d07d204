/*
 * Suspend block that shows one fixed red error toast through fragment.mainActivity and reads no
 * shared state.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class OperationFragmentKreditPayClosure1x2(private val fragment: OperationFragment) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mainActivity.redToast("Связь с ККМ потеряна")
    }
}
