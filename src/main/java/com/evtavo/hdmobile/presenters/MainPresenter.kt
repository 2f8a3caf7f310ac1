package com.evtavo.hdmobile.presenters

import android.content.Context

/** Moves the home map into its no-network mode when the network has failed it. */
class MainPresenter(private val context: Context, private val view: IMainView) {
    fun requestNoNetworkMode() {
        view.enableNoNetworkMode()
    }
}
