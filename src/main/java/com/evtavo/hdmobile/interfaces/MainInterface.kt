package com.evtavo.hdmobile.interfaces

/** What the home map asks of the activity hosting it. */
interface MainInterface {
    fun openSpeedTest()
    fun openSurveyTest(type: String)
    fun updateNavigation()
    fun globalOutageClicked()
}
