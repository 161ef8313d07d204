/*
 * After waiting `times` ms, this coroutine body pushes every entry of the activity's orderToWaiter
 * map to waiters through its SocketServer. It repeats passes until the map reads empty. chanalFree
 * is false while it runs and true on exit. If no server exists, one is created with parseMessage
 * handling incoming messages, and the loop retries after about 1.2 s.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import ru.norvilio.norvilio.kassakafe.utils.Constants
import ru.norvilio.norvilio.kassakafe.utils.SocketServer

internal class MainActivitySendOrderListToWaiterClosure(
    private val times: Long,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            var x:Int=0
            delay(times)
            x=orderToWaiter.size
            chanalFree=false
            // Keep resending the queue until it is empty, starting the server when needed
            while(x>0){
                if( mServer==null){
                    mServer = SocketServer { message, client ->
                        parseMessage(message,client)
                    }
                    delay(1000)
                    x=orderToWaiter.size
                    delay(200)
                    continue
                }

                // Same locking pattern as the cook sender: sort a copy of the keys under the lock,
                // then fetch each value separately.
                rlockWaiter.lock()
                val keyOrderList: List<String> = ArrayList<String>(orderToWaiter.keys)
                Collections.sort(keyOrderList)
                rlockWaiter.unlock()
                for (key in keyOrderList) {
                    rlockWaiter.lock()
                    val orderString = orderToWaiter[key]
                    rlockWaiter.unlock()
                    if (orderString == null) continue
                    // The part of the key before the marker is the waiter's name
                    if(key.contains(Constants.SEND_ORDER)){
                        val splittedKey=key.split(Constants.SEND_ORDER)
                        // Send errors are ignored and the server is kept. This code never removes
                        // the entry, so a failed send is tried again on the next pass.
                        try {
                            mServer!!.sendMessageToName(splittedKey[0],orderString)
                        }catch (e:Exception){ }
                    }
                    delay(500)
                }
                x=orderToWaiter.size
                delay(200)
            }

            chanalFree=true
        }
    }
}
