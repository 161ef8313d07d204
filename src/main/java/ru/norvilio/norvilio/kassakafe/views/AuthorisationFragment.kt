/*
 * Shows a login dialog where the operator picks a staff login from a spinner and types a numeric
 * password on an on-screen keypad. onCreate loads the staff list and builds a matching list of
 * login strings. onCreateView wires the spinner and the keypad buttons, which feed inputText and
 * the masked passWindow through inputButton and the delete handler. On Enter the typed digits are
 * hashed by toMD5 and compared first with the hash of the cafe phone number minus its first digit,
 * then with the selected person's stored password. A match writes the person into the hosting
 * MainActivity and its numerator, then reports "registered" to the host through
 * OnFragmentInteractionListener, which onAttach requires the host to implement.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.models.Personal
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class AuthorisationFragment : DialogFragment(){
    var username = ""
    var registered = ""
    /**
     * Raw digits typed so far, at most 11; only this string is hashed on Enter.
     */
    private var inputText = ""
    /**
     * Masked echo shown in tvPassword, with two characters "* " per typed digit, so its length
     * stays twice the length of inputText.
     */
    private var passWindow = ""
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * The staff member currently chosen in the spinner; it is replaced on each selection and read
     * by the Enter handler.
     */
    var personal = Personal()
    lateinit var personalList: ArrayList<Personal>
    lateinit var dataArray: ArrayList<String>
    lateinit var databaseHelper: DatabaseHelper
    lateinit var db: SQLiteDatabase
    lateinit var query: Cursor
    lateinit var mAct: MainActivity
    lateinit var ctx: Context

    companion object {
        private const val USERNAME = "username"
        private const val REGISTERED = "registered"

        @JvmStatic
        fun toMD5(item: String?): String {
            val m = try {
                MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                null
            }
            m!!.update(item!!.toByteArray(), 0, item.length)
            // Signum 1 makes BigInteger read the digest as a positive number, and toString(16)
            // drops leading zeros, so the loop pads back to 32 hex digits; a digest starting with
            // byte 0x0a yields 31 digits and gets one 0 prepended.
            var md5 = BigInteger(1, m.digest()).toString(16)
            while (md5.length < 32) {
                md5 = "0$md5"
            }
            return md5
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When an arguments bundle is present, both keys must be set, because the !! throws on a
        // missing string.
        arguments?.let {
            username = it.getString(USERNAME)!!
            registered = it.getString(REGISTERED)!!
        }
        // The cast throws unless the host is MainActivity; mAct is later used for cafe, numerator
        // and personal.
        mAct = activity as MainActivity
        ctx = mAct.applicationContext
        personalList = Personal.getFromBaseListOperators(ctx)
        dataArray = ArrayList()
        // dataArray is kept index-aligned with personalList, so a spinner position selects the
        // matching Personal; a null login shows as an empty entry.
        for (index in personalList.indices) dataArray.add((personalList[index].login ?: ""))

        inputText = ""
        passWindow = ""
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_authorisation, container, false)
        val spinner = view.findViewById<Spinner>(R.id.spLogin)
        val adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item,dataArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes personalList directly, which relies on the alignment built
                // in onCreate.
                personal = personalList[position]
            }
           override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        val tvPassword = view.findViewById<TextView>(R.id.tvPassword)
        val button0 = view.findViewById<Button>(R.id.button0)
        button0.setOnClickListener {
            inputButton(button0.text.toString())
        }
        val button1 = view.findViewById<Button>(R.id.button1)
        button1.setOnClickListener {
            inputButton(button1.text.toString())
        }
        val button2 = view.findViewById<Button>(R.id.button2)
        button2.setOnClickListener {
            inputButton(button2.text.toString())
        }
        val button3 = view.findViewById<Button>(R.id.button3)
        button3.setOnClickListener {
            inputButton(button3.text.toString())
        }
        val button4 = view.findViewById<Button>(R.id.button4)
        button4.setOnClickListener {
            inputButton(button4.text.toString())
        }
        val button5 = view.findViewById<Button>(R.id.button5)
        button5.setOnClickListener {
            inputButton(button5.text.toString())
        }
        val button6 = view.findViewById<Button>(R.id.button6)
        button6.setOnClickListener {
            inputButton(button6.text.toString())
        }
        val button7 = view.findViewById<Button>(R.id.button7)
        button7.setOnClickListener {
            inputButton(button7.text.toString())
        }
        val button8 = view.findViewById<Button>(R.id.button8)
        button8.setOnClickListener {
            inputButton(button8.text.toString())
        }
        val button9 = view.findViewById<Button>(R.id.button9)
        button9.setOnClickListener {
            inputButton(button9.text.toString())
        }
        val buttonDel = view.findViewById<Button>(R.id.buttonDel)
        // Drops the last digit together with its two-character mask, and clears the mask when
        // nothing is typed. For example, after 1, 2 and 3 the mask "* * * " becomes "* * " and
        // inputText becomes "12".
        buttonDel.setOnClickListener {
            if (inputText.isNotEmpty()){
                inputText = inputText.substring(0,inputText.length-1)
                passWindow = passWindow.substring(0, passWindow.length-2)
                } else passWindow = ""
            tvPassword.text = passWindow
        }
        val buttonEnter = view.findViewById<Button>(R.id.buttonEnter)
        buttonEnter.setOnClickListener {
            // The checks run in order: no digits typed, then an empty login, then the two password
            // comparisons.
            if (inputText == ""){
                Toast.makeText(ctx,"Введите пароль", Toast.LENGTH_LONG).show()
            } else if (personal.login == ""){
                Toast.makeText(ctx,"Выберите пользователя", Toast.LENGTH_LONG).show()
            } else {
                val password = toMD5(inputText)
                var passwordCheck = ""
                // the cafe phone number without its first digit is also accepted as a password
                if (mAct.cafe.phone.length > 1){
                    passwordCheck = toMD5(mAct.cafe.phone.substring(1))
                    if (password == passwordCheck) {
                        Toast.makeText(ctx,"Добро пожаловать, ${personal.firstName}", Toast.LENGTH_LONG).show()
                        // This path also sets cafe.stat and only ever switches adminMode on,
                        // whereas the per-user path below sets adminMode from post either way.
                        registered = "registered"
                        mAct.numerator.personal = personal.id
                        mAct.numerator.saveToBase(ctx)
                        mAct.personal = personal
                        if (personal.post == "11") mAct.adminMode = true
                        mAct.cafe.stat = true
                        sendMessage(registered)
                        // Returning here skips the per-user password comparison.
                        return@setOnClickListener
                    }
                }
                // This is plain string equality, so personal.password must hold the same lowercase
                // 32-digit hex form that toMD5 produces.
                if (password == personal.password) {
                    Toast.makeText(ctx,"Добро пожаловать, ${personal.firstName}", Toast.LENGTH_LONG).show()
                    registered = "registered"
                    // numerator records the logged-in person's id and is saved before the host is
                    // notified.
                    mAct.numerator.personal = personal.id
                    mAct.numerator.saveToBase(ctx)
                    mAct.personal = personal
                    mAct.adminMode = personal.post == "11"
                    sendMessage(registered)
                } else
                    Toast.makeText(ctx,"Проверьте пароль", Toast.LENGTH_LONG).show()
            }
        }
        val imgLogo = view.findViewById<ImageView>(R.id.img_logo)
        imgLogo.animate()

        return view
    }
    fun inputButton(num: String) {
        val view = requireView()
        val tvPassword = view.findViewById<TextView>(R.id.tvPassword)
        // Digits past the eleventh are ignored. requireView means this works only while the
        // dialog's view exists.
        if (inputText.length < 11){
            inputText += num
            passWindow += "* "
            tvPassword.text = passWindow}
    }
    fun sendMessage(link: String) {
        mListener?.onFragmentInteraction(link)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the callback fails at attach time rather than when
        // login succeeds.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Clearing the listener turns sendMessage into a no-op after the fragment is detached.
        mListener = null
    }
    /**
     * This is the callback to the host; the code shown here only ever passes "registered" through
     * it.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }
}
