package com.evtavo.hdmeasure.components.visualtests

import android.content.Intent
import androidx.fragment.app.FragmentManager

/**
 * What VisualTestPresenter needs of the screen hosting a visual test: the intent naming the test
 * and the fragment manager that shows it.
 */
interface IVisualTestView {
    val intent: Intent
    val supportFragmentManager: FragmentManager
}
