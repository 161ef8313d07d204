package ru.norvilio.norvilio.kassakafe.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import ru.norvilio.norvilio.kassakafe.R

/**
 * Empty screen that fills frame1 while frame2 shows the authorisation.
 */
class VoidFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_void, container, false)
}
