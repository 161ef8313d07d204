package ru.norvilio.norvilio.kassakafe.utils

/**
 * One peer connected to SocketServer: the name it logged in with, its IP and its remote port.
 */
class SocketKlient {
    var name: String? = null
    var ip: String? = null
    var portSocket: Int = 0
}
