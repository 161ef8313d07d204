/*
 * On each timer run, posts setWeightSend("FFFFFF") to MainActivity's UI thread.
 */
package ru.norvilio.norvilio.kassakafe.views

import java.util.TimerTask

class MainActivityThreadConnectedWeightRunClosure(private val mainActivity: MainActivity) : TimerTask() {
    override fun run() {
        mainActivity.runOnUiThread {
            mainActivity.setWeightSend("FFFFFF")
        }
    }

}
