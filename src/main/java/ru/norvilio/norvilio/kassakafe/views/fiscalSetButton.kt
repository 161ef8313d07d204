/*
 * Passes straight to MainActivity.setButtonNumPrint and does nothing else.
 */
package ru.norvilio.norvilio.kassakafe.views

fun fiscalSetButton(activity: MainActivity){
    activity.setButtonNumPrint()
}
