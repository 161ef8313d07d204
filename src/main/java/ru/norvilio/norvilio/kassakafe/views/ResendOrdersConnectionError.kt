/*
 * On a resend connection error: server indicator off, red toast with the exception message, wait
 * dialog closed.
 */
package ru.norvilio.norvilio.kassakafe.views

fun MainActivity.resendOrdersConnectionError(e: Throwable) {
    setColorServer(false)
    redToast("Ошибка связи " + e.message)
    closeAlertWait()
}
