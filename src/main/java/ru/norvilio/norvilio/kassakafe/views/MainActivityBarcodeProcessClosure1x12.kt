/*
 * Selects a client from a barcode lookup in the basket, or shows an error. When the basket isn't
 * visible, it switches to the basket and catalog first.
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.Klient

// выбор клиента по штрихкоду
internal class MainActivityBarcodeProcessClosure1x12(
    private val client: Klient,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A negative id marks a failed lookup; zero still counts as a valid client.
        if (client.id >= 0){
            if (activity.basketFragment?.isVisible == true){
                // открываем меню с клиентом
                activity.basketFragment!!.selectedKlient(client.kid)
            }else{
                // переключаемся на корзину
                activity.openFragmentBasket()
                // открываем каталог
                activity.openFragmentKatalog()
                // открываем меню с клиентом
                if (activity.basketFragment?.isVisible!!) {
                    // Reached only when the basket is visible right after the two open calls;
                    // otherwise no client is selected.
                    activity.basketFragment!!.selectedKlient(client.kid)
                }
            }
        }else{
            // иначе ошибка
            activity.redToast("Ошибка!")
        }
    }
}
