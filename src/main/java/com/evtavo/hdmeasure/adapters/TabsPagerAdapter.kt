/*
 * Supplies tab titles and fragments to a pager. There is always a charts tab, and a second history
 * tab only when displayHistory is true. The titles array fixes the page count. Position 0 always
 * yields CardsFragment, and any other position yields a history fragment chosen by app mode.
 */
package com.evtavo.hdmeasure.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evtavo.hdmeasure.fragments.components.CardsFragment
import com.evtavo.hdmeasure.fragments.components.TestHistoryAdvancedFragment
import com.evtavo.hdmeasure.fragments.components.TestHistoryFragment
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.evtavo.hdmeasure.R

class TabsPagerAdapter(private val context: Context, fm: FragmentManager, displayHistory: Boolean) :
    FragmentPagerAdapter(fm) {

    private val titles: Array<String>

    /**
     * Titles are resolved once, so a change to displayHistory needs a new adapter.
     */
    init {
        titles = if (displayHistory) {
            arrayOf(
                context.getString(R.string.tab_charts),
                context.getString(R.string.tab_history)
            )
        } else {
            arrayOf(
                context.getString(R.string.tab_charts)
            )
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    /**
     * FragmentPagerAdapter calls this only when a position has no fragment yet. The app mode is
     * therefore read once, when the history page is first created. Mode 2 selects the advanced
     * variant.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            CardsFragment.newInstance()
        } else {
            if (AppModeHelper.getAppMode(context) == 2) {
                TestHistoryAdvancedFragment.newInstance()
            } else {
                TestHistoryFragment.newInstance()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

}
