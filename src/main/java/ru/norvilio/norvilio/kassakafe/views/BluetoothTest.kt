/*
 * Provides a test screen that lists bonded Bluetooth devices, connects to the one the user taps
 * and shows what a barcode scanner or scale sends. Tapping an entry starts ThreadConnectBTdevice,
 * which tries a BLE link through SerialSocket and SerialService and a classic RFCOMM socket;
 * whichever link succeeds starts ThreadConnected. That thread takes single bytes from either the
 * RFCOMM input stream or bufferBLE, which onSerialRead fills. It writes control bytes into the
 * shared sb as markers such as {STX}, and on CR or EOT it renders the collected text to the views
 * through runOnUiThread. isBLE decides which transport read and write use, so it must be set
 * before ThreadConnected starts reading.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlin.text.Charsets

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.utils.SerialListener
import ru.norvilio.norvilio.kassakafe.utils.SerialService
import ru.norvilio.norvilio.kassakafe.utils.SerialSocket

/**
 * Acts as its own ServiceConnection and SerialListener, so BLE connection events and incoming BLE
 * data arrive through the callbacks at the end of the class.
 */
class BluetoothTest : AppCompatActivity(), ServiceConnection, SerialListener {
    var bluetoothAdapter: BluetoothAdapter? = null
    var pairedDeviceArrayList: ArrayList<String>? = null
    var myThreadConnectBTdevice: ThreadConnectBTdevice? = null
    var myThreadConnected: ThreadConnected? = null
    var pairedDeviceAdapter: ArrayAdapter<String>? = null
    private var myUUID: UUID? = null
    var tipEquipment: Int = 0 // 0 - сканнер штрих-кода, 1 - весы


    lateinit var info: TextView
    /**
     * Holds bytes delivered by onSerialRead; ThreadConnected.read takes them one at a time from
     * the front when isBLE is true.
     */
    var bufferBLE: ArrayList<Byte> = ArrayList()
    lateinit var textInfo: TextView
    lateinit var weit: TextView
    var bluetoothDevice: BluetoothDevice? = null
    /**
     * isBLE picks the transport for read and write; connectedBLE tracks whether disconnectBLE
     * still has to run on destroy.
     */
    var isBLE = false
    var connectedBLE = false
    /**
     * Filled from the tapped list item before connecting, and used in the BLE connect message.
     */
    var deviceAddress: String = ""
    var serialService: SerialService? = null
    var serialSocket: SerialSocket? = null
    var listViewPairedDevice: ListView? = null
    lateinit var textPanel: FrameLayout
    /**
     * Accumulates the current frame, with control bytes written as markers; ThreadConnected keeps
     * it across reads and clears it on SOH or after a scanned code.
     */
    private val sb: StringBuilder = StringBuilder()
    /**
     * Set by ThreadConnectBTdevice after a classic socket connects; ThreadConnected reads and
     * writes through them.
     */
    var connectedInputStream: InputStream? = null
    var connectedOutputStream: OutputStream? = null
    /**
     * These ASCII control bytes are matched against incoming data or sent to the device.
     */
    val ENQ = 5.toByte()
    val SOH = 0x01.toByte()
    val STX = 0x02.toByte()
    val ETX = 0x03.toByte()
    val EOT = 0x04.toByte()
    val ACK = 0x06.toByte()
    val LF = 0x0A.toByte()
    val CR = 0x0D.toByte()
    val GS = 0x1D.toByte()
    val DC1 = 0x11.toByte()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bluetooth_test)
        textInfo = findViewById(R.id.textInfo)
        info = findViewById(R.id.info)
        weit = findViewById(R.id.weit)
        listViewPairedDevice = findViewById<ListView>(R.id.pairedlist)
        textPanel = findViewById(R.id.textPanel)
        // The activity closes early when the hardware has no Bluetooth, so later code can rely on
        // bluetoothAdapter being present.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Toast.makeText(this, "BLUETOOTH NOT support", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(
                this,
                "Bluetooth is not supported on this hardware platform",
                Toast.LENGTH_LONG
            )
                .show()
            finish()
            return
        }
        // Shows the local adapter's name and address after the "Это устройство:" prefix.
        val bluetoothDevName = bluetoothAdapter!!.name
        val bluetoothDevAddress = bluetoothAdapter!!.address
        val bluetoothDevInfo = "$bluetoothDevName $bluetoothDevAddress"
        val textLocalBluetopthDevice = String.format("Это устройство: %s", bluetoothDevInfo)
        textInfo.text = textLocalBluetopthDevice
    }

    override fun onStart() {
        super.onStart()
        // When Bluetooth is off the user is asked to enable it; setup still runs right away, and
        // runs again from onActivityResult once the request is accepted.
        if (!bluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
        setup()
    }

    private fun setup() {
        // With no bonded devices the list gets no adapter and no click listener, so nothing can be
        // connected.
        val pairedDevices = bluetoothAdapter!!.bondedDevices
        if (pairedDevices.size > 0) {
            pairedDeviceArrayList = ArrayList()
            for (device in pairedDevices) {
                // Each entry is the name, a newline, then the address; the click handler relies on
                // the address coming last.
                pairedDeviceArrayList!!.add("${device.name}\n${device.address}")
            }
            // Each call builds a fresh adapter and listener, replacing any set by an earlier call.
            pairedDeviceAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, pairedDeviceArrayList!!)
            listViewPairedDevice!!.setAdapter(pairedDeviceAdapter)
            listViewPairedDevice!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    v: View?,
                    arg2: Int,
                    arg3: Long
                ) {
                    val itemValue = listViewPairedDevice!!.getItemAtPosition(arg2) as String
                    // the device address is the last 17 characters of the list item
                    deviceAddress = itemValue.substring(itemValue.length - 17)
                    // bluetoothDevice must be set before the thread is built, because the thread's
                    // constructor calls connectBLE, which reads it.
                    bluetoothDevice =
                        bluetoothAdapter!!.getRemoteDevice(deviceAddress)
                    myThreadConnectBTdevice =
                        ThreadConnectBTdevice(bluetoothDevice!!)
                    myThreadConnectBTdevice!!.start()
                    textInfo.text = itemValue.replace("\n", " ")
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel takes the BLE or the classic route depending on isBLE; if it already ran
        // disconnectBLE, connectedBLE is false and the second disconnect is skipped.
        myThreadConnectBTdevice?.cancel()
        if (connectedBLE) {
            disconnectBLE()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused request closes the activity; an accepted one fills the device list.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                setup()
            } else {
                Toast.makeText(
                    this, "BlueTooth не включён",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    /**
     * Opens both links to the chosen device: construction starts the BLE attempt and creates the
     * RFCOMM socket, and run() performs the blocking classic connect off the UI thread.
     */
    inner class ThreadConnectBTdevice(device: BluetoothDevice) : Thread() {
        private var bluetoothSocket: BluetoothSocket? = null
        override fun run() {
            try {
                // connect blocks until the link is up or fails with IOException; on success the
                // streams are published before ThreadConnected starts reading them.
                bluetoothSocket!!.connect()
                connectedInputStream = bluetoothSocket?.getInputStream()
                connectedOutputStream = bluetoothSocket?.getOutputStream()
                // Views may only be changed on the UI thread, so the panel swap is posted with
                // runOnUiThread.
                runOnUiThread {
                    textPanel.visibility = View.VISIBLE
                    listViewPairedDevice?.visibility = View.INVISIBLE
                }
                myThreadConnected = ThreadConnected()
                myThreadConnected!!.start()
            } catch (e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(
                        this@BluetoothTest, "Bluetooth-устройство не отвечает",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // After a failed connect the socket is closed and the device list stays visible,
                // so another device can be tapped.
                try {
                    bluetoothSocket!!.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }

        /**
         * Called from onDestroy on the UI thread, which is why the Toast can be shown directly
         * here.
         */
        fun cancel() {
            if (isBLE) disconnectBLE()
            else
                try {
                    bluetoothSocket!!.close()
                    Toast.makeText(
                        applicationContext,
                        "Close - BluetoothSocket",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
        }

        /**
         * Runs in the constructor on the caller's thread, before start(); connectBLE reports
         * failure through onSerialConnectError instead of throwing.
         */
        init {
            connectBLE()
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the device byte by byte until an IOException ends the loop. It keeps two views of the
     * data: sb with control markers and sbprint with only the readable text.
     */
    inner class ThreadConnected : Thread() {
        /**
         * sbprint holds the readable text plus the parsed report; fullString is a snapshot of sb
         * taken at EOT or CR.
         */
        private var sbprint = ""
        private var fullString = ""
        override fun run() {
            // ENQ is sent first; an ACK reply marks the device as a scale (tipEquipment = 1), and
            // without one it stays a scanner.
            write(byteArrayOf(ENQ))
            try {
                sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            while (true) {
                try {
                    // read returns null when no byte is available, and the loop simply tries
                    // again.
                    val b = read()
                    when (b) {
                        ACK -> {
                            tipEquipment = 1
                            // After ACK the scale is sent DC1.
                            write(byteArrayOf(DC1))
                        }
                        null -> continue
                        // SOH starts a new frame, so all accumulated text is dropped before the
                        // marker is added.
                        SOH -> {
                            sb.clear()
                            fullString = ""
                            sbprint = ""
                            sb.append("{SOH}")
                        }
                        STX -> sb.append("{STX}")
                        ETX -> sb.append("{ETX}")
                        GS -> sb.append("{GS}")
                        // EOT ends a frame. For a scale the text is shown, then ENQ is sent again
                        // after a 1 s pause, so the scale is polled about once per second.
                        EOT -> {
                            sb.append("{EOT}")
                            fullString = sb.substring(0)
                            if (tipEquipment == 1) {
                                // Это весы, нужно запросить данные

                                runOnUiThread {
                                    weit.visibility = View.VISIBLE
                                    weit.text = sbprint
                                    info.text = fullString
                                }

                                try {
                                    sleep(1000)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                                write(byteArrayOf(ENQ))
                            }
                        }
                        // LF only refreshes the display; sb and sbprint keep growing.
                        LF -> {
                            sb.append("{LF}")
                            runOnUiThread { info.text = sbprint + "\n" }
                        }
                        // CR ends a scanned code. Its length leaves out the {CR} marker and counts
                        // each {GS} marker as one character. For example, 28 data bytes, one GS
                        // byte and CR give 28 + 1 = 29, which selects "Табак пачка" below.
                        CR -> {
                            sb.append("{CR}")
                            fullString = sb.substring(0)
                            // 29, 31, 38, 42, 43, 78, 85, 92, 129
                            if (tipEquipment == 0) {
                                sbprint += "\nДлина кода: ${fullString.replace("{CR}", "").replace("{GS}", " ").length}" +
                                        "\n"
                                val lenCodes =
                                    fullString.replace("{CR}", "").replace("{GS}", " ").length
                                sbprint +=
                                    when (lenCodes) {
                                        43 -> "\nТоварная группа:\t Табак блок\n"
                                        42 -> "\nТоварная группа:\t Молочная продукция с весом\n"
                                        38 -> "\nТоварная группа:\t Упакованная вода\tБАД\tПиво\tАнтисептики\n"
                                        31 -> "\nТоварная группа:\t Молочная продукция\n"
                                        29 -> "\nТоварная группа:\t Табак пачка\n"
                                        78 -> "\nТоварная группа:\t Консервы рыбные, мясные, овощные\t Корма для животных\n"
                                        85 -> "\nТоварная группа:\t Духи и туалетная вода\tШины и покрышки\tЛекарства\tВелосипеды\tКресла-коляски\n"
                                        92 -> "\nТоварная группа:\t Фото\n"
                                        129 -> "\nТоварная группа:\t Легпром\tОбувь\n"

                                        else -> "\nТоварная группа:\t"
                                    }
                                // Codes with GS separators are split into parts, and known
                                // two-character prefixes are turned into labelled fields.
                                if (fullString.contains("{GS}")) {
                                    val listParts =
                                        fullString.replace("{CR}", "").split("{GS}")
                                    var sbListParts = ""
                                    var checkCode = ""
                                    if (listParts.size > 1) {
                                        // From the first part, the characters at indices 2–15
                                        // become the product code and everything from index 18
                                        // becomes the serial number.
                                        sbListParts += "\nКод товара: ${
                                            listParts[0].drop(2).take(14)
                                        }\n"
                                        sbListParts += "Серийный номер: ${
                                            listParts[0].drop(18)
                                        }\n"
                                        // The first two characters of the second part select the
                                        // field: "91" keeps the rest from index 2, "80" keeps the
                                        // rest from index 4, and "93" keeps the rest from index 2
                                        // as the check code.
                                        if (listParts[1].take(2) == "91") {
                                            val st = listParts[1].drop(2)
                                            sbListParts += "ИД ключа проверки: $st\n"
                                        } else {
                                            if (listParts[1].take(2) == "80") {
                                                val st = listParts[1].drop(4)
                                                sbListParts += "МРЦ: $st\n"
                                            }
                                        }
                                        if (listParts[1].take(2) == "93") {
                                            val st = listParts[1].drop(2)
                                            checkCode = "Код проверки: $st\n"
                                        }
                                        sbListParts += checkCode
                                    }
                                    // A third part may start with "93" or "92" (value from index
                                    // 2) or "31" (weight, value from index 4); for example,
                                    // "93ABCD" yields "Код проверки: ABCD".
                                    if (listParts.size > 2) {
                                        when {
                                            listParts[2].take(2) == "93" -> {
                                                val st = listParts[2].drop(2)
                                                checkCode = "Код проверки: $st\n"
                                            }
                                            listParts[2].take(2) == "92" -> {
                                                val st = listParts[2].drop(2)
                                                checkCode = "Код проверки: $st\n"
                                            }
                                            listParts[2].take(2) == "31" -> {
                                                val st = listParts[2].drop(4)
                                                checkCode = "Вес: $st\n"
                                            }
                                        }
                                        sbListParts += checkCode
                                    }
                                    sbprint += sbListParts
                                }
                                // The raw frame and the report are shown together, then all
                                // buffers are reset for the next scan.
                                val infoText = fullString + "\n\n" + sbprint + "\n"
                                runOnUiThread {
                                    info.text = infoText
                                }
                                sb.clear()
                                fullString = ""
                                sbprint = ""
                            }
                        }
                        else -> {
                            // Any other byte is decoded on its own and added to both buffers.
                            val strIncom = String(byteArrayOf(b), Charsets.UTF_8)
                            sb.append(strIncom) // склеиваем строку посимвольно
                            sbprint += strIncom
                        }
                    }
                } catch (e: IOException) {
                    // An IOException, for example from a closed socket, is the only way out of the
                    // loop, and it ends the thread.
                    break
                }
            }
        }

        /**
         * Sends over the BLE link in BLE mode, otherwise over the classic stream.
         */
        fun write(buffer: ByteArray?) {
            try {
                if (isBLE) serialSocket?.write(buffer!!)
                else connectedOutputStream?.write(buffer)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Returns one byte or null. In BLE mode it takes the head of bufferBLE without waiting;
         * otherwise it blocks on the stream, and an end-of-stream result of -1 also gives null.
         */
        @Throws(IOException::class)
        fun read(): Byte? {
            var b: Byte? = null
            if (isBLE) {
                // disconnectBLE clears connectedBLE, which ends the reader as a closed socket does
                if (!connectedBLE) throw IOException("BLE disconnected")
                synchronized(bufferBLE) {
                    if (bufferBLE.isNotEmpty()) {
                        b = bufferBLE[0]
                        bufferBLE.removeAt(0)
                    }
                }
            } else {
                val bt = ByteArray(1)
                val readInt = connectedInputStream?.read(bt)
                if (readInt != null) {
                    if (readInt == 1) {
                        b = bt[0]
                    }
                }
            }
            return b
        }


    }

    /**
     * Any exception during setup goes to onSerialConnectError, which tears down both objects; a
     * successful link is reported through onSerialConnect.
     */
    private fun connectBLE() {
        try {
            serialSocket = SerialSocket()
            serialService = SerialService()
            bindService(Intent(this, SerialService::class.java), this, BIND_AUTO_CREATE)
            serialService!!.connect(this, "Connected to $deviceAddress")
            serialSocket!!.connect(this, serialService, bluetoothDevice!!)
        } catch (e: java.lang.Exception) {
            onSerialConnectError(e)
        }
    }

    /**
     * Clears connectedBLE first, then disconnects the socket and the service.
     */
    private fun disconnectBLE() {
        connectedBLE = false
        serialSocket!!.disconnect()
        serialService!!.disconnect()
    }

    /**
     * serialService is replaced by the instance the bound SerialService hands through its binder.
     */
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        serialService = (binder as SerialService.SerialBinder).service
    }

    override fun onServiceDisconnected(name: ComponentName) {
        serialService = null
        connectedBLE = false
    }


    /**
     * Switches read and write to the BLE path before the reader thread starts, then shows the data
     * panel and marks the status line.
     */
    override fun onSerialConnect() {
        isBLE = true
        connectedBLE = true
        myThreadConnected = ThreadConnected()
        myThreadConnected!!.start()
        runOnUiThread {
            Toast.makeText(
                this,
                "Подключено устройство BLE", Toast.LENGTH_LONG
            ).show()
            textPanel.visibility = View.VISIBLE
            listViewPairedDevice?.visibility = View.INVISIBLE
            textInfo.setBackgroundColor(resources.getColor(R.color.status1))
        }
    }

    override fun onSerialConnectError(e: java.lang.Exception) {
        disconnectBLE()
    }

    /**
     * Each packet is added after the bytes not read yet, which read() then hands out byte by byte.
     */
    override fun onSerialRead(data: ByteArray) {
        synchronized(bufferBLE) {
            for (b in data) bufferBLE.add(b)
        }
    }

    override fun onSerialIoError(e: java.lang.Exception) {
    }

    /**
     * This request code matches the enable-Bluetooth result in onActivityResult.
     */
    companion object {
        private const val REQUEST_ENABLE_BT = 1
    }
}
