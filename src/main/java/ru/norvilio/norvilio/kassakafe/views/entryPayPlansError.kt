/*
 * Closes the wait dialog, then reports a failure closing the document in red.
 */
package ru.norvilio.norvilio.kassakafe.views

fun entryPayPlansError(activity: MainActivity){
    activity.closeAlertWait()
    activity.redToast("Ошибка закрытия документа")

}
