/*
 * On a kkm connection error: red toast with the message, server indicator off, wait dialog closed.
 */
package ru.norvilio.norvilio.kassakafe.views

fun MainActivity.sendKkmConnectError(e: Throwable) {
    redToast("Ошибка связи " + e.message)
    setColorServer(false)
    closeAlertWait()
}
