/*
 * Does the same as the throwable handler for Retrofit HTTP errors: closes the wait dialog, shows a
 * red toast and sets server colour false.
 */
package ru.norvilio.norvilio.kassakafe.views

import retrofit2.HttpException

fun entryPayPlansHttpError(activity: MainActivity, e: HttpException){
    activity.closeAlertWait()
    activity.redToast("Ошибка связи ${e.message}")
    activity.setColorServer(false)
}
