/*
 * Plain holder for a status string and an upd string, both empty by default.
 */
package ru.norvilio.norvilio.kassakafe.models

class Answer {
    var status = ""
    var upd = ""
}
