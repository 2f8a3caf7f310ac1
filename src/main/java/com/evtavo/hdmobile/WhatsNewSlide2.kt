/*
 * Shows a fixed intro slide whose whole content comes from the whats_new_slide_two layout; it
 * takes no arguments.
 */
package com.evtavo.hdmobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class WhatsNewSlide2 : Fragment() {

    companion object {
        fun newInstance(): WhatsNewSlide2 {
            val slide = WhatsNewSlide2()
            return slide
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment system.
        return inflater.inflate(R.layout.whats_new_slide_two, container, false)
    }
}
