/*
 * Suspend block that shows a green toast with the values of fiscalSign and documentNumber on two
 * lines.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class OperationFragmentKreditPayClosure1x6(private val fragment: OperationFragment,
                                                    private val fiscalSign: AtomicReference<String?>,
                                                    private val documentNumber: AtomicReference<Long?>) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both references are read only when the block runs, so values set after construction but
        // before invocation are the ones shown.
        fragment.mainActivity.greenToast("ФПД: %s\nФД: %d".format(fiscalSign.get(), documentNumber.get()))
    }
}
