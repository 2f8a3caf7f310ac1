package com.evtavo.hdportal.fragments.summary

import android.view.View
import android.view.ViewGroup

/**
 * A card of the portal summary: its title and icon, whether it needs a signed-in user, its view
 * and how it loads its data.
 */
abstract class SummaryBase(val isSigninRequired: Boolean, val stringRes: Int, val imgRes: Int) {
    abstract fun onClick()
    abstract fun refresh()
    abstract fun getView(parent: ViewGroup): View
    /** Loads the card's data; done, when given, is called once the load has ended. */
    abstract fun loadData(done: (() -> Unit)?)
}
