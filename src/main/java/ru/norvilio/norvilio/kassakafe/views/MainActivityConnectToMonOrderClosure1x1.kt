/*
 * Socket message listener for MainActivity. A received message that is a key in toMonOrder is
 * removed from that map under rlockMonOrder. A successful connection turns the order-monitor
 * indicator on from the UI thread.
 */
package ru.norvilio.norvilio.kassakafe.views

import ru.norvilio.norvilio.kassakafe.utils.SocketClient

class MainActivityConnectToMonOrderClosure1x1(
    private val activity: MainActivity
) : SocketClient.OnMessageReceived  {
    override fun messageReceived(message: String) {
        if (activity.toMonOrder.containsKey(message)) {
            activity.rlockMonOrder.lock()
            activity.toMonOrder.remove(message)
            activity.rlockMonOrder.unlock()
        }
    }

    override fun onConnected() {
        activity.runOnUiThread { activity.setColorOrderMon(true) }
    }
}
