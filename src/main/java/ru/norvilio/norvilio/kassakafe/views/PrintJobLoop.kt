/*
 * Works through the queued jobs in `activity.printers` in turn after an initial delay, pointing
 * `mSockManager` at each job's port, address and interface and sending its commands. A job that is
 * sent is removed under rlockPrinter, while a failed one is passed over, and the index wraps to 0.
 * The loop stops when the list is empty or isPrinting is false, then calls printJob(1000).
 */
package ru.norvilio.norvilio.kassakafe.views

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun printJobLoop(activity: MainActivity, delay: Long){
    kotlinx.coroutines.delay(delay)
    var npr = 0
    var printerSize = activity.printers.size
    // printerSize is read again after each pass, so jobs added or removed meanwhile are taken into
    // account.
    while (printerSize > npr && activity.isPrinting) {
        activity.rlockPrinter.lock()
        val printer = activity.printers[npr]
        activity.rlockPrinter.unlock()
        // поменять интерфейсы и попробовать напечатать
        if (!printer!!.port.isNullOrEmpty()) activity.mSockManager.mPort = printer.port!!.toInt()
        activity.mSockManager.mAddr = printer.address
        activity.mSockManager.setInterf(printer.interf)
        // в случае успеха удалить печать с основного списка
        if (activity.mSockManager.threadconnectwrite(printer.listCommand)) {
            activity.rlockPrinter.lock()
            try {
                // After a removal npr stays the same, because the next job has moved into that
                // index.
                activity.printers.removeAt(npr)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
            activity.rlockPrinter.unlock()
            withContext(Dispatchers.Main) {
                activity.setButtonNumPrint()
            }
        } else {
            npr++
            if (npr >= printerSize) {
                npr = 0
            }
        }
        kotlinx.coroutines.delay(100L)
        printerSize=activity.printers.size
    }
    activity.printJob(1000)
}
