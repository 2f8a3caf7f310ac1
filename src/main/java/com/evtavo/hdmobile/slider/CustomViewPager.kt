package com.evtavo.hdmobile.slider

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The what's-new pager, moved a page on or back by its buttons. */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    fun goToNextSlide() {
        currentItem += 1
    }

    fun goToPreviousSlide() {
        currentItem -= 1
    }
}
