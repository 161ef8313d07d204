/*
 * Confirms with a green toast that the kkm data was sent, and sets the server indicator on.
 */
package ru.norvilio.norvilio.kassakafe.views

fun MainActivity.sendKkmSuccess() {
    greenToast("Данные ккм отправлены")
    setColorServer(true)
}
