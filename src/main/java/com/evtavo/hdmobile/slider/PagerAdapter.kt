/*
 * Supplies a fixed list of fragments to a ViewPager. It also records the fragment instance that
 * the FragmentManager actually attached at each position. instantiateItem records that instance,
 * destroyItem forgets it, and getItem prefers the recorded one over the list entry.
 */
package com.evtavo.hdmobile.slider

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>) : FragmentPagerAdapter(fragmentManager) {
    private val retainedFragments: SparseArray<Fragment> = SparseArray()

    override fun getCount(): Int = this.fragments.size

    override fun getItem(position: Int): Fragment {
        // A recorded instance is returned while its position is live. Otherwise the list entry is
        // returned, and a position past the list's end throws.
        return if (retainedFragments[position] != null) {
            retainedFragments[position]
        } else {
            this.fragments[position]
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class may return a fragment the manager already holds under its tag rather than
        // the list entry, which is why the returned object is what gets recorded.
        val fragment = super.instantiateItem(container, position) as Fragment
        retainedFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        if (retainedFragments[position] != null) {
            retainedFragments.remove(position)
        }
        super.destroyItem(container, position, view)
    }
}
