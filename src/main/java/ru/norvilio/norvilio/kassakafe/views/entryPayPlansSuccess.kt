/*
 * Closes the wait dialog, sets server colour true, then confirms in green.
 */
package ru.norvilio.norvilio.kassakafe.views

fun entryPayPlansSuccess(activity: MainActivity){
    activity.closeAlertWait()
    activity.setColorServer(true)
    activity.greenToast("Платежи отправлены")
}
