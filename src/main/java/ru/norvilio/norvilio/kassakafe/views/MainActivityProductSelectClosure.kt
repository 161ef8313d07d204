/*
 * Handles one scanned barcode as a suspend block that takes a CoroutineScope. It looks the barcode
 * up in the local base, loads its option and product into fields of MainActivity, and may replace
 * the stored price with the scanner's. It then switches to the main thread and sends the product
 * to whichever fragment is visible, checked in a fixed order: mark check, seller document,
 * inventory or write-off, then basket. An unknown barcode instead leads to an offer to add it. The
 * activity fields option, product, newBarcode and barcodeInvaOrWriteoff are written here and stay
 * set after the call.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Mark
import ru.norvilio.norvilio.kassakafe.models.Option
import ru.norvilio.norvilio.kassakafe.models.SellerPrice
import ru.norvilio.norvilio.kassakafe.models.SendPrice

class MainActivityProductSelectClosure(
    private val barcode: String,
    private val activity: MainActivity,
    private val price: Int,
    private val gtin: String,
    private val serial: String,
    private val isItem: Boolean,
    private val mark: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val barcodeObj = Barcode().getFromBase(barcode, activity.ctx)
        // Reset on every scan; only the inventory or write-off branch sets it back to true.
        activity.barcodeInvaOrWriteoff = false
        //Если такой штрихкод есть в базе
        if (!barcodeObj.code.isNullOrEmpty()) {
            activity.option = Option().getFromBase(barcodeObj.opt.toString(), activity.ctx)
            // When the option has no product id, nothing further happens and no message is shown.
            if (activity.option?.pid != null) {
                //тогда получим товар
                activity.product = Item().getFromBase(activity.option?.pid!!, activity.ctx)
                //Если цена с ТСД не равна цене из базы и цена с ТСД положительна, то цена из ТСД будет приоритетней
                if (activity.option?.price.toString() != price.toString() && price > 0) {
                    activity.option?.price = price
                    activity.option?.saveToBase(activity.ctx)    //обновим инф-ю в базе
                    val sprObj = SendPrice.getForSend(activity.ctx)   //зн-я для отправки на сервер
                    sprObj.priceid = activity.option?.optid
                    sprObj.cena = price
                    activity.sendPriceToServer(sprObj)
                }
                // Everything above runs on the caller's dispatcher; the fragment lookups and UI
                // calls below need the main thread.
                withContext(Dispatchers.Main){
                    //выбор текстового поля для ввода, по открытому фрагменту. Если выбран фрагмент ревизии
                    val inventar_fragment = activity.manager.findFragmentByTag("inventar") as InventarFragment?
                    val writeoff_fragment = activity.manager.findFragmentByTag("writeoff") as WriteOffFragment?
                    val sellerdoc_fragment = activity.manager.findFragmentByTag("sellerdoc") as SellerDocFragment?
                    val markcheck_fragment = activity.manager.findFragmentByTag("markcheck") as MarkFragment?

                    if (markcheck_fragment != null && markcheck_fragment.isVisible){
                        // The mark check screen takes precedence over all others; its mark is
                        // looked up by gtin and serial, and product is assumed non-null here.
                        val mark_obj = Mark().getFromBase(gtin, serial,context = activity.ctx)
                        markcheck_fragment.checkNewMark(mark_obj, activity.product!!)



                    } else if (sellerdoc_fragment != null && sellerdoc_fragment.isVisible) {
                        // Without a selected seller (zero or less), a scan on this screen does
                        // nothing.
                        if (activity.numerator.numSellerSelect > 0){
                            val list : List<SellerPrice> = SellerPrice.getFromBaseListByScanner(activity.ctx,activity.numerator.numSellerSelect, activity.option?.pid!!)
                            // One match is inserted directly, several open a choice dialog, and
                            // none falls through to adding a new barcode for this seller.
                            if (list.size == 1){
                                withContext(Dispatchers.Main) {
                                    sellerdoc_fragment.insertPriceAndEdit(list[0])
                                }
                            } else if (list.size > 1){
                                // Dialog labels are the seller item names in list order, so the
                                // tapped index picks the matching SellerPrice.
                                val listName : Array<CharSequence?> = Array<CharSequence?>(list.size){""}
                                for (i in list.indices){
                                    listName[i] = list[i].name
                                }
                                val builder = AlertDialog.Builder(activity.ctx)
                                builder.setTitle("Товар поставщика")
                                    .setIcon(R.drawable.users)
                                    .setItems(listName) { _: DialogInterface?, which: Int ->
                                        sellerdoc_fragment.insertPriceAndEdit(list[which])
                                    }
                                // The dialog cannot be dismissed without choosing an item.
                                builder.setCancelable(false)
                                builder.create()
                                builder.show()
                            } else {
                                withContext(Dispatchers.Main){activity.yellowToast("Товар поставщика не найден")}
                                activity.newBarcode = barcode
                                activity.showAlertNewBarcode(activity.numerator.numSellerSelect)   //не найден, добавляем
                            }
                        }

                    } else if (inventar_fragment != null && inventar_fragment.isVisible
                        || writeoff_fragment != null && writeoff_fragment.isVisible) {
                        activity.editedText1 = ""
                        // The second text shows name and unit joined by a comma, for example
                        // "Milk, l"; the first text is cleared.
                        activity.editedText2 = activity.product!!.name.toString()  +
                                ", " + activity.product!!.unit.toString()

                        activity.barcodeInvaOrWriteoff = true
                        val keyboard_fragment = activity.manager.findFragmentByTag("keyboard") as KeyboardFragment?

                        activity.switchKeyboard = 0      //прорисовка экранной клавиатуры

                        // An already visible keyboard gets the new texts and mode 0; otherwise the
                        // keyboard fragment is opened.
                        if (keyboard_fragment != null && keyboard_fragment.isVisible){
                            keyboard_fragment.setEditedText(activity.editedText1,
                                activity.editedText2)
                            keyboard_fragment.switchKeyboard(0)
                        } else {
                            activity.openFragmentKeyboard()
                        }

                    } else if (activity.basketFragment?.isVisible == true && isItem) {
                        // Marking verification applies only when crpt is set, the mark has more
                        // than one character and no mark is being removed. Its result arrives
                        // later through the activity as listener; otherwise the product goes to
                        // the basket at once with two empty strings.
                        if (activity.cafe.crpt.isNotEmpty() && mark.length > 1 && !activity.removingMark)
                        {   //отправка кода на проверку маркировки
                            activity.apiCrpt.setOnVerificationResultListener(activity) //обработчик ответа сервера по коду ЧЗ
                            activity.apiCrpt.verifyMarkingCode(gtin,serial,mark)
                        } else {
                            activity.sendProductToBasket(gtin, serial, mark, "", "")
                        }
                    }
                }
            }
        } else {
            // Unknown barcode: it is remembered and an offer to add it is shown with no seller
            // number.
            withContext(Dispatchers.Main){activity.yellowToast("Товар не найден")}
            activity.newBarcode = barcode
            activity.showAlertNewBarcode(null)         //не найден, добавляем
        }
    }
}
