/*
 * Collects the data for one receipt: its products, payment amounts by kind, tax variant, and
 * cashier, customer and place details. Each amount is kept as a Double in currency units and has a
 * read-only companion that converts it to hundredths through CashProduct.amountLong. The JvmName
 * annotations give Java callers getters such as getCash() that return those Long values, while the
 * Double itself is reached as a public field.
 */
package ru.norvilio.norvilio.kassakafe.models

class CashCheck {

    @JvmField var cashProducts = ArrayList<CashProduct>()
    @JvmField var cash: Double = 0.0
    @get:JvmName("getCash")
    val cash_2: Long
        get() = CashProduct.amountLong(cash)
    @JvmField var electronicPayment: Double = 0.0
    @get:JvmName("getElectronicPayment")
    val electronicPayment_2: Long
        get() = CashProduct.amountLong(electronicPayment)
    @JvmField var credit: Double = 0.0
    @get:JvmName("getCredit")
    val credit_2: Long
        get() = CashProduct.amountLong(credit)
    var advancePayment: Double = 0.0
    /**
     * advancePayment is a plain var whose own getter is already getAdvancePayment, so the
     * converted value needs the distinct name getAdvancePayment_2, and the same holds for
     * cashProvision.
     */
    @get:JvmName("getAdvancePayment_2")
    val advancePayment_2: Long
        get() = CashProduct.amountLong(advancePayment)
    var cashProvision: Double = 0.0
    @get:JvmName("getCashProvision_2")
    val cashProvision_2: Long
        get() = CashProduct.amountLong(cashProvision)
    @get:JvmName("getFullPay")
    val fullPay_2: Long //общая оплата
        get() = CashProduct.amountLong(fullPay)
    @JvmField var fullPay: Double = 0.0
    @get:JvmName("getSdacha")
    val sdacha_2: Long
        get() = CashProduct.amountLong(sdacha)
    @JvmField var sdacha: Double = 0.0
    @JvmField var taxVariant: Int = 0
    @get:JvmName("getTaxVariant")
    val taxVariant_2: Int
        get() = 1 shl taxVariant
    @JvmField var cashierName: String = ""
    @JvmField var cashierVATIN: String = ""
    @JvmField var customerEmail: String = ""
    @JvmField var customerPhone: String = ""
    @JvmField var senderEmail: String = ""
    @JvmField var placeSettle: String = ""
    @JvmField var addressSettle: String = ""
    @JvmField var electronic: Boolean = false
    @JvmField var paymentType: Int = 0
}
