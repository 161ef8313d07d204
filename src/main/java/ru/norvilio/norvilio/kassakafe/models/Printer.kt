/*
 * Collects printer commands as byte arrays, and loads and saves printer settings in the equipment
 * table of the local SQLite database. Each add or init method appends one or more byte arrays to
 * commandList in the order it is called. listCommand joins them into one array for sending, and
 * clearCommandList empties the list, so a job is built as init, then content, then cut or print,
 * and is cleared afterwards. The fields filled by the getFromBase loaders (pT210, interf, width
 * and model) decide which command set a method appends. The companion object holds byte helpers,
 * receipt column padding and the text-to-bitmap rendering used for labels.
 */
package ru.norvilio.norvilio.kassakafe.models

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays

import net.posprinter.utils.BitmapToByteData
import net.posprinter.utils.DataForSendToPrinterPos58
import net.posprinter.utils.DataForSendToPrinterPos80
import net.posprinter.utils.DataForSendToPrinterTSC

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Printer {
    var id = 0
    var idSklad = 0
    /**
     * When true, the receipt methods use the Pos58 command set and skip the cutter and cash drawer
     * commands.
     */
    var pT210 = false
    /**
     * Characters per line, taken from the last word of model, or 64 when that word is missing or
     * not a number; print_qr_code compares it with 42.
     */
    var width = 0
    var model = ""
    var interf = ""
    var address = ""
    var port: String? = ""
    /**
     * Grows with every add call and is never emptied automatically, so clearCommandList must be
     * called between jobs or earlier commands are sent again.
     */
    var commandList: ArrayList<ByteArray> = ArrayList<ByteArray>()
    /**
     * With pT210 the printer only feeds a line; otherwise the feed is followed by a cut command.
     */
    fun addPrintCut() {
        if (pT210) {
            commandList.add(DataForSendToPrinterPos58.printAndFeedLine())
        } else {
            commandList.add(DataForSendToPrinterPos80.printAndFeedLine())
            commandList.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(66, 1))
        }
    }

    /**
     * Adds the drawer pulse only for printers without pT210; for the others nothing is appended.
     */
    fun addCashboxOpen() {
        if (!pT210)
            commandList.add(DataForSendToPrinterPos80.creatCashboxContorlPulse(0, 25, 10))
    }

    fun clearCommandList() {
        commandList.clear()
    }

    /**
     * Belongs at the start of a receipt job. The interface value "2" takes the Pos58 path and
     * selects font 1; any other value resets the printer and sets font 0 and code page 17 through
     * the Pos80 commands.
     */
    fun initPrinterPos() {
        if (interf.equals("2")) {
            commandList.add(byteArrayOf())
            if (pT210)
                commandList.add(byteArrayOf())
            commandList.add(DataForSendToPrinterPos58.selectFont(1))
        } else {
            commandList.add(DataForSendToPrinterPos80.initializePrinter())
            commandList.add(DataForSendToPrinterPos80.selectFont(0))
            commandList.add(DataForSendToPrinterPos80.selectCharacterCodePage(17))
        }
    }

    /**
     * The argument must not be null, because !! throws a NullPointerException before anything is
     * added.
     */
    fun setCodePage(numPage: Int?) {
        commandList.add(DataForSendToPrinterPos80.selectCharacterCodePage(numPage!!))
    }

    fun setFont(numFont: Int?) {
        commandList.add(DataForSendToPrinterPos80.selectFont(numFont!!))
    }

    /**
     * Appends size, alignment and text in that order, so each call sets its own style. The text is
     * encoded as cp866. Alignment "left" gives 0, "center" gives 1, any other non-empty string
     * gives 2, and an empty string gives 0.
     */
    fun addText(
        text: String,
        textSize: Int,
        alignment: String
    ) {
        val bs = strTobytes(text, "cp866")
        if (textSize > 0)
            commandList.add(DataForSendToPrinterPos80.selectCharacterSize(textSize))
        else commandList.add(DataForSendToPrinterPos80.selectCharacterSize(textSize))
        if (alignment.length > 0) {
            if (alignment.equals("left"))
                commandList.add(DataForSendToPrinterPos80.selectAlignment(0))
            else if (alignment.equals("center"))
                commandList.add(DataForSendToPrinterPos80.selectAlignment(1))
            else
                commandList.add(DataForSendToPrinterPos80.selectAlignment(2))
        } else {
            commandList.add(DataForSendToPrinterPos80.selectAlignment(0))
        }
        // strTobytes returns null only when encoding fails, and the !! then throws instead of
        // adding an entry.
        commandList.add(bs!!)
    }

    /**
     * Appends the text as raw UTF-8 bytes, with no size or alignment command before it.
     */
    fun addMessage(
        text : String
    ){
        try {
            commandList.add(text.toByteArray(Charset.forName("utf-8")))
        }catch (e: UnsupportedEncodingException){
            e.printStackTrace()
        }
    }

    /**
     * Centers the symbol, then sets module size and error correction, then stores the data before
     * the print command. The print command prints whatever is in the storage area, so this order
     * must stay.
     */
    fun addQRCode(text: String?) {
        commandList.add(DataForSendToPrinterPos80.selectAlignment(1))
        commandList.add(DataForSendToPrinterPos80.SetsTheSizeOfTheQRCodeSymbolModule(5))
        commandList.add(DataForSendToPrinterPos80.SetsTheErrorCorrectionLevelForQRCodeSymbol(48))
        commandList.add(DataForSendToPrinterPos80.StoresSymbolDataInTheQRCodeSymbolStorageArea(text))
        commandList.add(DataForSendToPrinterPos80.PrintsTheQRCodeSymbolDataInTheSymbolStorageArea())

    }
/**
 * Printers with width 42 or less get a store command built here; wider ones go through addQRCode.
 * The length bytes count qrdata plus 3, split into low and high bytes: 300 characters give 303, so
 * pL is 47 and pH is 1.
 */
fun print_qr_code(qrdata: String){
    if(width <= 42) {
        var store_len = qrdata.length + 3

        var store_pL = (store_len % 256).toByte()

        var store_pH = (store_len / 256).toByte()


        // Store QR code data: GS ( k pL pH 49 80 48
        var qr_code_cmd1 = byteArrayOf(0x1D, 0x28, 0x6b, store_pL, store_pH, 0x31, 0x50, 0x30)

        commandList.add(byteArrayOf())
        commandList.add(byteArrayOf())
        commandList.add(byteArrayOf())
        commandList.add(qr_code_cmd1)

        commandList.add(qrdata.toByteArray())

        commandList.add(byteArrayOf())
    }else{
        addQRCode(qrdata)
    }

    }

        /**
         * Appends a fixed barcode sequence that ends with a one-byte length and the cp866 code
         * bytes. intToBytes with n = 1 keeps only the low byte, so a 300-character code is sent
         * with length 44.
         */
        fun addBarcode(code: String) {
        commandList.add(byteArrayOf())
        commandList.add(byteArrayOf())
        commandList.add(byteArrayOf())
        commandList.add(intToBytes(0x03, 1))
        commandList.add(byteArrayOf())
        commandList.add(intToBytes(0x3c, 1))
        commandList.add(byteArrayOf())
        commandList.add(intToBytes(code.length, 1))
        commandList.add(strTobytes(code, "cp866")!!)
    }

    /**
     * Rebuilds the whole job on each read by joining every entry in list order; reading it leaves
     * commandList unchanged.
     */
    val listCommand: ByteArray
        get() {
            var result = ByteArray(0)
            for (s in commandList) {
                result = addAll(result, s)
            }
            return result
        }

    /**
     * Starts a TSC label job with size and gap in millimetres. It uses print direction 0 for
     * models containing "365" and 1 otherwise, then adds cls to clear the image buffer, so drawing
     * and print commands must come after it.
     */
    fun initPrinterLabel(wd: Int, hd: Int, gap: Int) {
        commandList.add(DataForSendToPrinterTSC.sizeBymm(wd, hd))
        commandList.add(DataForSendToPrinterTSC.gapBymm(gap, 0.0))
        if(model.contains("365"))
            commandList.add(DataForSendToPrinterTSC.direction(0))
        else
        commandList.add(DataForSendToPrinterTSC.direction(1))
        commandList.add(DataForSendToPrinterTSC.cls())
    }

    /**
     * Renders the text with drawText into a bitmap wrapped at textWidth pixels, then places it at
     * posX, posY as a dithered TSC bitmap.
     */
    fun addBitmapText(
        posX: Int, posY: Int, text: String?,
        textWidth: Int, textSize: Int
    ) {
        val b = drawText(text, textWidth, textSize)
        commandList.add(
            DataForSendToPrinterTSC.bitmap(
                posX,
                posY,
                0,
                b,
                BitmapToByteData.BmpType.Dithering
            )
        )
    }

    fun addBitmapLabel(posX: Int, posY: Int, b: Bitmap?) {
        commandList.add(
            DataForSendToPrinterTSC.bitmap(
                posX,
                posY,
                0,
                b,
                BitmapToByteData.BmpType.Dithering
            )
        )
    }

    /**
     * Passes every parameter straight to the TSC barcode command without any checks.
     */
    fun addBarCode(
        posX: Int, posY: Int, type: String?, height: Int, human: Int, rotate: Int,
        narrow: Int, wide: Int, text: String?
    ) {
        commandList.add(DataForSendToPrinterTSC.barCode(posX, posY, type, height, human, rotate, narrow, wide, text))
    }

    /**
     * Adds the TSC print command with 1, ending a label job started by initPrinterLabel.
     */
    fun addPrintLabel() {
        commandList.add(DataForSendToPrinterTSC.print(1))
    }

    /**
     * num must not be null, because !! throws otherwise.
     */
    fun addPrintLabel(num: Int?) {
        commandList.add(DataForSendToPrinterTSC.print(num!!))
    }

    /**
     * Fills this object from the first equipment row with tip 0 for the given sklad and ignores
     * any other matching rows. If no row matches, every field keeps its previous value. Width
     * comes from the last space-separated word of model: "X 80" gives 80, while "X" or "X ab"
     * gives 64.
     */
    fun getFromBaseBySklad(sklad: Int, context: Context?): Printer {
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.readableDatabase
        val cursor = database.rawQuery("select * from equipment where tip= 0 and sklad = $sklad", null)
        if (cursor.moveToFirst()) {
            id = cursor.getInt(1)
            model = cursor.getString(3)
            interf = cursor.getString(4)
            address = cursor.getString(5)
            port = cursor.getString(6)
            idSklad = cursor.getInt(7)
            pT210 = model.contains("")
            val ms = model.split(" ".toRegex())
                .toTypedArray()
            if (ms.size > 1) {
                width = try {
                    ms[ms.size - 1].toInt()
                } catch (e: Exception) {
                    64
                }
            } else {
                width = 64
            }
        }
        cursor.close()
        database.close()
        return this
    }

    /**
     * Uses the same column mapping and width parsing as getFromBaseBySklad but picks the row by
     * ind; id is then overwritten from column 1.
     */
    fun getFromBase(id: Int, context: Context?): Printer {
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.readableDatabase
        val cursor = database.rawQuery("select * from equipment where tip= 0 and ind= $id", null)
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(1)
            model = cursor.getString(3)
            interf = cursor.getString(4)
            address = cursor.getString(5)
            port = cursor.getString(6)
            idSklad = cursor.getInt(7)
            pT210 = model.contains("")
            val ms = model.split(" ".toRegex())
                .toTypedArray()
            if (ms.size > 1) {
                width = try {
                    ms[ms.size - 1].toInt()
                } catch (e: Exception) {
                    64
                }
            } else {
                width = 64
            }
        }
        cursor.close()
        database.close()
        return this
    }

    /**
     * Looks up a row whose ind equals id, updates it if one exists, and otherwise inserts a new
     * row from the same values.
     */
    fun saveToBase(context: Context?) {
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.writableDatabase
        val cv = ContentValues()
        cv.put("", id)
        cv.put("", 0)
        cv.put("eqname", model)
        cv.put("interf", interf)
        cv.put("addr", address)
        cv.put("port", port)
        cv.put("sklad", idSklad)
        val cursor = database.rawQuery("select * from equipment where ind = $id", null)
        if (cursor.moveToFirst()) {
            database.update("equipment", cv, "" + cursor.getInt(0), null)
        } else {
            database.insert("equipment", null, cv)
        }
        cursor.close()
        database.close()
    }

    /**
     * Reads a row with tip 10 by ind. sklad, pT210 and width are not set here and keep their
     * current values.
     */
    fun getFromBaseLabel(id: Int, context: Context?): Printer {
        val dbHelper = DatabaseHelper(context)
        val database = dbHelper.readableDatabase
        val cursor = database.rawQuery("select * from equipment where tip= 10 and ind= $id", null)
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(1)
            model = cursor.getString(3)
            interf = cursor.getString(4)
            address = cursor.getString(5)
            port = cursor.getString(6)
        }
        cursor.close()
        database.close()
        return this
    }

    companion object {
        /**
         * Lives in the companion object, so one value is shared by all Printer instances.
         */
        var isISCONNECT = false
        /**
         * Writes the n lowest bytes of x, least significant first, and drops any higher bytes: x =
         * 0x1234 with n = 2 gives 0x34, 0x12.
         */
        fun intToBytes(x: Int, n: Int): ByteArray {
            val bytes = ByteArray(n)
            var value = x
            for (i in 0 until n) {
                bytes[i] = (value and 0xFF).toByte()
                value = value ushr 8
            }
            return bytes
        }

        /**
         * Passes the string through UTF-8 and back before encoding it to the named charset, so the
         * result holds that charset's bytes. It returns null when UnsupportedEncodingException is
         * caught.
         */
        fun strTobytes(str: String, charset: String): ByteArray? {
            return try {
                val utf8 = str.toByteArray(Charsets.UTF_8)
                val unicode = String(utf8, Charsets.UTF_8)
                unicode.toByteArray(Charset.forName(charset))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Returns first followed by rest in a new array. If either argument is null, the result is
         * a single zero byte and the other array is lost.
         */
        fun addAll(first: ByteArray?, rest: ByteArray?): ByteArray {
            return if (first != null && rest != null) {
                val result = Arrays.copyOf(first, first.size + rest.size)
                System.arraycopy(rest, 0, result, first.size, rest.size)
                result
            } else
                byteArrayOf(0x00)
        }

        @JvmStatic
        fun probelCheck(str: String, col: Int): String {
            var col = col
            var probStr = " "
            val strLen = str.length
            if (strLen >= col)
                col = if (strLen >= col * 2) col * 3 else col * 2
            if (strLen < col) {
                for (i in 1 until col - strLen)
                    probStr = "$probStr "
            }
            return probStr
        }

        @JvmStatic
        fun probelNumCheck(str: String, col: Int, num: Int): String {
            var col = col
            var probStr = " "
            val strLen = str.length
            if (strLen >= col - num) col = if (strLen >= col * 2) col * 3 else col * 2
            if (strLen < col - num) {
                for (i in 1 until col - num - strLen) probStr = "$probStr "
            }
            return probStr
        }

        /**
         * Draws black text on a white RGB_565 bitmap that is textWidth pixels wide and as tall as
         * the wrapped StaticLayout, using basesize as the text size in pixels.
         */
        fun drawText(tx: String?, textWidth: Int, basesize: Int): Bitmap {
            var text = tx

            // Get text dimensional
            val mTextPaint = TextPaint(Paint.LINEAR_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            )
            mTextPaint.style = Paint.Style.FILL
            mTextPaint.color = Color.BLACK
            mTextPaint.textSize = basesize.toFloat()
            val mStaticLayout = StaticLayout(text, mTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            // Create bitmap
            val bitmap = Bitmap.createBitmap(textWidth, mStaticLayout.height, Bitmap.Config.RGB_565)
            // Create canvas
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.LINEAR_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            )
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            // Fills the whole bitmap white first, because the layout paints only the glyphs.
            canvas.drawPaint(paint)
            canvas.save()
            canvas.translate(0f, 0f)
            mStaticLayout.draw(canvas)
            canvas.restore()
            return bitmap
        }

        @JvmStatic
        fun getFromBaseList(context: Context?): java.util.ArrayList<Printer> {
            val dbHelper = DatabaseHelper(context)
            val printers: java.util.ArrayList<Printer> = java.util.ArrayList<Printer>()
            var p: Printer
            val database = dbHelper.readableDatabase
            val cursor = database.rawQuery("select * from equipment where tip= 0", null)
            if (cursor.moveToFirst()) {
                do {
                    p = Printer()
                    p.id = cursor.getInt(1)
                    p.model = cursor.getString(3)
                    p.interf = cursor.getString(4)
                    p.address = cursor.getString(5)
                    p.port = cursor.getString(6)
                    p.idSklad = cursor.getInt(7)
                    p.pT210 = p.model.contains("")
                    val ms: List<String> = p.model.split(" ".toRegex())
                    if (ms.size > 1) {
                        try {
                            p.width = ms.get(ms.size - 1).toInt()
                        } catch (e: java.lang.Exception) {
                            p.width = 64
                        }
                    } else {
                        p.width = 64
                    }
                    printers.add(p)
                } while (cursor.moveToNext())
            }
            cursor.close()
            database.close()
            return printers
        }
    }
}
