/*
 * Callback that opens the wait dialog with a caption about searching for a product by barcode.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendToServerQueryProductClosure1x1(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        activity.showAlertWait("поиск товара по ШК")
    }
}
