package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.models.Klient

// выбор клиента
internal class MainActivityBarcodeProcessClosure1x1(
    private val klient: Klient,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty name on the lookup result means no client has the phone. The isVisible!! check
        // after opening the basket throws if basketFragment is null.
        if (klient.name.length > 0) {
            if (activity.basketFragment?.isVisible == true){
                activity.basketFragment!!.selectedKlient(klient.kid)
            }else{
                // Opening the basket and then the catalogue may still leave the basket hidden, so
                // visibility is checked again below.
                activity.openFragmentBasket()
                activity.openFragmentKatalog()
                if (activity.basketFragment?.isVisible!!) {
                    activity.basketFragment!!.selectedKlient(klient.kid)
                }
            }
        }else{
            activity.redToast("Клиент не найден")
        }
    }
}
