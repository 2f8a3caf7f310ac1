/*
 * Builds a paged intro screen whose slides are chosen from intent flags, with a dot indicator that
 * follows the pager and buttons that move between pages or close the screen. When the
 * no-permissions flag is set, only the measurement slide is shown. Otherwise the two feature
 * slides come first, and the measurement slide is appended when the show flag is set and HDMeasure
 * reports measurements disabled. The fragment list sets the indicator size, the adapter pages and
 * the last-page check, so it must be complete before initialize and PagerAdapter are called.
 * Permission results are passed on to every slide.
 */
package com.evtavo.hdmobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.activities.BaseActivity
import com.evtavo.hdmobile.databinding.WhatsNewActivityBinding
import com.evtavo.hdmobile.slider.CustomViewPager
import com.evtavo.hdmobile.slider.DotIndicator
import com.evtavo.hdmobile.slider.PagerAdapter

class WhatsNewIntro : BaseActivity() {

    private lateinit var mPagerAdapter: PagerAdapter
    lateinit var mController: DotIndicator
    private lateinit var binding: WhatsNewActivityBinding
    private lateinit var indicatorContainer: FrameLayout
    private var measAdded = false

    /**
     * List order is page order; it is filled only in onCreate, before the adapter is created.
     */
    val fragments = ArrayList<Fragment>()

    companion object {
        // Intent extra keys; each is read with getBooleanExtra, so a missing extra counts as
        // false.
        val SHOW_MEAS = "showMeas"
        private val MEAS_ENABLED_NO_PERMISSIONS = "measEnabledNoPermissions"
        val WHATS_NEW_TITLE = "whatsNewTitle"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WhatsNewActivityBinding.inflate(LayoutInflater.from(this))
        mController = DotIndicator(this)
        setContentView(binding.root)
        val showMeas = intent.getBooleanExtra(SHOW_MEAS, false)
        val measNoPermissions = intent.getBooleanExtra(MEAS_ENABLED_NO_PERMISSIONS, false)
        // Replaces the subtitle only when the caller asks for it; otherwise the layout's own text
        // stays.
        if (intent.getBooleanExtra(WHATS_NEW_TITLE, false)) {
            binding.subtitleText.setText("What's new")
        }
        indicatorContainer = findViewById(R.id.indicator_container)
        indicatorContainer.addView(mController.newInstance(this))

        if (!measNoPermissions) {
            fragments.add(WhatsNewSlide1.newInstance(R.drawable.whats_new_slide_image, R.string.whats_new_slide_header, R.string.whats_new_slide_body))
            fragments.add(WhatsNewSlide2.newInstance())
        }
        // Example: with measNoPermissions false, showMeas true and measurements disabled there are
        // three slides; with measurements enabled there are only two.
        if (measNoPermissions || (showMeas && !HDMeasure.isMeasurementsEnabled(this))) {
            fragments.add(WhatsNewMeas.newInstance(measNoPermissions))
            measAdded = true
        }

        // Page 0 is marked here because the page listener is only added further down.
        mController.initialize(fragments.size)
        mController.selectPosition(0)

        mPagerAdapter = PagerAdapter(supportFragmentManager, fragments)

        val pager: CustomViewPager = findViewById(R.id.view_pager)

        pager.setAdapter(mPagerAdapter)

        // The first page has no previous page, so back starts hidden; onPageSelected shows it on
        // every later page.
        binding.backButton.visibility = View.GONE

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                binding.skipButton.visibility = View.GONE
                // With a single slide the indicator keeps the position set at start.
                if (fragments.size > 1) mController.selectPosition(position)
                if (position == 0) {
                    binding.backButton.visibility = View.GONE
                } else {
                    binding.backButton.visibility = View.VISIBLE
                }
                // On the last page the forward button is swapped for the skip button, which
                // finishes the activity. Skip is hidden again at the start of every selection, so
                // it stays visible only on the last page.
                if (position == fragments.size - 1) {
                    binding.closeButton.visibility = View.GONE
                    binding.skipButton.visibility = View.VISIBLE
                } else {
                    binding.closeButton.visibility = View.VISIBLE
                }
            }
        })
        binding.skipButton.setOnClickListener { onCloseClicked(it) }
        // closeButton advances the pager; only skipButton finishes the activity.
        binding.closeButton.setOnClickListener { onNextClicked(pager, it) }
        binding.backButton.setOnClickListener { onPreviousClicked(pager, it) }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onNextClicked(pager: CustomViewPager, view: View) {
        pager.goToNextSlide()
    }

    private fun onPreviousClicked(pager: CustomViewPager, view: View) {
        pager.goToPreviousSlide()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every slide receives the same result; WhatsNewMeas passes it on to HDPortal.sCallback.
        fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
