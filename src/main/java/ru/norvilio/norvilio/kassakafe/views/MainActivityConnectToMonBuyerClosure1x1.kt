/*
 * Listener for the buyer monitor: any received message or connection switches its indicator on via
 * runOnUiThread. Message content is ignored.
 */
package ru.norvilio.norvilio.kassakafe.views

import ru.norvilio.norvilio.kassakafe.utils.SocketClient

class MainActivityConnectToMonBuyerClosure1x1(private val activity: MainActivity) : SocketClient.OnMessageReceived {


    override fun messageReceived(message: String) {
        activity.runOnUiThread { activity.setColorBuyerMon(true) }
    }

    override fun onConnected() {
        activity.runOnUiThread { activity.setColorBuyerMon(true) }
    }
}
