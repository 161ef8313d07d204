/*
 * Suspend block that shows a yellow toast with the attempt count held in kkmSend.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class OperationFragmentKreditPayClosure1x1(private val fragment: OperationFragment,
                                                    private val kkmSend: AtomicReference<Int?>) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
       // kkmSend is read when the block runs, not when it is built, so the toast shows the latest
       // count.
       fragment.mainActivity.yellowToast("ККМ попытка %d\n".format(kkmSend.get()))
    }
}
