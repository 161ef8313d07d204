package ru.norvilio.norvilio.kassakafe.models

import android.content.Context

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class Stol {

    // номер
    var number : Int = 0
    // количество открытых счетов
    var numOrders : Int = 0
    // сумма
    var sumOrders : Int = 0

    companion object {
        // получение данных
        fun getFromBase(startIdStol : Int, numStols: Int, context: Context): ArrayList<Stol> {

            val listStols = ArrayList<Stol>()

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.readableDatabase

            // The range is inclusive at both ends, so numStols + 1 tables are returned. For
            // example, start 1 and 10 tables give tables 1 to 11.
            val countStols = numStols + startIdStol
            for (i in startIdStol..countStols) {
                val stol = Stol()
                stol.number = i

                // Only open orders (state below 6, as the table's order list reads them) are counted
                // and summed; the row count is the number of open orders.
                val orders = db.rawQuery("select summa from orders where state < 6 and stol=?", arrayOf(stol.number.toString()))
                stol.numOrders = orders.count

                var sumStol = 0
                if (orders.moveToFirst()) {
                    do {
                        sumStol += orders.getInt(0)
                    } while (orders.moveToNext())
                }
                orders.close()

                stol.sumOrders = sumStol
                listStols.add(stol)
            }
            db.close()

            return listStols
        }
    }
}
