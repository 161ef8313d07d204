/*
 * Tells the user that the resend channel is busy, with a red toast.
 */
package ru.norvilio.norvilio.kassakafe.views

fun MainActivity.resendOrdersChannelBusy() {
    redToast("Канал отправки занят")
}
