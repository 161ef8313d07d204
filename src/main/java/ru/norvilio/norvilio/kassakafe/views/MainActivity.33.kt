/*
 * Connects the activity to a Bluetooth barcode scanner and a Bluetooth scale, turns the scanner's
 * byte stream into barcode strings, and polls the scale for a weight in grams.
 * ThreadConnectBTScanner opens the scanner socket and, once connected, hands it to
 * ThreadConnectedScanner, which reads until the socket fails. ThreadConnectBTWeight opens the
 * scale link and publishes its streams in the activity fields. ThreadConnectedWeight then uses
 * those streams for one request-reply exchange per run, taking the BLE path through serialSocket
 * and bufferWeightBLE when BLEWeight is set. A 3-second timer reports "FFFFFF" when no weight
 * arrives, and stringToMoney converts a decimal amount string into hundredths.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ServiceConnection
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket

/**
 * Implements the interaction listener of each hosted fragment plus ServiceConnection,
 * SerialListener and the ApiCrpt verification callback, so this one activity instance receives all
 * of them.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
    AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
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

    // Written by ThreadConnectBTWeight after a successful connect and reset to null by its
    // constructor; ThreadConnectedWeight reads the scale reply from it on the non-BLE path.
    var connectedInputStreamWeight: InputStream? = null
    var connectedOutputStreamWeight: OutputStream? = null
    // Lets a new ThreadConnectBTWeight cancel the previous connection before opening its own.
    var myThreadConnectBTWeight: ThreadConnectBTWeight? = null //bluetooth connection with scales
    var myThreadConnectedScan:ThreadConnectedScanner? = null
    // Shared line buffer for ThreadConnectedScanner; it must be set to a StringBuilder before that
    // thread reads, since each access uses !!.
    var sb: StringBuilder? = null
    var serialSocket: SerialSocket? = null
    // Fallback timer of the current weight poll; it is cancelled and cleared once a weight is
    // parsed or the exchange fails, and otherwise its task reports "FFFFFF".
    var timerWeght: Timer? = null
    // Last weight sent, as whole grams or "FFFFFF"; reset to empty at the start of each poll.
    var wsend: String = ""

    //=================================================BLUETOOTH SCANNER THREAD START==============================================================================

    @SuppressLint("MissingPermission")
    inner class ThreadConnectBTScanner(device: BluetoothDevice) : Thread() {
        /**
         * Opens a classic RFCOMM connection to the scanner; on success it starts a
         * ThreadConnectedScanner on the same socket, so closing the socket through cancel also
         * ends that reader.
         */
        private var bluetoothSocket: BluetoothSocket? = null

        init {
            try { bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID) }
            catch (e: IOException) { e.printStackTrace() }
        }

        @SuppressLint("MissingPermission")
        override fun run() {
            var success = false

            // connect blocks this thread until the link is up or fails, which is why it runs off
            // the main thread.
            try { bluetoothSocket!!.connect()
                success = true }
            catch (e: IOException) {e.printStackTrace()

                try { bluetoothSocket!!.close()  }
                catch (e2: IOException) { e2.printStackTrace() }

                // The UI helpers are posted to the main thread because views may only be touched
                // there.
                this@MainActivity.runOnUiThread {
                    yellowToast("Нет связи со сканером")
                }
            }

            if(success) {
                // The connected socket is passed on, and the reading thread takes its streams from
                // it.
                myThreadConnectedScan = ThreadConnectedScanner(bluetoothSocket)
                myThreadConnectedScan !!.start()

                this@MainActivity.runOnUiThread {
                    setColorScan(true)
                }
            }
            else {
                this@MainActivity.runOnUiThread {
                    setColorScan(false)
                }
            }
        }

        /**
         * Closing the socket makes a blocked read on it throw IOException, which ends the
         * ThreadConnectedScanner loop; the scan indicator is then switched off.
         */
        fun cancel() {
            try { bluetoothSocket!!.close() }
            catch (e: IOException) { e.printStackTrace() }

            this@MainActivity.runOnUiThread {
                setColorScan(false)
            }
        }
    }

    //=================================================BLUETOOTH SCANNER THREAD END==========================================================================================
    //=================================================BLUETOOTH WEIGHT CONNECTION THREAD START===================================================================================

    @SuppressLint("MissingPermission")
    inner class ThreadConnectBTWeight (device: BluetoothDevice) : Thread() {
        /**
         * Null when socket creation or connect failed; run and cancel both check it before use.
         */
        private var bluetoothSocket: BluetoothSocket? = null

        init {
            // Only one weight connection is kept: the previous thread is cancelled before this one
            // sets up its socket.
            if (myThreadConnectBTWeight != null) {
                myThreadConnectBTWeight!!.cancel();
            }
            connectBLE()
            try {
                bluetoothSocket =
                    device.createRfcommSocketToServiceRecord(myUUID)
                // The streams are cleared so ThreadConnectedWeight never uses streams from an
                // earlier connection while this one is still connecting.
                connectedInputStreamWeight = null
                connectedOutputStreamWeight = null
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        @SuppressLint("MissingPermission")
        override fun run() {
            try {
                bluetoothSocket?.connect()

                // The streams are published only after connect returns, so a null stream means no
                // classic link is up.
                connectedInputStreamWeight = bluetoothSocket?.inputStream
                connectedOutputStreamWeight = bluetoothSocket?.outputStream

                setWeightPresent(true)

                this@MainActivity.runOnUiThread {
                    greenToast("Весы подключены")
                    setColorWeigt()
                }
            }
            catch (e: IOException) {
                // A failed connect closes and drops the socket; no toast is shown and the streams
                // stay null.
                e.printStackTrace()
                try { if (bluetoothSocket != null){
                    bluetoothSocket!!.close()} ;
                    bluetoothSocket = null}
                catch (e2: IOException) { e2.printStackTrace() }
            }
        }

        fun cancel() {
            try {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // With BLEWeight set, the link is closed through disconnectBLE instead of the
                // classic socket.
                if ((BLEWeight)) { //разрываем связь через блютуз Le
                    disconnectBLE()
                }
                else {
                    if (bluetoothSocket != null)
                    {
                        if (bluetoothSocket != null) bluetoothSocket !!.close()
                        bluetoothSocket = null
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    //=================================================BLUETOOTH WEIGHT CONNECTION THREAD END======================================================================================

    //=================================================READING FROM SCANNER=========================================================================================================

    @RequiresApi(Build.VERSION_CODES.M)
    inner class ThreadConnectedScanner(socket: BluetoothSocket?) : Thread() {
        /**
         * Reads the scanner one byte at a time and assembles barcodes in sb, ending each one on a
         * carriage return.
         */
        private val connectedInputStream: InputStream?
        private val connectedOutputStream: OutputStream?
        private var barcode = ""

        init {
            // Temporaries let the two val fields be assigned exactly once; if fetching a stream
            // throws, the fields stay null.
            var t0: InputStream? = null
            var t1: OutputStream? = null

            try {
                t0 = socket!!.inputStream
                t1 = socket.outputStream
            }
            catch (e: IOException) { e.printStackTrace() }
            connectedInputStream = t0
            connectedOutputStream = t1
        }

        override fun run() {
            while (true) {
                try {
                    val buffer = ByteArray(1)
                    // A one-byte buffer means each read yields at most one character.
                    val n0 = connectedInputStream!!.read(buffer)
                    val s = String(buffer, 0, n0)

                    // Line feeds are dropped, so CR LF and bare CR terminators give the same
                    // barcode. Example: bytes "4607", "\r", "\n" give barcode "4607" and leave sb
                    // empty for the next code.
                    if (s != "\n") sb!!.append(s)
                    val n = sb!!.indexOf("\r")
                    // The text before the carriage return becomes the barcode, and sb is emptied
                    // before the barcode is handed to BarcodeProcess on this background thread.
                    if (n > 0) {
                        barcode = sb!!.substring(0, n)
                        sb!!.delete(0, sb!!.length)

                        setNewBarcode("")
                        BarcodeProcess(barcode)

                    } //fin line > 0
                } catch (e: IOException) {
                    // Any IO failure, including the socket being closed by cancel, ends the thread
                    // for good; a new connection needs a new thread.
                    break
                }
            } //fin while
        }
    }

    //=================================================READING WEIGHT=========================================================================================================

    inner class ThreadConnectedWeight() : Thread() {

        /**
         * One polling cycle: send FirstCammand, wait for the single byte FirstAnswer, send
         * SecondCammand, then read a 15-byte frame and turn it into grams in wsend.
         */
        var FirstCammand = byteArrayOf(5)
        var FirstAnswer = byteArrayOf(6)
        var SecondCammand = byteArrayOf(17)

        override fun run() {

            wsend = ""

            // по истечении 3 секунд без ответа весов сообщаем об ошибке веса
            timerWeght = Timer()
            // If neither a matching first answer nor a parsed weight cancels this task within 3000
            // ms, "FFFFFF" is shown as the weight.
            timerWeght!!.schedule(object : TimerTask() {
                override fun run() {
                    this@MainActivity.runOnUiThread {
                        setWeightSend("FFFFFF")
                    }
                }
            }, 3000)

            try {

                //----------------------------------------Sending first comand-------------------------------------------------

                if (BLEWeight) {
                    serialSocket!!.write(FirstCammand)
                    // The BLE buffer is cleared right after the write, so only packets that arrive
                    // during the following 200 ms pause are read as the answer.
                    bufferWeightBLE.clear()
                }
                else connectedOutputStreamWeight!!.write(FirstCammand)

                //пауза перед чтением ответа

                try {
                    sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                //----------------------------------------Waiting first answer and send second comand-------------------------------

                var Answer = ByteArray(1)
                if (BLEWeight) {
                    // On BLE the answer is the first packet received; it equals FirstAnswer only
                    // when that packet is exactly one byte with that value.
                    Answer = if (bufferWeightBLE.size != 0) bufferWeightBLE[0]
                    else ByteArray(1) //то чтобы не вылетало по приведению к типу
                }
                else {
                    var flag = false
                    // On the classic link this loop blocks and discards bytes until the expected
                    // answer byte arrives; it has no timeout of its own, only the timer's report.
                    while (!flag) {
                        connectedInputStreamWeight!!.read(Answer)
                        if (!FirstAnswer.contentEquals(Answer)) {
                            continue
                        } else flag = true
                    }
                }

                if (FirstAnswer.contentEquals(Answer)) {
                    // A matching first answer stops the fallback timer, so a later parse failure
                    // no longer reports "FFFFFF" through it.
                    timerWeght!!.cancel()
                }
                if (BLEWeight) {
                    serialSocket!!.write(SecondCammand)
                    bufferWeightBLE.clear()
                }
                else connectedOutputStreamWeight!!.write(SecondCammand)

                //пауза перед чтением ответа
                try {
                    sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                //--------------------------------------Waiting weight data------------------------------------------------------

                var Answer1 = ByteArray(15)
                if (BLEWeight) {
                    if (bufferWeightBLE.size != 0) {
                        // A BLE reply is used only when the first packet is exactly 15 bytes;
                        // otherwise the frame stays all zero bytes and fails the "S" check below.
                        if (bufferWeightBLE[0].size == 15) Answer1 = bufferWeightBLE[0]
                    }
                }
                else {
                    // A single read may return fewer than 15 bytes, and the unfilled tail stays
                    // zero.
                    connectedInputStreamWeight!!.read(Answer1)
                }
                val str = String(Answer1, 0, 15)
                Log.e("Weight", str)
                //--------------------------------------Data parsing-------------------------------------------------------------

                if (str.length == 15) {
                    // Frame layout used here: index 2 is the flag "S", index 3 must be a space,
                    // columns 4 to 9 hold the number and columns 10 to 11 the unit, both trimmed.
                    val char1 = str.substring(2, 3)
                    val char2 = str.substring(3, 4)
                    val s0 = str.substring(10, 12).trim { it <= ' ' }
                    val s1 = str.substring(4, 10).trim { it <= ' ' }

                    //------------------------------------Weight calculation-----------------------------------------------------

                    if (char1 == "S" && char2 == " ") {
                        // "FFFFFF" remains the result when the unit is neither "kg" nor "g".
                        wsend = "FFFFFF"
                        if (s0 == "kg") {
                            // Kilograms become grams by deleting the point when three decimals are
                            // given; with more decimals the value is divided by 10 and rounded.
                            // Example: " 1.235" kg gives 1235; " 1.2345" gives 12345 / 10 =
                            // 1234.5, rounded to 1235.
                            wsend = s1.replace(".", "")
                            val sf = wsend.toFloat()
                            val pred0: Int = s1.split("\\.".toRegex()).toTypedArray()[1].length
                            wsend = if (pred0 > 3) (Math.round(sf / 10)).toString()
                            else (Math.round(sf)).toString()
                        } else { if (s0 == "g") {
                                // Grams with a decimal part are rounded to whole grams: " 523.4"
                                // becomes 5234 / 10 = 523.4, giving 523, while "   500" stays 500.
                                if (s1.contains(".")) {
                                    wsend = s1.replace(".", "")
                                    val sf = wsend.toFloat()
                                    wsend = (sf / 10).roundToInt().toString()
                                } else {wsend = s1.toInt().toString()}
                            }
                        }

                        // Copied into a val so the posted UI block shows the value computed here
                        // even if wsend changes later.
                        val finalWsend = wsend

                        this@MainActivity.runOnUiThread {
                            yellowToast(finalWsend + "г.")
                            setWeightSend(finalWsend)
                        }

                        // Once a weight is received, the fallback timer is cancelled and released
                        // so it cannot overwrite the shown value.
                        if (timerWeght != null) {
                            timerWeght!!.cancel()
                            timerWeght = null
                        }
                    }
                }

                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            } catch (e: IOException) {
                // A write or read failure stops the timer and reports "FFFFFF" at once instead of
                // after the timeout.
                if (timerWeght != null) {
                    timerWeght!!.cancel()
                    timerWeght = null
                }
                this@MainActivity.runOnUiThread {
                    setWeightSend("FFFFFF")
                }
            }
        }
    }

    companion object{
        /**
         * Converts a decimal amount into a digit string in hundredths by removing the point and
         * padding to two decimal places. Only the number and position of points and the lengths
         * are checked; other characters pass through unchanged.
         */
        fun stringToMoney(incom: String): String {
            val str: StringBuilder = java.lang.StringBuilder(incom)
            val lenStr = str.length
            var nPoint = -1
            var flag = true
            // Records the first point; a second point clears flag, which rejects the input.
            for (i in 0 until lenStr) {
                if ((str[i] == '.')) {
                    if (nPoint < 0) nPoint = i else flag = false
                }
            }
            var flag1: Boolean
            // Without a point at most 8 characters are allowed; with one, at most 6 before it and
            // 2 after it.
            flag1 = if (nPoint < 0) {
                lenStr <= 8
            } else {
                (nPoint <= 6) and (lenStr - nPoint - 1 <= 2)
            }
            if (!(flag1 and flag)) {
                return ""
            } else {
                // Examples: "12" gives "1200", "12." gives "1200", "12.5" gives "1250" and "12.34"
                // gives "1234"; "1.2.3", "123456789" and "1234567.5" give the empty string, and an
                // empty input gives "00".
                if (nPoint < 0) return "${incom}00"
                else {
                    when (lenStr - nPoint - 1) {
                        0 -> {
                            return "${incom.replace(".", "")}00"
                        }
                        1 -> {
                            return "${incom.replace(".", "")}0"
                        }
                        else -> {
                            return incom.replace(".", "")
                        }
                    }
                }
            }
        }
    }
}
