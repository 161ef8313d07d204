/*
 * Describes one receipt line: name, unit, quantity, prices, calculation signs, tax and
 * marking-code fields. Two derived getters translate stored values into integer codes, and the
 * companion converts money to hundredths and quantity to millionths.
 */
package ru.norvilio.norvilio.kassakafe.models

class CashProduct {

    @JvmField var name: String = "" // Название товара
    @JvmField var measurementUnit: String = ""  // Единица измерения
    @JvmField var quantity: Double = 0.0 // Количество
    @JvmField var price: Double = 0.0 // Цена
    @JvmField var priceWithDiscount: Double = 0.0 // Цена со скидкой
    /**
     * Maps the unit text to an integer code by exact match, so spelling and case must agree. For
     * example, "кг" gives 11, and any text not listed gives 255.
     */
    val teg2108: Int
        get() =
            when (measurementUnit) {
                "шт" -> 0
                "кг" -> 11
                "г" -> 10
                "т" -> 12
                "см" -> 20
                "дм" -> 21
                "м" -> 22
                "мл" -> 40
                "л" -> 41
                "кв.м" -> 32
                "куб.м" -> 42
                "сутки" -> 70
                "час" -> 71
                "мин" -> 72
                "с" -> 73
                "кВт.ч" -> 50
                "Гкал" -> 51
                "кв.см" -> 30
                "кв.дм" -> 31
                "Кбайт" -> 80
                "Мбайт" -> 81
                "Гбайт" -> 82
                "Тбайт" -> 83
                else -> 255
            }
    @JvmField var signCalculationObject: Int = 0
    @JvmField var signMethodCalculation: Int = 0
    @JvmField var tax: Int = 0

    /**
     * Converts tax values 0 to 5 into another numbering: 0 to 3 are reversed (0 gives 4, 3 gives
     * 1), and 4 and 5 are swapped. Any other value throws UnsupportedOperationException each time
     * the getter is read.
     */
    @get:JvmName("getTaxShtrih")
    val taxShtrih: Int
        get() =
            when (tax) {
                0 -> 4
                1 -> 3
                2 -> 2
                3 -> 1
                4 -> 6
                5 -> 5
                else -> throw UnsupportedOperationException("Неизвестный тип налоговой ставки: $tax")
            }
    var validationResult: Long = 0
    var reqId = ""
    var reqTime = ""
    @JvmField var goodCodeType = ""
    @JvmField var goodCodeMark = ""
    @JvmField var goodCodeSerial = ""
    @JvmField var goodCodeGTIN = ""

    companion object {
        /**
         * Money in hundredths, rounded to the nearest unit, e.g. 0.29 gives 29 even though
         * 0.29 * 100 is 28.999… in binary.
         */
        @JvmStatic
        fun amountLong(value: Double) = Math.round(value * 100)

        /**
         * Scales to millionths and truncates toward zero, so 1.5 gives 1500000. Double.toInt
         * saturates, so values above about 2147.48 become Int.MAX_VALUE.
         */
        @JvmStatic
        fun quantityInt(value: Double) = (value * 1000000).toInt()
    }
}
