/*
 * Creates a SocketClient for ipMonitor on Constants.MON_PORT, stores it in mTcpClient, then runs
 * it; once connected it sends the text held in message.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.SocketClient

internal class SettingsFragmentInitMonitorClosure(
    private val mTcpClient: AtomicReference<SocketClient?>,
    private val ipMonitor: String,
    private val message: AtomicReference<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        mTcpClient.set(SocketClient(ipMonitor, Constants.MON_PORT,
                object : SocketClient.OnMessageReceived {
                    // The monitor acknowledges with "OK"; the connection is closed then
                    override fun messageReceived(message: String) {
                        if (message == "OK") {
                            mTcpClient.get()?.stopClient()
                        }
                    }

                    override fun onConnected() {
                        // The message reference is read at connect time, not at construction, so
                        // its latest value is the one sent.
                        mTcpClient.get()?.sendMessage(message.get())
                    }
                }
        ))
        // The client is stored before run() so the callbacks can reach it through mTcpClient.
        mTcpClient.get()!!.run()
    }
}
