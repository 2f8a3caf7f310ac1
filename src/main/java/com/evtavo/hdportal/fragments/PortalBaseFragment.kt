/*
 * Base fragment whose onDestroyView only calls the Fragment superclass.
 */
package com.evtavo.hdportal.fragments

import androidx.fragment.app.Fragment

abstract class PortalBaseFragment: Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
