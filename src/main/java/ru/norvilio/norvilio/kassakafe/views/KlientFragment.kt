/*
 * Shows clients as a tree of groups and clients, lets the user browse into groups, search, and
 * create, edit or delete entries, and hands a chosen client's kid to MainActivity's basket
 * fragment. onCreate loads the root level, and onCreateView draws the first list and wires the
 * search box and buttons. reloadView redraws the list after every navigation, search, save, cancel
 * or delete. The open level is kept in parent, the level above it in preparent, and the higher
 * levels in parentStack. Each edit form rebinds the shared New, Back and Delete buttons, and
 * reloadView restores their list behaviour, so reloadView can only run once onCreateView has set
 * the views.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Klient
import ru.norvilio.norvilio.kassakafe.models.Skidka

class KlientFragment : Fragment() {
    /**
     * Set by onAttach from the host context and cleared in onDetach; onButtonPressed does nothing
     * while it is null.
     */
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Id of the group whose members are listed; 0 means the root level, where New creates groups
     * only.
     */
    private var parent = 0
    /**
     * Id of the level one step above parent, which Back restores; it stays 0 while parent is the
     * root or a top-level group.
     */
    private var preparent = 0
    /**
     * Holds the levels above preparent: one entry is pushed on each step into a group and one is
     * popped on each Back.
     */
    private val parentStack = ArrayList<Int>()
    /**
     * Rows currently shown; each handler that replaces it with a level query or a search calls
     * reloadView next.
     */
    lateinit var klients:ArrayList<Klient>
    lateinit var context1:Context
    lateinit var etFindKlient: EditText
    lateinit var searchText: Editable
    lateinit var linLayout:LinearLayout
    lateinit var view1:View
    lateinit var mainActivity:MainActivity
    lateinit var btBack:Button
    lateinit var btNew:Button
    lateinit var btDel:Button
    /**
     * Discount names in the order of the Skidka list, rebuilt for every form; spinner position i
     * stands for list element i.
     */
    lateinit var dataArray:Array<String?>
    lateinit var ltInflater:LayoutInflater

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, whose basketFragment receives selections; with any other
        // host this cast throws ClassCastException.
        mainActivity = activity  as  MainActivity
        context1 = mainActivity.applicationContext
        // parent is still 0 here, so the root level is loaded before onCreateView draws it.
        klients = Klient.getListByParent(context1, parent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        view1 = inflater.inflate(R.layout.fragment_klient, container, false)
        etFindKlient = view1.findViewById(R.id.etKlient)
        etFindKlient.setHint("поиск клиента по имени или номеру")
        etFindKlient.addTextChangedListener(object : TextWatcher{
            // Each keystroke replaces klients with getFromBaseList's result for the text, passing
            // true when the text is all digits. parent is left unchanged, so the next New or Back
            // works on the level that was open before the search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchText = etFindKlient.text
                klients = Klient.getFromBaseList(context1, searchText, TextUtils.isDigitsOnly(searchText))
                reloadView()
            }
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        })
        linLayout = view1.findViewById(R.id.linKlientList)
        btBack = view1.findViewById(R.id.btBackKlient)
        btDel = view1.findViewById(R.id.btDeleteKlient)
        // Until the first reloadView, Back only sends "back" to the host, whatever level is shown.
        btBack.setOnClickListener {
            onButtonPressed("back")
        }
        btNew = view1.findViewById(R.id.btNewKlient)
        btNew.setText("новая группа")
        // This first New handler always builds a group form; reloadView binds its own handler,
        // which also offers clients inside a group.
        btNew.setOnClickListener {
            linLayout.removeAllViews()
            val klient = Klient()
            val  view = inflater.inflate(R.layout.klient_edit, linLayout, false)
            val tvText = view.findViewById<TextView>(R.id.tvTextKlient)
            val tvGroup = view.findViewById<TextView>(R.id.tvGroup)
            val tvPhone = view.findViewById<TextView>(R.id.tvPhoneKlient)
            val tvSkidka = view.findViewById<TextView>(R.id.tvSkidkaText)
            val tvAddr = view.findViewById<TextView>(R.id.tvAddrKlient)
            tvText.setText("Новый клиент")
            val etName = view.findViewById<EditText>(R.id.etNameKlient)
            val etPhone = view.findViewById<EditText>(R.id.etPhoneKlient)
            val chIsGroup = view.findViewById<CheckBox>(R.id.chIsGroup)
            val etAddr = view.findViewById<EditText>(R.id.etAddrKlient)
            val spSkidka = view.findViewById<Spinner>(R.id.spSkidka)
            tvText.setText("Новая группа")
            // Only the name field stays visible, so a group needs nothing but a name.
            chIsGroup.visibility = View.INVISIBLE
            etPhone.visibility = View.INVISIBLE
            etAddr.visibility = View.INVISIBLE
            spSkidka.visibility = View.INVISIBLE
            tvGroup.visibility = View.INVISIBLE
            tvPhone.visibility = View.INVISIBLE
            tvSkidka.visibility = View.INVISIBLE
            tvAddr.visibility = View.INVISIBLE
            btNew.setText("сохранить")
            // Rebinds the shared New button as Save until reloadView binds it again; with an empty
            // name nothing is saved and the form stays open.
            btNew.setOnClickListener{
                if (etName.text.toString().length > 0) {
                    klient.isgroup = 1
                    // Groups from this form are always put at the root, with parentId 0.
                    klient.parentId = 0
                    klient.address = ""
                    klient.name = etName.text.toString()
                    klient.phone = ""
                    klient.setupToBase(context1)
                    klients = Klient.getListByParent(context1, parent)
                    reloadView()
                }
            }
            // Cancel drops the form and redraws the current level without saving.
            btBack.setOnClickListener {
                klients = Klient.getListByParent(context1, parent)
                reloadView()
            }
            linLayout.addView(view)
        }
        // This first build keys on isgroup: clients get the user icon and a tap selects them;
        // groups get a folder and open. reloadView replaces these rows with its own.
        for (it in 0 until klients.size){
            val klient = klients[it]
            val view = inflater.inflate(R.layout.klient_item, linLayout , false)
            val linButton = view.findViewById<LinearLayout>(R.id.linKlient)
            val ivKlient = view.findViewById<ImageView>(R.id.ivKlient)
            val tvKlientName = view.findViewById<TextView>(R.id.tvKlientName)
            val tvKlientPhone = view.findViewById<TextView>(R.id.tvKlientPhone)
            tvKlientName.setText(klient.name)
            // This list upper-cases every name, while reloadView upper-cases group names only.
            tvKlientName.isAllCaps = true
            when(klient.isgroup){
                0 -> ivKlient.setImageDrawable(resources.getDrawable(R.drawable.user))
                else -> ivKlient.setImageDrawable(resources.getDrawable(R.drawable.folder))
            }

            linButton.setOnClickListener {
                when(klient.isgroup){
                    0 -> {
                        // The client's kid, not its id, goes to the basket fragment if one exists;
                        // then the host is asked to go back.
                        mainActivity.basketFragment?.selectedKlient(klient.kid)
                        onButtonPressed("back")
                    }
                    else -> {
                        // Entering a group pushes the old preparent, so the whole chain back to
                        // the root can be walked; a worked example is at Back in reloadView.
                        parentStack.add(preparent)
                        preparent = parent
                        parent = klient.id
                        klients = Klient.getListByParent(context1, parent)
                        reloadView()
                    }
                }
            }
            ivKlient.setOnClickListener {
                // Only ids above 1 open the editor; for ids 0 and 1 the icon does nothing, while a
                // tap on the row still selects the client or opens the group.
                if (klient.id > 1) {
                    linLayout.removeAllViews()
                    val view = inflater.inflate(R.layout.klient_edit, linLayout, false)
                    val tvText = view.findViewById<TextView>(R.id.tvTextKlient)
                    tvText.setText("Редактирование")
                    val etName = view.findViewById<EditText>(R.id.etNameKlient)
                    val etPhone = view.findViewById<EditText>(R.id.etPhoneKlient)
                    val chIsGroup = view.findViewById<CheckBox>(R.id.chIsGroup)
                    val etAddr = view.findViewById<EditText>(R.id.etAddrKlient)
                    val spSkidka = view.findViewById<Spinner>(R.id.spSkidka)
                    val tvGroup = view.findViewById<TextView>(R.id.tvGroup)
                    val tvPhone = view.findViewById<TextView>(R.id.tvPhoneKlient)
                    val tvSkidka = view.findViewById<TextView>(R.id.tvSkidkaText)
                    val tvAddr = view.findViewById<TextView>(R.id.tvAddrKlient)
                    // In this first editor every field but the name is hidden, for clients and
                    // groups alike, so only the name can be changed here.
                    chIsGroup.visibility = View.INVISIBLE
                    etPhone.visibility = View.INVISIBLE
                    etAddr.visibility = View.INVISIBLE
                    spSkidka.visibility = View.INVISIBLE
                    tvGroup.visibility = View.INVISIBLE
                    tvPhone.visibility = View.INVISIBLE
                    tvSkidka.visibility = View.INVISIBLE
                    tvAddr.visibility = View.INVISIBLE
                    etName.setText(klient.name)
                    btNew.setText("сохранить")
                    btNew.setOnClickListener{
                        if (etName.text.toString().length > 0) {
                            klient.name = etName.text.toString()
                            // Writes the renamed entry with saveToBase and redraws the current
                            // level.
                            klient.saveToBase(context1)
                            klients = Klient.getListByParent(context1, parent)
                            reloadView()
                        }
                    }
                    btBack.setOnClickListener {
                        // Back from this editor shows the level given by the edited entry's
                        // parentId.
                        parent = klient.parentId
                        klients = Klient.getListByParent(context1, parent)
                        reloadView()
                    }
                    // Delete is shown only while an editor is open; reloadView hides it again.
                    btDel.visibility = View.VISIBLE
                    btDel.setOnClickListener {
                        // A group is deleted only when getListByParent finds no members under its
                        // id; otherwise an alert asks the user to remove its clients first.
                        if (klient.isgroup == 1){
                            val children = Klient.getListByParent(context1, klient.id)
                            if (children.size > 0){
                                showAlertFolder()
                            }else{
                                klient.deleteFromBase(context1)
                                klients = Klient.getListByParent(context1, parent)
                                reloadView()
                            }
                        }else{
                            klient.deleteFromBase(context1)
                            klients = Klient.getListByParent(context1, parent)
                            reloadView()
                            // After a client is deleted, the same object is reloaded by
                            // getFromBase with 0, and the kid it then holds is passed to the
                            // basket fragment's selectedKlient.
                            klient.getFromBase(0, context1)
                            mainActivity.basketFragment?.selectedKlient(klient.kid)
                        }
                    }
                    linLayout.addView(view)
                }
            }
            linLayout.addView(view)
        }
        // The view is kept in view1, where reloadView looks up the list container.
        return view1
    }
    /**
     * Redraws klients and binds the shared buttons back to list behaviour. Every save, cancel,
     * delete, navigation step and search ends here. It reads view1, btNew, btBack and btDel, which
     * onCreateView sets.
     */
    fun reloadView(){
        // The inflater passed to onCreateView isn't kept, so the fragment's own layoutInflater is
        // used for the rows and forms.
        ltInflater = layoutInflater
        // Inside a group, New offers a client form with a group checkbox; at the root it offers a
        // group.
        if (parent > 0){
            btNew.setText("новый клиент")
        }else{
            btNew.setText("новая группа")
        }
        btDel.visibility = View.INVISIBLE
        linLayout = view1.findViewById(R.id.linKlientList)
        linLayout.removeAllViews()
        // Back steps up a single level to preparent; earlier levels are kept in parentStack, so
        // every level up to the root can be reached.
        btBack.setOnClickListener {
            // At the root, Back leaves the fragment through the host.
            if (parent == 0){
                onButtonPressed("back")
            }else{
                parent = preparent
                // Example: from the root, opening group 5 and then group 9 gives parent 9,
                // preparent 5 and stack [0, 0]. Back gives parent 5, preparent 0 and stack [0].
                // Back again gives parent 0, preparent 0 and an empty stack. A third Back takes
                // the root branch above and sends "back".
                preparent = if (parentStack.isEmpty()) 0 else parentStack.removeAt(parentStack.size - 1)
                klients = Klient.getListByParent(context1, parent)
                reloadView()
            }
        }
        btNew.setOnClickListener {
            linLayout.removeAllViews()
            // A fresh Klient that this form fills; the spinner listener gets it too.
            val klient = Klient()
            val  view = ltInflater.inflate(R.layout.klient_edit, linLayout, false)
            val tvText = view.findViewById<TextView>(R.id.tvTextKlient)
            tvText.setText("Новый клиент")
            val etName = view.findViewById<EditText>(R.id.etNameKlient)
            val etPhone = view.findViewById<EditText>(R.id.etPhoneKlient)
            val chIsGroup = view.findViewById<CheckBox>(R.id.chIsGroup)
            val etAddr = view.findViewById<EditText>(R.id.etAddrKlient)
            val spSkidka = view.findViewById<Spinner>(R.id.spSkidka)
            // The discount list is read once per form, and its order fixes the spinner positions.
            val adapterSkidka = Skidka.getFromBaseList(context1)
            val tvGroup = view.findViewById<TextView>(R.id.tvGroup)
            val tvPhone = view.findViewById<TextView>(R.id.tvPhoneKlient)
            val tvSkidka = view.findViewById<TextView>(R.id.tvSkidkaText)
            val tvAddr = view.findViewById<TextView>(R.id.tvAddrKlient)
            // At the root (parent 0) only groups are created: the group checkbox and all client
            // fields are hidden, and the checkbox is checked, so the save below makes a group.
            if (parent == 0){
                tvText.setText("Новая группа")
                chIsGroup.isChecked = true
                chIsGroup.visibility = View.INVISIBLE
                etPhone.visibility = View.INVISIBLE
                etAddr.visibility = View.INVISIBLE
                spSkidka.visibility = View.INVISIBLE
                tvGroup.visibility = View.INVISIBLE
                tvPhone.visibility = View.INVISIBLE
                tvSkidka.visibility = View.INVISIBLE
                tvAddr.visibility = View.INVISIBLE
            }
            // One name per discount, in list order: three discounts give a three-entry array, with
            // position 0 standing for adapterSkidka[0].
            dataArray = arrayOfNulls(adapterSkidka.size)
            for (it in 0 until adapterSkidka.size){
                dataArray[it] = adapterSkidka[it].name
            }
            // Here it is the clicked New button, so the adapter takes the button's context.
            val adapter = ArrayAdapter(
                it.context,
                android.R.layout.simple_spinner_item,
                dataArray
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spSkidka.adapter = adapter
            // The listener receives this form's klient and the same discount list whose order the
            // spinner positions follow.
            spSkidka.onItemSelectedListener = KlientFragmentReloadViewClosure2x1(klient, adapterSkidka)
            // The checkbox switches the form between group (name only) and client (name, phone,
            // address, discount); tvGroup stays visible inside a group either way.
            chIsGroup.setOnClickListener {
                if (chIsGroup.isChecked){
                    etPhone.visibility = View.INVISIBLE
                    etAddr.visibility = View.INVISIBLE
                    spSkidka.visibility = View.INVISIBLE
                    tvPhone.visibility = View.INVISIBLE
                    tvSkidka.visibility = View.INVISIBLE
                    tvAddr.visibility = View.INVISIBLE
                    tvText.setText("Новая группа")
                }else{
                    etPhone.visibility = View.VISIBLE
                    etAddr.visibility = View.VISIBLE
                    spSkidka.visibility = View.VISIBLE
                    tvPhone.visibility = View.VISIBLE
                    tvSkidka.visibility = View.VISIBLE
                    tvAddr.visibility = View.VISIBLE
                    tvText.setText("Новый клиент")
                }
            }
            btNew.setText("сохранить")
            btNew.setOnClickListener{
                // With an empty name nothing is saved and no alert is shown.
                if (etName.text.toString().length > 0) {
                    if (chIsGroup.isChecked){
                        klient.isgroup = 1
                        // A group made here goes under the current level, so groups can nest.
                        klient.parentId = parent
                        klient.address = ""
                        klient.name = etName.text.toString()
                        klient.phone = ""
                        klient.setupToBase(context1)
                        klients = Klient.getListByParent(context1, parent)
                        reloadView()
                    }else {
                        // A client needs exactly 10 digits without the country code, and "+7" is
                        // put in front, so 9123456789 is stored as +79123456789. An empty phone
                        // shows the void-phone alert, a wrong length shows the number alert, and a
                        // phone with any non-digit neither saves nor alerts.
                        klient.isgroup = 0
                        val phone = etPhone.text.toString()
                        if (phone.length > 0) {
                            if (TextUtils.isDigitsOnly(phone)) {
                                if (phone.length == 10) {
                                    val phone1 = "+7" + phone
                                    // An entry with an empty name from findByPhone means no client
                                    // has this number; any other result blocks the save with the
                                    // phone-exists alert.
                                    val findKlient = Klient().findByPhone(phone1, context1)
                                    if (findKlient.name.length == 0) {
                                        klient.parentId = parent
                                        klient.address = etAddr.text.toString()
                                        klient.name = etName.text.toString()
                                        klient.phone = phone1
                                        klient.setupToBase(context1)
                                        klients = Klient.getListByParent(context1, parent)
                                        reloadView()
                                    } else {
                                        showAlertPhoneExist()
                                    }
                                } else {
                                    showAlertNumPhone()
                                }
                            }
                        } else {
                            showAlertVoidPhone()
                        }
                    }
                }
            }
            // Cancel redraws the current level without saving.
            btBack.setOnClickListener {
                klients = Klient.getListByParent(context1, parent)
                reloadView()
            }
            linLayout.addView(view)
        }
        for (it in 0 until klients.size) {
            val klient = klients[it]
                val view = ltInflater.inflate(R.layout.klient_item, linLayout, false)
                val linButton = view.findViewById<LinearLayout>(R.id.linKlient)
                val ivKlient = view.findViewById<ImageView>(R.id.ivKlient)
                val tvKlientName = view.findViewById<TextView>(R.id.tvKlientName)
                val tvKlientPhone = view.findViewById<TextView>(R.id.tvKlientPhone)
                tvKlientName.setText(klient.name)
                // A client row shows its phone only when the phone is longer than two characters;
                // a group row gets the folder icon and an upper-cased name.
                if (klient.isgroup == 0) {
                    ivKlient.setImageDrawable(resources.getDrawable(R.drawable.user))
                    if (klient.phone.length > 2) {
                        tvKlientPhone.setText(klient.phone)
                    }
                } else {
                    ivKlient.setImageDrawable(resources.getDrawable(R.drawable.folder))
                    tvKlientName.isAllCaps = true
                }
                linButton.setOnClickListener {
                    if (klient.isgroup == 0) {
                        // The kid is handed over only while the basket fragment is visible, and
                        // "back" goes to the host either way; basketFragment must not be null
                        // here.
                        if (mainActivity.basketFragment!!.isVisible) {
                            mainActivity.basketFragment!!.selectedKlient(klient.kid)
                        }
                        onButtonPressed("back")
                    } else {
                        // This is the same push as in the first list, so both lists feed one
                        // stack.
                        parentStack.add(preparent)
                        preparent = parent
                        parent = klient.id
                        klients = Klient.getListByParent(context1, parent)
                        reloadView()
                    }
                }
                ivKlient.setOnClickListener {
                    // This is the same guard as the first list: only ids above 1 open the editor.
                    if (klient.id > 1) {
                            linLayout.removeAllViews()
                            val view = ltInflater.inflate(R.layout.klient_edit, linLayout, false)
                            val tvText = view.findViewById<TextView>(R.id.tvTextKlient)
                            tvText.setText("Редактирование")
                            val etName = view.findViewById<EditText>(R.id.etNameKlient)
                            val etPhone = view.findViewById<EditText>(R.id.etPhoneKlient)
                            val chIsGroup = view.findViewById<CheckBox>(R.id.chIsGroup)
                            val etAddr = view.findViewById<EditText>(R.id.etAddrKlient)
                            val adapterSkidka = Skidka.getFromBaseList(context1)
                            dataArray = arrayOfNulls(adapterSkidka.size)
                            for (i in 0 until adapterSkidka.size){
                                dataArray[i] = adapterSkidka[i].name
                            }
                            val spSkidka = view.findViewById<Spinner>(R.id.spSkidka)
                            val adapter = ArrayAdapter(
                                ivKlient.context,
                                android.R.layout.simple_spinner_item,
                                dataArray
                            )
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            spSkidka.adapter = adapter
                            // The value getIdFromBase returns for the client's skidkaId is used as
                            // the spinner position.
                            spSkidka.setSelection(Skidka.getIdFromBase(klient.skidkaId, context1))
                            spSkidka.onItemSelectedListener = KlientFragmentReloadViewClosure4x1(klient, adapterSkidka)
                            val tvGroup = view.findViewById<TextView>(R.id.tvGroup)
                            val tvPhone = view.findViewById<TextView>(R.id.tvPhoneKlient)
                            val tvSkidka = view.findViewById<TextView>(R.id.tvSkidkaText)
                            val tvAddr = view.findViewById<TextView>(R.id.tvAddrKlient)
                            // The group checkbox is hidden, so editing can't turn a group into a
                            // client or a client into a group.
                            tvGroup.visibility = View.INVISIBLE
                            chIsGroup.visibility = View.INVISIBLE
                            etName.setText(klient.name)
                            if (klient.isgroup == 1){
                                etPhone.visibility = View.INVISIBLE
                                etAddr.visibility = View.INVISIBLE
                                spSkidka.visibility = View.INVISIBLE
                                tvPhone.visibility = View.INVISIBLE
                                tvSkidka.visibility = View.INVISIBLE
                                tvAddr.visibility = View.INVISIBLE
                            }else{
                                etAddr.setText(klient.address)
                                if (klient.phone.length > 2){
                                    // Drops the first two characters, the "+7" that saving adds,
                                    // so +79123456789 shows as 9123456789, and saving it again
                                    // gives back the same stored value.
                                    etPhone.setText(klient.phone.substring(2))
                                }
                            }
                            btNew.setText("сохранить")
                            btNew.setOnClickListener{
                                if (etName.text.toString().length > 0) {
                                    // A group is only renamed, through setupToBase, and its phone
                                    // isn't checked.
                                    if (klient.isgroup == 1){
                                        klient.name = etName.text.toString()
                                        klient.setupToBase(context1)
                                        klients = Klient.getListByParent(context1, parent)
                                        reloadView()
                                    }else {
                                        val phone = etPhone.text.toString()
                                        if (phone.length > 0) {
                                            if (TextUtils.isDigitsOnly(phone)) {
                                                if (phone.length == 10) {
                                                    val phone1 = "+7" + phone
                                                    val findKlient = Klient()
                                                    // A number passes at once when findByPhone finds
                                                    // nobody; the else branch handles a number that is
                                                    // already taken.
                                                    if (findKlient.findByPhone(phone1, context1).name.length == 0) {
                                                        klient.address = etAddr.text.toString()
                                                        klient.name = etName.text.toString()
                                                        klient.phone = phone1
                                                        klient.setupToBase(context1)
                                                        klients = Klient.getListByParent(context1, parent)
                                                        reloadView()
                                                    } else {
                                                        // findByPhone found a klient with this phone; if it
                                                        // is the one being edited, the phone is unchanged
                                                        // and only name and address are saved with
                                                        // setupToBase, whose new date has the edit uploaded,
                                                        // otherwise the number belongs to someone else.
                                                        if (findKlient.findByPhone(phone1, context1).id.toString() == klient.id.toString()) {
                                                            klient.address = etAddr.text.toString()
                                                            klient.name = etName.text.toString()
                                                            klient.setupToBase(context1)
                                                            klients = Klient.getListByParent(context1, parent)
                                                            reloadView()
                                                        } else {
                                                            showAlertPhoneExist()
                                                        }
                                                    }
                                                } else {
                                                    showAlertNumPhone()
                                                }
                                            }
                                        } else {
                                            showAlertVoidPhone()
                                        }
                                    }
                                }
                            }
                            // Cancel redraws the current level without saving.
                            btBack.setOnClickListener {
                                klients = Klient.getListByParent(context1, parent)
                                reloadView()
                            }
                            btDel.visibility = View.VISIBLE
                            // Deleting follows the same rules as the first editor: a group must
                            // have no members, and a deleted client is followed by a basket
                            // update.
                            btDel.setOnClickListener {
                                if (klient.isgroup == 1){
                                    val children = Klient.getListByParent(context1, klient.id)
                                    if (children.size > 0){
                                        showAlertFolder()
                                    }else{
                                        klient.deleteFromBase(context1)
                                        klients = Klient.getListByParent(context1, parent)
                                        reloadView()
                                    }
                                }else{
                                    klient.deleteFromBase(context1)
                                    klients = Klient.getListByParent(context1, parent)
                                    reloadView()
                                    klient.getFromBase(0, context1)
                                    mainActivity.basketFragment?.selectedKlient(klient.kid)
                                }
                            }
                            linLayout.addView(view)
                    }
                }
                // Rows are appended in the order of klients.
                linLayout.addView(view)

        }
    }

    /**
     * Asks for a phone number; the button only closes the dialog. activity!! throws if the
     * fragment isn't attached to an activity.
     */
    fun showAlertVoidPhone(){
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Введите номер")
            .setMessage("Введите номер телефона клиента.")
            .setPositiveButton("Да") { dialog, id ->

            }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * Shown when the typed phone isn't exactly 10 digits.
     */
    fun showAlertNumPhone(){
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Введите номер")
            .setMessage("Проверьте введенный номер.")
            .setPositiveButton("Да") { dialog, id ->

            }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * Shown when findByPhone finds a different client with the number.
     */
    fun showAlertPhoneExist(){
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Введите номер")
            .setMessage("Введенный номер уже назначен другому клиенту.")
            .setPositiveButton("Да") { dialog, id ->

            }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * Shown when Delete is pressed on a group that still has members.
     */
    fun showAlertFolder(){
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Группа не пустая")
            .setMessage("Перед удалением группы удалите клиентов.")
            .setPositiveButton("Да") { dialog, id ->

            }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Forwards a link string to the host; "back" is the only value this class sends.
     */
    fun onButtonPressed(link: String) {
        mListener?.onFragmentInteraction(link)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnFragmentInteractionListener, or attaching fails with
        // RuntimeException; this runs before onCreate.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a detached fragment no longer calls the host.
        mListener = null
    }


    /**
     * Implemented by the host to receive link strings such as "back".
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
    /**
     * Returns the MD5 digest of item as lowercase hex. BigInteger(1, …) reads the digest as a
     * positive number, and toString(16) drops leading zeros, so a digest that starts with byte
     * 0x0f gives 31 characters instead of 32. If MD5 is unavailable, the stack trace is printed
     * and md!! then throws.
     */
    fun toMD5(item:String):String{
        var md: MessageDigest?
        try {
            md = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            md = null
            e.printStackTrace()
        }

        md!!.update(item.toByteArray(), 0, item.length)
        val bi = BigInteger(1, md.digest())
        return bi.toString(16)
    }
}
