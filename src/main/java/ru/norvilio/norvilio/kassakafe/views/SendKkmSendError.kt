/*
 * Reports with a red toast that the kkm data failed to send.
 */
package ru.norvilio.norvilio.kassakafe.views

fun MainActivity.sendKkmSendError() {
    redToast("Ошибка отправки данных ккм")
}
