/*
 * Numeric keypad that builds an amount string, echoes it in tvAmount and hands it to MainActivity
 * on Enter. Enter can instead send the DatePicker's date, depending on the mode. The mode is read
 * once from mainActivity.switchKeyboard, and the two captions from editedText1/editedText2, when
 * the view is created. Enter copies the result into mainActivity.inputText, notifies the host with
 * "keyboard edited" and clears the local input. Back only sends "back keyboard". The host must be
 * a MainActivity and implement OnFragmentInteractionListener.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R

/**
 * On-screen numeric keyboard with an optional date picker mode.
 */
class KeyboardFragment : Fragment() {
    var mListener: OnFragmentInteractionListener? = null
    lateinit var context1: Context
    lateinit var tvAmount: TextView
    /**
     * Text typed so far, shared by inputSumma, the delete button and showText.
     */
    lateinit var inputText: String
    lateinit var editedText1: TextView
    lateinit var editedText2: TextView
    lateinit var linDate: LinearLayout
    lateinit var linKeyboard: LinearLayout
    lateinit var btEnter: Button
    lateinit var mainActivity: MainActivity
    lateinit var picker: DatePicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = getActivity() as MainActivity
        context1 = mainActivity.getApplicationContext()
        // Must be set here because showText in onCreateView reads this lateinit field.
        inputText = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_keyboard, container, false).also {
            tvAmount = it.findViewById(R.id.tvAmount)
            showText()

            val button0 = it.findViewById<Button>(R.id.button0)
            button0.setOnClickListener {
                // Each key appends its own label text, so the layout's button labels decide what
                // is typed.
                inputSumma(button0.text.toString())
            }
            val button1 = it.findViewById<Button>(R.id.button1)
            button1.setOnClickListener {
                inputSumma(button1.text.toString())
            }

            val button2 = it.findViewById<Button>(R.id.button2)
            button2.setOnClickListener {
                inputSumma(button2.text.toString())
            }
            val button3 = it.findViewById<Button>(R.id.button3)
            button3.setOnClickListener {
                inputSumma(button3.text.toString())
            }
            val button4 = it.findViewById<Button>(R.id.button4)
            button4.setOnClickListener {
                inputSumma(button4.text.toString())
            }
            val button5 = it.findViewById<Button>(R.id.button5)
            button5.setOnClickListener {
                inputSumma(button5.text.toString())
            }
            val button6 = it.findViewById<Button>(R.id.button6)
            button6.setOnClickListener {
                inputSumma(button6.text.toString())
            }
            val button7 = it.findViewById<Button>(R.id.button7)
            button7.setOnClickListener {
                inputSumma(button7.text.toString())
            }
            val button8 = it.findViewById<Button>(R.id.button8)
            button8.setOnClickListener {
                inputSumma(button8.text.toString())
            }
            val button9 = it.findViewById<Button>(R.id.buttonPoint)
            button9.setOnClickListener {
                inputSumma(button9.text.toString())
            }
            val button10 = it.findViewById<Button>(R.id.button9)
            button10.setOnClickListener {
                inputSumma(button10.text.toString())
            }
            val buttonDel = it.findViewById<Button>(R.id.buttonDel)
            buttonDel.setOnClickListener {
                // Drops the last character; on empty input it stays empty.
                inputText = if (inputText.length > 0) inputText.substring(0, inputText.length - 1) else ""
                showText()
            }

            // For modes 0 and 1, switchKeyboard on the later line replaces this handler. It stays
            // in effect only for other mode values.
            btEnter = it.findViewById(R.id.buttonEnter)
            btEnter.setOnClickListener {
                mainActivity.inputText = inputText
                onButtonPressed("keyboard edited")
                inputText = ""
                showText()
            }
            val buttonBack = it.findViewById<Button>(R.id.buttonBack)
            buttonBack.setOnClickListener {
                onButtonPressed("back keyboard")
            }

            // These views must be found before switchKeyboard and setEditedText run, since both
            // touch them.
            picker = it.findViewById(R.id.datePicker1)
            linKeyboard = it.findViewById(R.id.linKeyboard)
            linDate = it.findViewById(R.id.linDate)

            editedText1 = it.findViewById(R.id.tvEdited1)
            editedText2 = it.findViewById(R.id.tvEdited2)
            switchKeyboard(mainActivity.switchKeyboard)
            setEditedText(mainActivity.editedText1, mainActivity.editedText2)
        }
    }

    /**
     * Appends num while the input is shorter than 10 characters, so it holds at most 10. When the
     * input is exactly "0", another "0" is ignored, while "5" gives "05".
     */
    fun inputSumma(num: String) {

        if (inputText.length == 1 && inputText == "0") {
            if (num != "0") {
                inputText += num
                showText()
            } else showText()
        } else if (inputText.length < 10) {
            inputText += num
            showText()
        }
    }

    private fun showText() {
        tvAmount.text = inputText

    }
    /**
     * Captions shown above the keypad; null values leave the TextViews empty.
     */
    fun setEditedText(text1: String?, text2: String?) {
        editedText1.text = text1
        editedText2.text = text2
    }

    // 0 shows the numeric keyboard, 1 shows the date picker; other values change nothing
    fun switchKeyboard(key: Int?) {
        when(key) {
            0 -> {
                linDate.visibility = View.GONE
                linKeyboard.visibility = View.VISIBLE
                btEnter.setOnClickListener {
                    mainActivity.inputText = inputText
                    onButtonPressed("keyboard edited")
                    inputText = ""
                    showText()
                }
            }
            1 -> {
                linDate.visibility = View.VISIBLE
                linKeyboard.visibility = View.GONE
                btEnter.setOnClickListener {
                    // DatePicker months are zero-based, hence the +1. Parts are not zero-padded:
                    // day 5 of picker month 2 gives "5.3." followed by the year.
                    mainActivity.inputText = "${picker.dayOfMonth}.${picker.month + 1}.${picker.year}"
                    onButtonPressed("keyboard edited")
                    // Clears any digits typed before switching to date mode.
                    inputText = ""
                    showText()
                }
            }
        }
    }
    /**
     * Does nothing after onDetach has cleared mListener.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    /**
     * Requires the host to implement the listener, otherwise attaching throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener")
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
