/*
 * Asks the server which receipts of the current shift were already printed on this till, then
 * uploads the matching local documents. checkSendKassa runs only when sending is enabled. It
 * builds a query from SendQuery with this till's number and, depending on the returned list,
 * either passes the receipt numbers to sendToServerChecked or closes the shift and sends it empty.
 * Both methods do their network work in an IO coroutine and share the internetFree flag: each
 * polls it every 100 ms, sets it false while talking to the server and sets it true afterwards.
 * Results and errors return on the main thread as toasts and by restoring the SmenaFragment view.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Chut
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.SendQuery
import ru.norvilio.norvilio.kassakafe.models.Timesend
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Implements every fragment's interaction listener plus ServiceConnection, SerialListener and the
 * verification listener, so all these callbacks arrive at this one activity.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener,
    BasketFragment.OnFragmentInteractionListener, AuthorisationFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    SmenaFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
    MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
    OperationFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
    TovarFragment.OnFragmentInteractionListener, SmenaListFragment.OnFragmentInteractionListener,
    KassaListFragment.OnFragmentInteractionListener, OtchetFragment.OnFragmentInteractionListener,
    SettingsMenuFragment.OnFragmentInteractionListener, OtchetOperationFragment.OnFragmentInteractionListener,
    SkladFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
    DeliveryFragment.OnFragmentInteractionListener, TabelFragment.OnFragmentInteractionListener,
    SellerListFragment.OnFragmentInteractionListener, SellerDocFragment.OnFragmentInteractionListener,
    MooverListFragment.OnFragmentInteractionListener, MooverDocFragment.OnFragmentInteractionListener,
    KatalogListFragment.OnFragmentInteractionListener, InventarFragment.OnFragmentInteractionListener,
    WriteOffFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener,
    KeyboardFragment.OnFragmentInteractionListener, OptionFragment.OnFragmentInteractionListener,
    DateTimeFragment.OnFragmentInteractionListener, EndDateFragment.OnFragmentInteractionListener,
    MarkFragment.OnFragmentInteractionListener, WeightFragment.OnFragmentInteractionListener,
    ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {
    // Must be assigned before either send method runs; reading it earlier throws
    // UninitializedPropertyAccessException, which inside the coroutines lands in the Throwable
    // branch.
    lateinit var norvilioApi: NorvilioApi
    // Dereferenced with !! in sendToServerChecked, so it must be set before that call; if it is
    // null, the NullPointerException is caught by the Throwable branch and shown as a toast.
    var timesend: Timesend? = null

    // nums are receipt numbers returned by checkSendKassa; only documents from the stored send
    // time onward that carry these numbers are sent.
    fun sendToServerChecked(nums: ArrayList<Int>) {
        //Отправляем только пробитые чеки указывая номер чека на сервере

        CoroutineScope(Dispatchers.IO).launch { //в парралельном потоке
            // delay suspends rather than blocking, so waiting here does not hold an IO thread
            // while another request owns the flag.
            while (!internetFree) {     //ждем пока закончат предыдущие запросы
                delay(100)
            }
            internetFree = false        //поднимаем семафор текущего потока
            // Reloads the last send time from local storage before its timestamp is read, so the
            // selection below starts from the latest stored value.
            timesend!!.getFromBase(ctx) //получаем время последней отправки синхронно
            //находим все документы начиная с timestamp
            val orders = SendOrders.getByDateAndNums(timesend!!.timestamp, nums, ctx)
            // The safe call below leaves a null code untouched, and the same reference is written
            // back, so the device IP travels inside the order payload only when code exists.
            val code = orders.code
            code?.myIp = myIpAddress  // добавить ip устройства
            orders.code = code
            try {
                val send = norvilioApi.sendKassa(orders)
                // A response that arrives but is not successful produces no toast and does not
                // update the index; only the flag is released afterwards.
                if (send != null && send.isSuccessful) {     //если нет ошибок соединения
                    val order = send.body()
                    // The index is advanced only after the server accepted the data; orders.chut
                    // must be non-null here or the !! throws into the Throwable branch.
                    Chut.updateIndex(orders.chut!!, ctx)
                    order?.saveToBase(ctx)
                    withContext(Dispatchers.Main) { //сообщение о успешном приеме данных на сервер
                        redToast("Отправка данных на сервер выполнена")
                    }       //возвращаемся в главный поток в раздел пост отправки
                }
            } catch (e: HttpException) {
                e.printStackTrace()
                //сообщение об ошибке соединения
                withContext(Dispatchers.Main) {
                    // получить код категории ошибки соединения
                    val code = e.code()
                    // Chooses the message by HTTP status, for example 401 gives the authorization
                    // text and 500 falls through to the else branch.
                    when (code) {
                        404 -> {
                            redToast("Ошибка связи с сервером\nИстекло время ожидания\nКод $code")
                        }
                        401 -> {
                            redToast("Ошибка связи с сервером\nНет авторизации\nКод $code")
                        }
                        409 -> {
                            redToast("Ошибка связи с сервером\nКонфликт версий\nКод $code")
                        }
                        else -> {
                            redToast("Ошибка связи с сервером\nНеизвестная ошибка\nКод $code")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catches everything else, including the !! dereferences above, and shows the
                // exception's own message.
                e.printStackTrace()
                //системная ошибка
                withContext(Dispatchers.Main) {
                    redToast("""
                            Ошибка входа в систему
                            ${e.message}
                            """.trimIndent())
                }
            }
            // Sits after the try, and the last catch takes any Throwable, so the flag is released
            // on success, on a non-successful response and after every caught failure.
            internetFree = true
        }
    }

    // Gets the fragment on the calling thread before launching, so the coroutine checks its
    // visibility against this one reference.
    fun checkSendKassa() {  //отправка запроса на сервер о пробитых чеках на этой кассе
        //получаем фрагмент на котором вызвана функция
        val fragment = manager.findFragmentByTag("smena") as SmenaFragment?
        // проверяем включена ли отправка данных на сервер
        if (this.cafe.stat) {    //отправка включена

            //отправляем запрос на сервер из парралельного потока
            CoroutineScope(Dispatchers.IO).launch {
                while (!internetFree) { //ждем завершения всех запросов потоков
                    delay(100)
                }
                internetFree = false    //поднимаем семафор запросов сервера
                try {
                    //проверяем существует ли фрагмент
                    if (fragment != null && fragment.isVisible) {
                        val checkerr = SendQuery.getForSend(ctx)
                        // добавляем значение номер кассы просмотра заказов
                        checkerr.num = Kassa.getNumBySmena(numerator.smena, ctx)
                        val resive = norvilioApi.checkKassa(checkerr)    //отправляем тест
                        //освобождаем семафор запросов сервера
                        internetFree = true
                        if (resive != null && resive.isSuccessful) {     //если данные получены
                            //массив найденых чеков
                            val list = resive.body() as ArrayList<Int>   //преобразуем список смен
                            //возвращаемся в основной поток в раздел пост отправки запроса о проверке чеков
                            withContext(Dispatchers.Main) {
                                //если есть пробитые на этой кассе чеки
                                if (list.size > 0) {
                                    // With a non-empty list, for example [12, 15], exactly those
                                    // receipt numbers are passed on for upload.
                                    redToast("Найдены пробитые чеки.\nОтправка данных на сервер")
                                    // отправляем пробитую сменку если еще не отправлена
                                    sendToServerChecked(list)
                                } else {//пробитых чеков нет
                                    redToast("Непробитые смены найдены\n" +
                                            "Отправка данных на сервер")
                                    // An empty list means nothing was printed for this shift: it
                                    // is stopped and flagged as sent with orders before the empty
                                    // shift is uploaded.
                                    numerator.stopWork(ctx)      //заносим вовыполнено состояние текущей смене
                                    numerator.smenaSend = true
                                    numerator.docOrders = true
                                    sendToServerFs()    //отправляем пустую смену
                                }       //помечаем смену как проверенную если нет проблем соединения
                                // Set for both outcomes of a successful response, after which the
                                // fragment continues the close-sum step with false.
                                numerator.chekupSmena = true
                                if (fragment != null && fragment.isVisible) fragment.enterCloseSummaChek(false)
                            }
                        } else {
                            withContext(Dispatchers.Main) { //пост результат ошибочный
                                // A non-successful response only informs the operator and returns
                                // the fragment to its close-sum entry.
                                redToast("Ошибка запроса проверки смены")
                                if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                            }
                        }
                    } else { //не обновляем
                        //освобождаем семафор запросов сервера
                        internetFree = true
                    }
                } catch (e: HttpException) {    //ошибка категории ответа сервера
                    //отработка результата запроса на сервер о состоянии соединения
                    internetFree = true
                    // Each catch releases the flag first, so a failed request never leaves later
                    // requests waiting.
                    e.printStackTrace()
                    //возвращаемся в главный поток в раздел пост отправки
                    withContext(Dispatchers.Main) {
                        redToast("Ошибка связи с сервером\nИстекло время ожидания\nКод ${e.code()}")
                        if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                    }
                } catch (e: Throwable) {        //ошибка программы
                    internetFree = true
                    e.printStackTrace()
                    //возвращаемся в главный поток в раздел пост отправки
                    withContext(Dispatchers.Main) {
                        // Any other failure shows the exception message and restores the fragment
                        // the same way as an HTTP error.
                        redToast("ErrorCodeKFRLI117:При проверке соединения с кассой произошла системная ошибка\n${e.message}")
                        if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
                    }
                }
            }
        }
        //отправка выключена
        else {  //отправка данных на сервер заблокирована
            // Reached on the calling thread without any coroutine, so internetFree is not touched
            // when sending is disabled.
            redToast("Отправка данных заблокирована")   //информируем оператора о заблокированной отправке
            //восстанавливаем фрагмент
            if (fragment != null && fragment.isVisible) fragment.enterCloseSumma()
        }
    }
}
