package com.evtavo.hdportal.activities

import com.evtavo.hdportal.models.mynetwork.NetworkIssueList
import com.evtavo.hdportal.models.mynetwork.PWPList

/**
 * What the portal's screens ask of the activity hosting them: its title, the settings action,
 * moving to another screen and signing in.
 */
interface PortalActivityCallback {
    fun updateTitle(text: Int)
    fun setOnSettingsListener(listener: (() -> Unit)?)
    fun onManageIssues(networkIssueList: NetworkIssueList?)
    fun onManageAlerts(pwpList: PWPList)
    fun onAccount()
    fun showLogin(callback: (Boolean) -> Unit)
}
