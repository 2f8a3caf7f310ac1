/*
 * Base for the slides of a registration flow hosted by PortalRegisterActivity: subclasses store
 * their input through storeData and can override canSlide, true by default, to stop nextSlide from
 * advancing.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.evtavo.hdportal.activities.PortalRegisterActivity

abstract class SlideFragment: Fragment() {
    lateinit var parent: PortalRegisterActivity

    public abstract fun storeData()
    open fun canSlide(): Boolean {
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any activity other than PortalRegisterActivity throws a ClassCastException
        // here.
        parent = activity as PortalRegisterActivity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Lets subclasses run a callback with the field's full text after each edit; the other two
     * TextWatcher hooks do nothing.
     */
    fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun nextSlide() {
        if (canSlide()) {
            (activity as PortalRegisterActivity).nextSlide()
        }
    }
}
