/*
 * Turns the stored 2can authorization result into a toast and, when it is valid, copies the
 * account details onto the activity.
 */
package ru.norvilio.norvilio.kassakafe.views

fun findBluetoothResult(activity: MainActivity) {
    if (activity.apiAuthResult == null) {
        activity.redToast("Нет соединения")
    } else if (!activity.apiAuthResult?.isValid!!) {
        // An invalid login still sets server colour true, since the server answered, and shows the
        // configured login in yellow.
        activity.setColorServer(true)
        activity.yellowToast(String.format("2can не авторизован\nЛогин: %s", activity.cafe.tclogin))
    } else {
        activity.greenToast(String.format("2can подключен\n%s", activity.cafe.tclogin))
        // Each account field is force-unwrapped, so every one must be non-null for the copy to
        // finish.
        activity.account = activity.apiAuthResult?.account
        activity.bankName = activity.account?.bankName!!
        activity.clientName = activity.account?.clientName!!
        activity.clientLegalName = activity.account?.clientLegalName!!
        activity.clientPhone = activity.account?.clientPhone!!
        activity.clientWeb = activity.account?.clientWeb!!
    }
}
