/*
 * Closes the wait dialog, shows the throwable's message in red and sets server colour false.
 */
package ru.norvilio.norvilio.kassakafe.views

fun entryPayPlansFailure(activity: MainActivity, e: Throwable){
    activity.closeAlertWait()
    activity.redToast("Ошибка связи ${e.message}")
    activity.setColorServer(false)
}
