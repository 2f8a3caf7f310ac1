/*
 * Shows the visual test screen and hands its behaviour to a VisualTestPresenter, acting as the
 * IVisualTestView that presenter is given. The fragment inflates its layout, builds the presenter
 * once the view exists and forwards back presses to it. The intent and fragment manager it exposes
 * come from the host activity, so reading them while the fragment is detached makes
 * requireActivity throw.
 */
package com.evtavo.hdmeasure.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager
import com.evtavo.hdmeasure.components.visualtests.IVisualTestView
import com.evtavo.hdmeasure.components.visualtests.VisualTestPresenter
import com.evtavo.hdmeasure.R

@Keep
class VisualTestsFragment : HDMeasureFragment(), IVisualTestView {
    override val intent: Intent
        get() = requireActivity().intent

    override val supportFragmentManager: FragmentManager
        get() = requireActivity().supportFragmentManager

    private var presenter: VisualTestPresenter? = null

    /**
     * Does nothing until onViewCreated has built the presenter, so a back press before that is
     * ignored.
     */
    override fun onBackPressed() {
        presenter?.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_visual_tests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new presenter is made each time the view is recreated, replacing the previous one.
        presenter = VisualTestPresenter(this)
    }

    @Keep
    companion object {
        val TEST_WEB = "web"
        val TEST_VIDEO = "video"

        /**
         * The type of test to be run
         */
        val EXTRA_TEST = "com.evtavo.hdmeasure.EXTRA_TEST"

        fun newInstance(): VisualTestsFragment {
            return VisualTestsFragment()
        }
    }
}
