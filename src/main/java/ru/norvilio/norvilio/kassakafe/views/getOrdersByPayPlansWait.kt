/*
 * Closes any open wait dialog, then opens one for the operations-list request.
 */
package ru.norvilio.norvilio.kassakafe.views

fun getOrdersByPayPlansWait(activity: MainActivity){
    activity.closeAlertWait()
    activity.showAlertWait("запрос списка операций")
}
