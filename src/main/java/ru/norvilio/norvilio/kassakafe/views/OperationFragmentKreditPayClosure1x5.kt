/*
 * Suspend block that shows the text held in result as a red toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class OperationFragmentKreditPayClosure1x5(private val fragment: OperationFragment,
                                                    private val result: AtomicReference<String?>) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // result must hold a non-null string by the time this runs; a null makes !! throw
        // NullPointerException.
        fragment.mainActivity.redToast(result.get()!!)
    }
}
