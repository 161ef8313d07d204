/*
 * Shows a dialog keypad for entering a money amount whose prompt and rules depend on the host
 * MainActivity's amountFrag mode ("sumnal", "beznal" or "sumopen"). Key presses append their
 * button label through inputSumma, the delete key trims one character, and showText mirrors
 * inputText into tvAmount after each change. Enter converts the text to a digits-only string
 * ending in two fractional digits, stores it in mAct.inputText and then reports "amount edited" to
 * the host listener. The host must both be a MainActivity and implement
 * OnFragmentInteractionListener, since onCreate casts it and onAttach throws otherwise.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ru.norvilio.norvilio.kassakafe.R

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AmountFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class AmountFragment : DialogFragment() {

    private var ctx: Context? = null
    private var mAct: MainActivity? = null
    private var mListener: OnFragmentInteractionListener? = null

    private var tvAmount: TextView? = null
    private var tvNameCol: TextView? = null
    private var inputText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws an exception if the hosting activity is not a MainActivity.
        mAct = activity as MainActivity?
        ctx = mAct!!.applicationContext
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Removes the dialog's title bar; Android requires window features to be requested before
        // content is added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_amount, container, false)

        tvAmount = view.findViewById(R.id.tvAmount)
        tvNameCol = view.findViewById(R.id.tvNameCol)

        // Any other mode leaves the prompt from the layout unchanged.
        if (mAct!!.amountFrag == "sumnal") {
            if (tvNameCol != null) tvNameCol!!.text = "введите сумму в кассе"
        } else if (mAct!!.amountFrag == "beznal") {
            if (tvNameCol != null) tvNameCol!!.text = "введите сумму безнала"
        } else if (mAct!!.amountFrag == "sumopen") {
            if (tvNameCol != null) tvNameCol!!.text = "введите сумму в кассе"
        }
        showText()


        // Each key sends its own label text, so the characters appended are exactly what the
        // layout shows on the buttons.
        val button0 =  view.findViewById<Button>(R.id.button0)
        button0.setOnClickListener { inputSumma(button0.text.toString()) }
        val button1 =  view.findViewById<Button>(R.id.button1)
        button1.setOnClickListener { inputSumma(button1.text.toString()) }
        val button2 =  view.findViewById<Button>(R.id.button2)
        button2.setOnClickListener { inputSumma(button2.text.toString()) }
        val button3 =  view.findViewById<Button>(R.id.button3)
        button3.setOnClickListener { inputSumma(button3.text.toString()) }
        val button4 =  view.findViewById<Button>(R.id.button4)
        button4.setOnClickListener { inputSumma(button4.text.toString()) }
        val button5 =  view.findViewById<Button>(R.id.button5)
        button5.setOnClickListener { inputSumma(button5.text.toString()) }
        val button6 =  view.findViewById<Button>(R.id.button6)
        button6.setOnClickListener { inputSumma(button6.text.toString()) }
        val button7 =  view.findViewById<Button>(R.id.button7)
        button7.setOnClickListener { inputSumma(button7.text.toString()) }
        val button8 =  view.findViewById<Button>(R.id.button8)
        button8.setOnClickListener { inputSumma(button8.text.toString()) }
        val button9 =  view.findViewById<Button>(R.id.button9)
        button9.setOnClickListener { inputSumma(button9.text.toString()) }
        val buttonDot =  view.findViewById<Button>(R.id.buttonDot)
        buttonDot.setOnClickListener { inputSumma(buttonDot.text.toString()) }

        val buttonDel =  view.findViewById<Button>(R.id.buttonDel)
        buttonDel.setOnClickListener {
            // Delete on empty input keeps it empty instead of failing on substring.
            inputText = if (inputText.length > 0) inputText.substring(0,inputText.length - 1) else ""
            showText()
        }

        val buttonEnter =  view.findViewById<Button>(R.id.buttonEnter)
        buttonEnter.setOnClickListener{
            // Splits at the first comma and forces exactly two fractional digits, truncating
            // extras: "12,5" becomes "1250", "12,345" becomes "1234", "12," becomes "1200" and
            // "12" becomes "1200".
            if(mAct!!.amountFrag == "beznal") {
                if (inputText.contains(",")) {

                    val dec = inputText.split(",".toRegex(), 2).toTypedArray()
                    if (dec[1].length > 2) {
                        dec[1] = dec[1]!!.substring(0, 2)
                    } else if (dec[1].length == 1) {
                        dec[1] = dec[1] + "0"
                    } else if (dec[1].length == 0) {
                        dec[1] = "00"
                    }
                    inputText = dec[0] + dec[1]
                } else {
                    inputText = inputText+"00"
                }
            }
            // These modes never accept a comma, so whole units gain two zero fractional digits:
            // "150" becomes "15000".
            if(mAct!!.amountFrag == "sumnal") {
                inputText = inputText+"00"
            }
            if(mAct!!.amountFrag == "sumopen") {
                inputText = inputText+"00"
            }
            // Stored before the callback so the host already sees the new value while handling
            // "amount edited".
            mAct!!.inputText = inputText

            onButtonPressed("amount edited")
        }


        return view
    }

    fun inputSumma(num:String){

        // A lone "0" blocks every further key, so no leading zeros such as "05" can be entered;
        // only delete clears it.
        if (inputText.length == 1 && inputText == "0"){
            showText()

        }else {
            if (mAct!!.amountFrag == "beznal") {

                // A comma is accepted only after at least one character and only once. The
                // 8-character cap includes the comma.
                if (num == ",") {
                    if (inputText.length > 0 && inputText.length < 8 && !inputText.contains(",")) {
                        inputText = inputText + num;
                        showText()
                    }
                } else {
                    if (inputText.length < 8) {
                        inputText = inputText + num;
                        showText()
                    }
                }
            } else {
                // Outside beznal the comma is dropped and the same 8-character cap applies.
                if (inputText.length < 8 && num != ",") {
                    inputText = inputText + num;
                    showText()
                }
            }
        }
    }

    private fun showText(){
        // tvAmount is set in onCreateView, so this must not run before the view exists.
        tvAmount!!.text = inputText
    }

    fun onButtonPressed(link: String) {
        // After onDetach the listener is null and the event is dropped.
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enforces the listener contract at attach time, failing fast instead of dropping events
        // later.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(link: String)
    }

}
