/*
 * Click listener holding a SellerDocFragment, three TextViews, a SellerPrice and a LinearLayout;
 * on each click it passes all of them, plus the clicked view, to SellerDocFragment.handleClick.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import ru.norvilio.norvilio.kassakafe.models.SellerPrice

class SellerDocFragmentLambda3(
    val fragment: SellerDocFragment,
    val textView1: TextView,
    val textView2: TextView,
    val textView3: TextView,
    val price: SellerPrice,
    val layout: LinearLayout
) : View.OnClickListener {

    override fun onClick(view: View) {
        SellerDocFragment.handleClick(
            fragment,
            textView1,
            textView2,
            textView3,
            price,
            layout,
            view
        )
    }
}
