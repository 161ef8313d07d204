/*
 * On an HTTP error: red toast with the message, server indicator off, wait dialog closed.
 */
package ru.norvilio.norvilio.kassakafe.views

import retrofit2.HttpException

fun MainActivity.sendKkmHttpError(e: HttpException) {
    redToast("Ошибка связи " + e.message)
    setColorServer(false)
    closeAlertWait()
}
