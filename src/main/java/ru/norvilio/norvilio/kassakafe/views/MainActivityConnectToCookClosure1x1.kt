/*
 * Listener for the kitchen socket. Every message and every connection turns the cook indicator on
 * through runOnUiThread. Ready-position messages update basket status, and order replies remove
 * the matching toCook entry under rlockCook.
 */
package ru.norvilio.norvilio.kassakafe.views

import com.google.gson.Gson

import ru.norvilio.norvilio.kassakafe.models.BasketCook
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.SocketClient

class MainActivityConnectToCookClosure1x1(private val activity: MainActivity) : SocketClient.OnMessageReceived {

    override fun messageReceived(message: String) {

        activity.runOnUiThread { activity.setColorCook(true) }

        // READY_POSITION is tested first, so a message containing both markers is handled as a
        // ready position.
        if (message.contains(Constants.READY_POSITION)) {

            // Every match of the marker, taken as a regex, is stripped, and Gson parses the rest
            // as a BasketCook.
            val stringBasket = message.replace(Constants.READY_POSITION.toRegex(), "")
            val basket = Gson().fromJson(
                stringBasket,
                BasketCook::class.java
            )
            basket.setBasketStatus(activity.ctx)

        } else if (message.contains(Constants.COOK_ORDER)) {
            // пришел ответ на заказ в кухню
            if (activity.toCook.containsKey(message)) {

                // The key is the whole raw message, so only an exact match removes an entry.
                activity.rlockCook.lock()

                activity.toCook.remove(message)

                activity.rlockCook.unlock()

            }
        }
    }

    override fun onConnected() {

        activity.runOnUiThread { activity.setColorCook(true) }

        // The !! throws if mTcpClientCook is null when the connection fires; login is LOGIN_NAME
        // plus numerator.personal.
        activity.mTcpClientCook!!.sendMessage(Constants.LOGIN_NAME + activity.numerator.personal)
    }

}
