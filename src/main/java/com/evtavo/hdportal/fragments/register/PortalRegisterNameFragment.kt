/*
 * Handles the name step of registration: canSlide lets the user move on only when the name field
 * is non-empty, and storeData copies that text to parent.name.
 */
package com.evtavo.hdportal.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evtavo.hdportal.fragments.SlideFragment
import com.evtavo.hdportal.R

class PortalRegisterNameFragment: SlideFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.portal_register_name, container, false)
    }

    override fun canSlide(): Boolean {
        // view!! throws if no view exists; whitespace-only text such as " " counts as non-empty.
        val text = view!!.findViewById<TextView>(R.id.nameEditText).text.toString()
        return text != ""
    }

    override fun storeData() {
        parent.name = view!!.findViewById<TextView>(R.id.nameEditText).text.toString()
    }
}
