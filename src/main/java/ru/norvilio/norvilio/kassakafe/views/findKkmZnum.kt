/*
 * Works like findKkmFound but decides on a non-empty znum instead of state.
 */
package ru.norvilio.norvilio.kassakafe.views

fun findKkmZnum(activity: MainActivity, message: String) {
    if (activity.kkm.znum.isNotEmpty()) {
        activity.greenToast(message)
        activity.kkmFind = true
        activity.kkmFree = true
        if (activity.kkm.state == "expired") {
            activity.showAlertErrorKKMText("Смена превысила 24 часа!")
        }

    } else {
        activity.redToast("ККМ не подключена!")

    }
    // Runs on both branches; on failure kkmFind keeps its earlier value.
    activity.setColorKkm(activity.kkmFind)

}
