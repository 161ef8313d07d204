/*
 * Keeps the basket screen's state in a Fragment: the view references, the order and its lines, the
 * client, the discount and the payment totals, plus handles to two fiscal printer drivers. The
 * class declares fields only, so its rules come from Kotlin itself. Nullable fields start at null,
 * numbers start at zero and flags start at false. Each lateinit field throws
 * UninitializedPropertyAccessException if it is read before it is assigned.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.shtrih.fiscalprinter.ShtrihFiscalPrinter
import ru.obvonex.drivers10.fptr.IFptr
import ru.norvilio.norvilio.kassakafe.models.Basket
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Kkm
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Markup
import ru.norvilio.norvilio.kassakafe.models.OpenOrder
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.models.Skidka
import ru.norvilio.norvilio.kassakafe.models.Sklad
import ru.norvilio.norvilio.kassakafe.models.Smena

/**
 * Basket screen state: the views, the order and payment figures,
 * the client data and the printer handles.
 */
class BasketFragment : Fragment() {

    /**
     * Callback contract with a single method that receives one String argument.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

    /**
     * Stays null until assigned, so any call through it needs a safe call such as
     * mListener?.onFragmentInteraction(...).
     */
    private var mListener: OnFragmentInteractionListener? = null
    private var noWaitMark = false
    /**
     * Two separate printer driver handles, one of type IFptr and one of type ShtrihFiscalPrinter,
     * and both start as null.
     */
    private var fptr: IFptr? = null
    private var shtrih: ShtrihFiscalPrinter? = null

    /**
     * This array and every lateinit field below must be assigned before their first read.
     */
    lateinit var dataArray: Array<String>

    var inCashSumm = 0

    var transactionID: String = ""
    var klientPhone = ""


    private var numBasket = 0
    private var numGuest = 0
    var baseOpen = false



    private var delProduct = 0
    private var edit = false

    private var numIndexSelect: Int = 0

    lateinit var ctx: Context
    lateinit var mAct: MainActivity
    lateinit var ltInflater: LayoutInflater
    var timeCook = 0

    lateinit var v: View

    // Элементы управления на фрагменте
    lateinit var linBasket: LinearLayout
    lateinit var linFooter: LinearLayout
    private var dateQr: String = ""
    lateinit var btTable: ImageButton
    lateinit var btKomment: ImageButton
    lateinit var btGuest: ImageButton
    lateinit var btDelivery: ImageButton
    lateinit var btOperation: ImageButton
    lateinit var btOpenOrder: ImageButton
    lateinit var btOrderInet: ImageButton
    lateinit var btCook: Button
    lateinit var btReturn: Button
    lateinit var btPrecheck: Button
    lateinit var btPay: Button
    lateinit var btNewCheck: ImageButton
    lateinit var btKlient: ImageButton
    lateinit var btSkidka: ImageButton

    /**
     * Nullable, unlike the lateinit views, so code must check it for null before it shows or
     * dismisses the dialog.
     */
    var skanMark: AlertDialog? = null



    lateinit var sklads: ArrayList<Sklad>
    private var skidkaId: Int = 0
    lateinit var kassa: Kassa
    lateinit var kkm: Kkm
    lateinit var smena: Smena
    lateinit var markups: ArrayList<Markup>
    lateinit var skidka: Skidka    // класс скидка
    lateinit var waiter: Personal


    lateinit var order: Order
    /**
     * Has the same Order type as order but is a separate reference.
     */
    lateinit var backOrder: Order
    lateinit var basket: Basket
    lateinit var product: Basket
    lateinit var basketList: ArrayList<Basket>
    private var StringSumItogo: String = ""
    lateinit var selectBasket: ArrayList<Int>

    lateinit var viewSdacha: LinearLayout



    private var isCafe: Boolean = false

    lateinit var openOrders: ArrayList<OpenOrder>

    lateinit var klient: Klient



    // region  Суммы
    var sumCheck = 0L
    /**
     * The check, action, discount, timer, delivery and service sums are Long, while payNal,
     * payBeznal and payKredit are Int, so combining them needs an explicit conversion such as
     * payNal.toLong().
     */
    var sumAction = 0L
    var sumSkidka: Long = 0
    var sumTimer: Long = 0
    var sumDelivery: Long = 0
    var sumService = 0L
    var payNal = 0
    var payBeznal = 0
    var payKredit = 0
    private var kkmSend = 0
    private var kkmPresent = false
    private var isKredit = false
    private var intBeznal = 0
}
