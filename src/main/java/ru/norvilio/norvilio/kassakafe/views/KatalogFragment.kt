package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import java.util.concurrent.atomic.AtomicReference

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.CafeMenu
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.Kassa
import ru.norvilio.norvilio.kassakafe.models.Option

// класс представления каталога товаров

/**
 * Catalogue from the local base: the categories whose parent is categoryIndex, then that
 * category's products, COLUMNS tiles per row. A product tap hands the product and its option to
 * MainActivity, which puts it into the basket (or asks for the weight or amount).
 */
class KatalogFragment : Fragment() {

    var COLUMNS = 4

    lateinit var mAct: MainActivity
    lateinit var ctx: Context
    lateinit var tabLayout: TableLayout
    lateinit var btTitle: Button
    lateinit var ltInflater: LayoutInflater

    // siteid of the open category, 0 for the top of the catalogue
    var categoryIndex = 0
    lateinit var cafeMenus: ArrayList<CafeMenu> // все категории

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAct = getActivity() as MainActivity
        ctx = mAct.applicationContext
        cafeMenus = CafeMenu.getListMenuSkladName(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_katalog, container, false)
        ltInflater = inflater
        tabLayout = v.findViewById(R.id.tableMenu)
        tabLayout.setShrinkAllColumns(true)
        tabLayout.setStretchAllColumns(true)
        v.findViewById<Button>(R.id.btHome).setOnClickListener { goHome() }
        btTitle = v.findViewById(R.id.btScan)
        v.findViewById<Button>(R.id.btMail).setOnClickListener { mAct.startFiscal() }
        createMenu()
        return v
    }

    override fun onStart() {
        super.onStart()
        setButtonMail()
    }

    /**
     * Redraws the tiles of the open category: its subcategories first, then its products, both
     * in the base's posit order.
     */
    fun createMenu() {
        val menus = cafeMenus.filter { it.parent == categoryIndex }
        val products = CafeMenu.getProductListByCategory(categoryIndex, ctx)
        btTitle.text = cafeMenus.find { it.categoryId == categoryIndex }?.category ?: "Каталог"
        tabLayout.removeAllViews()
        var tableRow = TableRow(tabLayout.context)
        for (k in 0 until menus.size + products.size) {
            if (k % COLUMNS == 0) {
                tableRow = TableRow(tabLayout.context)
                tabLayout.addView(tableRow)
            }
            val item = ltInflater.inflate(R.layout.menu_item, tableRow, false)
            val tvName = item.findViewById<TextView>(R.id.tvNameGroup)
            if (k < menus.size) {
                val menu = menus[k]
                tvName.text = CafeMenu.shortName(menu.category, 20)
                item.setOnClickListener {
                    categoryIndex = menu.categoryId
                    createMenu()
                }
            } else {
                val product = products[k - menus.size]
                tvName.text = CafeMenu.shortName(product.name, 20)
                item.setOnClickListener { selectProduct(product.id) }
            }
            tableRow.addView(item)
        }
    }

    /**
     * One option goes straight to the basket; with several, the option is chosen in a dialog
     * showing its price. A product with no option is not sold.
     */
    private fun selectProduct(id: Int) {
        val product = Item().getFromBase(id, ctx)
        val options = product.option
        if (options.size == 1) sendToBasket(product, options[0])
        else if (options.size > 1) {
            val optionSelected = AtomicReference<Option?>(options[0])
            val layout = LinearLayout(mAct)
            layout.orientation = LinearLayout.VERTICAL
            val spinner = Spinner(mAct)
            val tvPrice = TextView(mAct)
            spinner.adapter = ArrayAdapter(mAct, android.R.layout.simple_spinner_dropdown_item, options.map { it.opt })
            spinner.onItemSelectedListener = KatalogFragmentCreateMenuClosure3(optionSelected, options, tvPrice)
            layout.addView(spinner)
            layout.addView(tvPrice)
            AlertDialog.Builder(mAct)
                .setTitle(product.name)
                .setView(layout)
                .setPositiveButton("Выбрать") { _, _ -> sendToBasket(product, optionSelected.get()!!) }
                .setNegativeButton("Назад") { _, _ -> }
                .create()
                .show()
        }
    }

    private fun sendToBasket(product: Item, option: Option) {
        mAct.product = product
        mAct.option = option
        if (mAct.newBarcode.isNotEmpty()) { mAct.showAlertBarcode(mAct.newBarcode); mAct.newBarcode = "" }
        else mAct.sendProductToBasket("", "", "", "", "")
    }

    fun goHome() {
        categoryIndex = 0
        createMenu()
    }

    /**
     * Reloads the categories from the base (after a catalogue update or a position change) and
     * redraws the open category.
     */
    fun reNewKatalog() {
        cafeMenus = CafeMenu.getListMenuSkladName(ctx)
        createMenu()
    }

    /**
     * Shows how many checks wait for the register; a tap sends them. Hidden when none wait.
     */
    fun setButtonMail() {
        val btMail = view?.findViewById<Button>(R.id.btMail) ?: return
        val num = Kassa.getFromBaseForFiscal(ctx).size
        btMail.text = "ККМ: $num"
        btMail.visibility = if (num > 0) View.VISIBLE else View.GONE
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
