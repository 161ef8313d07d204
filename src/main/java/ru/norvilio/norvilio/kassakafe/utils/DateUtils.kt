package ru.norvilio.norvilio.kassakafe.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date strings in the device's local time, in the pattern the caller gives.
 */
object DateUtils {

    @JvmStatic
    fun getCurrentDate(pattern: String): String = formatDate(Date(), pattern)

    // minutes may be negative: -10080 is a week back
    @JvmStatic
    fun getDatePlus(pattern: String, minutes: Int): String =
        formatDate(Date(System.currentTimeMillis() + minutes * 60_000L), pattern)

    @JvmStatic
    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
