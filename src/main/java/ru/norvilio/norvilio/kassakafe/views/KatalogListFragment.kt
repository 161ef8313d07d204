/*
 * Lists the menu categories from CafeMenu.getListMenuName over the activity's cafe.sklad as
 * tappable rows, tinting the row whose categoryId matches the activity's menuSelected. A tap
 * stores the new category in MainActivity, clears its two edited texts, notifies the host with
 * "open category" and rebuilds the rows through reloadView so the tint moves. onCreate must run
 * before onCreateView because it loads cafeMenus and selectedParent. The host must be a
 * MainActivity, because of the cast in onCreate, and must implement OnFragmentInteractionListener,
 * or onAttach throws.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.CafeMenu

/**
 * Shows the list of menu categories and highlights the selected one.
 */
class KatalogListFragment : Fragment() {

    /**
     * Loaded once in onCreate and reused by every rebuild, so categories added later appear only
     * when the fragment is recreated.
     */
    private var cafeMenus: java.util.ArrayList<CafeMenu>? = null
    private var mListener: OnFragmentInteractionListener? = null
    private var context1: Context? = null
    private var linItems: LinearLayout? = null
    private var ltInflater: LayoutInflater? = null
    /**
     * Id of the highlighted category, seeded from MainActivity.menuSelected and updated on each
     * tap.
     */
    private var selectedParent: Int? = null
    private var mainActivity: MainActivity? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = getActivity() as MainActivity?
        context1 = mainActivity!!.getApplicationContext()

        cafeMenus = CafeMenu.getListMenuName(mainActivity!!.cafe.sklad, context1!!)
        selectedParent = mainActivity!!.menuSelected
    }




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The LinearLayout at linList is filled by hand below rather than through an adapter.
        val view2 = inflater.inflate(R.layout.fragment_list, container, false)
        var tvMenu = view2.findViewById(R.id.tvMenuTextList) as TextView
        tvMenu.setText("Категории меню")

        linItems= view2.findViewById(R.id.linList) as LinearLayout
        for (i in cafeMenus!!.indices) {
            var menu: CafeMenu = cafeMenus!![i]

            var item = inflater.inflate(R.layout.seller_item, linItems, false)

            // Compares string forms, so a null selectedParent becomes "null" and highlights no row
            // unless a categoryId also prints as "null".
            if (selectedParent.toString() == menu.categoryId.toString()) {
                item.setBackgroundColor(getResources().getColor(R.color.menuActivItem))
            }

            var tvSeller = item.findViewById<TextView>(R.id.tvSeller)
            tvSeller.text = menu.category
            // Like the handler rebuilt in reloadView, this one clears both edited texts on a
            // category switch.
            item.setOnClickListener ({
                selectedParent = menu.categoryId
                // Written back to the activity so the selection survives this fragment being
                // recreated and is seen by onCreate next time.
                mainActivity!!.menuSelected = selectedParent!!.toInt()

                mainActivity!!.editedText1 = ""
                mainActivity!!.editedText2 = ""

                // The host is notified before the rows are rebuilt.
                onButtonPressed("open category")
                reloadView()
            })
            linItems!!.addView(item)
        }
        return view2
    }






    /**
     * Clears and re-inflates every row from cafeMenus so only the current selectedParent is
     * tinted. It relies on the fragment's view existing, which holds when it is called from a
     * row's click handler.
     */
    fun reloadView() {
        ltInflater = layoutInflater

        linItems = view!!.findViewById(R.id.linList) as LinearLayout
        // Without clearing, each rebuild would append a second copy of every row.
        linItems!!.removeAllViews()

        for (i in cafeMenus!!.indices) {
            var menu: CafeMenu = cafeMenus!![i]

            var item = ltInflater!!.inflate(R.layout.seller_item, linItems, false)

            if (selectedParent.toString() == menu.categoryId.toString()) {
                item.setBackgroundColor(getResources().getColor(R.color.menuActivItem))
            }

            var tvSeller = item.findViewById<TextView>(R.id.tvSeller)
            tvSeller.text = menu.category
            item.setOnClickListener ({
                selectedParent = menu.categoryId
                mainActivity!!.menuSelected = selectedParent!!.toInt()

                mainActivity!!.editedText1 = ""
                mainActivity!!.editedText2 = ""
                onButtonPressed("open category")
                reloadView()
            })
            linItems!!.addView(item)
        }
    }



    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Fails fast at attach time if the host cannot receive the fragment's events.
            throw RuntimeException(context.toString() + " должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * Events are dropped silently once onDetach has cleared mListener.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

}
