/*
 * Handles a KKM search: a non-empty state counts as found and sets both kkmFind and kkmFree.
 */
package ru.norvilio.norvilio.kassakafe.views

fun findKkmFound(activity: MainActivity, message: String) {
    if (activity.kkm.state.isNotEmpty()) {
        activity.greenToast(message)
        activity.kkmFind = true
        activity.kkmFree = true
        // An "expired" state still counts as found but also raises the over-24-hours shift alert.
        if (activity.kkm.state == "expired") {
            activity.showAlertErrorKKMText("Смена превысила 24 часа!")
        }
        activity.setColorKkm(activity.kkmFind)
    } else {
        activity.redToast("ККМ не подключена!\n${activity.kkm.error}")
        activity.setColorKkm(activity.kkmFind)
    }
}
