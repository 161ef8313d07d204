/*
 * Shows a red toast and refreshes the KKM colour from kkmFind, which is left unchanged.
 */
package ru.norvilio.norvilio.kassakafe.views

fun kkmNotConnected(activity: MainActivity) {
    activity.redToast("ККМ не подключена!")
    activity.setColorKkm(activity.kkmFind)
}
