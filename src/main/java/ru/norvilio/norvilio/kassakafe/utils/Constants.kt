package ru.norvilio.norvilio.kassakafe.utils

object Constants {
    @JvmField
    var SERVERADDRESS = "https://pos-backend.example" //Адрес
    @JvmField
    var UPDATEADDRESS = "https://updates.example/" // where the app's update package is downloaded from
    @JvmField
    var KASSA_PORT = 9201 // Номер порта для кассы
    var COOK_PORT = 9202  //Номер порта для повара
    var MON_PORT = 9203
    @JvmField
    var CONNECTED = "connected" // признак подключения
    @JvmField
    var CLOSED_CONNECTION = "closeconn"  //закрытие соединения
    @JvmField
    var LOGIN_NAME = "login_name"  // заголовок для передачи имени аккаунта
    var DONE = "done" //заголовок признак успешного выполнения
    var SMENA_CLOSE = "smenaclose" // заголовок для закрытия смены
    var TABEL_CLOSE= "tabelclose" // заголовок для закрытия табеля
    /**
     * The value differs from the name; the server side has to use this exact string.
     */
    var GET_SMENA = "setsmena" // заголовок для номера смены который пришёл с сервера
    var GET_NUM_ORDER = "numorder"  // заголовок для передачи готового номера заказа
    var GET_CHEK = "newpayment"  // заголовок для приема заказа с сервера
    var SEND_ORDER = "sendorder" // заголовок отправки заказа на сервер
    var RECIVE_ORDER = "reciveorder"  // заголовок получения заказа с сервера
    var SEND_KASSA = "sendkassa"  // заголовок передачи чека кассира на сервер
    var COL_PRODUCT = "colproduct" // заголовок полученя количества товара для продажи
    var COOK_ORDER = "cookorder" // заголовок отправки номера заказа повару
    var READY_POSITION = "readypos" // заголовок отправки готовности позиции с сервера повару
    var MON_COOK = "moncook"
    var MON_BUY = "monbuyer"
    var MON_ORDER = "monorder"
    @JvmField
    var PING = "ping" //пинг

    /**
     * Must match the action the notification intent is checked against, or the disconnect action
     * will not be recognised.
     */
    const val INTENT_ACTION_DISCONNECT: String = "ru.norvilio.norvilio.kassakafe.Disconnect" //Намерение запуска активити из нотификации
    // идентификатор канала оповещений
    const val NOTIFICATION_CHANNEL: String = "ru.norvilio.norvilio.kassakafe.Channel"
    // Класс из которого создаётся нотификация для сервиса
    const val INTENT_CLASS_MAIN_ACTIVITY: String = "ru.norvilio.norvilio.kassakafe.views.MainActivity"

    /**
     * Any nonzero int works as a foreground notification id; it only has to stay the same for
     * updates to replace the same notification.
     */
    const val NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1111 // Идентификатор для notify manager
}
