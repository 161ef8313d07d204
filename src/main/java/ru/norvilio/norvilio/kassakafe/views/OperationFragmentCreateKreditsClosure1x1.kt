/*
 * Suspend block run when an operation completes: it closes the wait alert, fires "new oper" then
 * "open smena", fires "send to server" only when fragment.cafe.stat is true, and then shows a
 * green toast.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class OperationFragmentCreateKreditsClosure1x1(private val fragment: OperationFragment) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.mainActivity.closeAlertWait()
        fragment.onButtonPressed("new oper")
        fragment.onButtonPressed("open smena")

        if (fragment.cafe.stat)
            fragment.onButtonPressed("send to server")

        fragment.mainActivity.greenToast("Операция завершена")
    }
}
