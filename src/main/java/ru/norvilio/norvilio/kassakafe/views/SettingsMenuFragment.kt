/*
 * Shows the settings menu. Each section button sets the header label and sends a fixed key string
 * to the host through OnFragmentInteractionListener. The host is stored in onAttach and must
 * implement that interface, and onCreate also casts the activity to MainActivity for its
 * application context and alert dialog. One other button opens BluetoothTest directly, and another
 * deletes every row of the mark table.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.norvilio.norvilio.kassakafe.R
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper

class SettingsMenuFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so presses after detach are dropped.
     */
    private var mListener: OnFragmentInteractionListener? = null

    lateinit var mainActivity: MainActivity

    lateinit var ctx: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host is not MainActivity; the check in onAttach only
        // covers the listener interface.
        mainActivity = activity as MainActivity
        // This application context is used for DatabaseHelper and the BluetoothTest intent.
        ctx = mainActivity.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_menu_list,
                container, false)

        val btMain = view.findViewById<Button>(R.id.btMainSettings)
        val btReg = view.findViewById<Button>(R.id.btRegMenu)
        val btDown = view.findViewById<Button>(R.id.btDownMenu)
        val tvMenuTextList = view.findViewById<TextView>(R.id.tvMenuTextList)
        val kkm = view.findViewById<Button>(R.id.btKkm)
        val bt = view.findViewById<Button>(R.id.btBlue)
        val mark = view.findViewById<Button>(R.id.btMark)

        btMain.setOnClickListener {
            // The host acts on the key string passed to onButtonPressed; the label text only
            // changes this screen.
            tvMenuTextList.text = "Основные параметры"
            onButtonPressed("main settings")
        }

        btReg.setOnClickListener {
            tvMenuTextList.text = "Регистрация"
            onButtonPressed("registration settings")
        }

        btDown.setOnClickListener {
            tvMenuTextList.text = "Обновление данных"
            onButtonPressed("download settings")
        }

        kkm.setOnClickListener {
            tvMenuTextList.text = "Тест ККМ"
            onButtonPressed("kkm test")
        }

        bt.setOnClickListener {
            // Starts BluetoothTest as its own activity, bypassing the listener, so the header
            // label stays as it was.
            val intent = Intent(ctx, BluetoothTest::class.java)
            startActivity(intent)
        }

        // Removes every stored mark row one by one
        mark.setOnClickListener {
            val myDBHelper = DatabaseHelper(ctx)
            val db = myDBHelper.writableDatabase
            // Column 0 of each row is used as the _id to delete. On an empty table moveToFirst is
            // false and nothing is deleted, but the alert still shows.
            val c = db.rawQuery("select * from mark", null)
            if (c.moveToFirst()) {
                do {
                    db.delete("mark", "_id" + " = ?", arrayOf(c.getInt(0).toString()))
                } while (c.moveToNext())
            }
            c.close()
            db.close()
            mainActivity.showAlertMessage("Марки удалены")
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Fails at attach time if the host does not implement the listener.
            throw RuntimeException(context.toString()
                    + " должен реализовывать интерфейс OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Does nothing when no listener is attached.
     */
    fun onButtonPressed(link: String) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(link)
        }
    }

    /**
     * Must be implemented by the host activity to receive the selected
     * settings menu item.
     */
    interface OnFragmentInteractionListener {
        /**
         * The key is one of "main settings", "registration settings", "download settings" or "kkm
         * test".
         */
        fun onFragmentInteraction(link: String)
    }
}
