package com.evtavo.hdmobile.presenters

/** The home map as its presenter sees it. */
interface IMainView {
    fun enableNoNetworkMode()
}
