/*
 * After waiting `times` ms, this coroutine body sends every entry of the activity's toCook map to
 * the cook over the cook TCP client, in sorted key order. It repeats passes until the map reads
 * empty. cookFree is false while it runs and true once it exits. If there is no client, it calls
 * connectToCook and waits 3 s. A stopped or failing client is set to null and setColorCook(false)
 * is posted to the UI thread, so the next pass reconnects.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainActivitySendOrderListToCookClosure(
    private val times: Long,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            var x:Int=0
            delay(times)
            x=toCook.size
            cookFree=false
            // Keep resending the queue until it is empty, reconnecting to the cook when needed
            while(x>0){
                if( mTcpClientCook==null){
                    connectToCook()
                    delay(3000)
                    x=toCook.size
                    delay(200)
                    continue
                }
                // A stopped client is discarded so the next pass goes through the connectToCook
                // branch.
                if(!mTcpClientCook!!.isRunning()){
                    mTcpClientCook=null
                    runOnUiThread { setColorCook(false) }
                    x=toCook.size
                    delay(200)
                    continue
                }
                // Keys are copied and sorted under rlockCook, then each value is read under its
                // own short lock. The lock is therefore never held across a suspending send or
                // delay, and a key removed in between reads as null and is skipped.
                rlockCook.lock()
                val keyOrderList: List<String> = ArrayList<String>(toCook.keys)
                Collections.sort(keyOrderList)
                rlockCook.unlock()
                for (key in keyOrderList) {
                    rlockCook.lock()
                    val orderString = toCook[key]
                    rlockCook.unlock()
                    if (orderString == null) continue
                    try {
                        // A false return or any exception drops the client and ends this pass. The
                        // keys not yet sent are tried again in a later pass.
                        if (!mTcpClientCook!!.sendMessage(orderString!!)) {
                            mTcpClientCook=null
                            runOnUiThread { setColorCook(false) }
                            break
                        }
                    }catch (e:Exception){
                        mTcpClientCook=null
                        runOnUiThread { setColorCook(false) }
                        break
                    }

                    // Orders go out 500 ms apart, so a pass over 3 keys takes at least 1.5 s.
                    delay(500)
                }
                x=toCook.size
                delay(200)
            }

            cookFree=true
        }
    }
}
