/*
 * Listener for the cook monitor: a message that exactly equals a toMonCook key removes that entry
 * under rlockMonCook.
 */
package ru.norvilio.norvilio.kassakafe.views

import ru.norvilio.norvilio.kassakafe.utils.SocketClient

class MainActivityConnectToMonCookClosure1x1(private val activity: MainActivity) : SocketClient.OnMessageReceived {


    override fun messageReceived(message: String) {
        if (activity.toMonCook.containsKey(message)) {

            activity.rlockMonCook.lock()

            activity.toMonCook.remove(message)

            activity.rlockMonCook.unlock()

        }
    }


    /**
     * Only the connection callback touches the cook-monitor indicator; received messages never
     * change it.
     */
    override fun onConnected() {

        activity.runOnUiThread { activity.setColorCookMon(true) }

    }

}
