/*
 * Shows a pull-to-refresh list of summary entries, each a SummaryBase that loads its own data and
 * supplies its own row content. onViewCreated builds the entries and the adapter, then starts a
 * load; a swipe or a finished sign-in starts another. loadData starts each entry's load in the
 * background, plus a watcher that waits for completions before stopping the spinner through
 * setRefreshing. The settings listener is set in onResume and cleared in onPause.
 */
package com.evtavo.hdportal.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivityCallback
import com.evtavo.hdportal.fragments.summary.SummaryAlerts
import com.evtavo.hdportal.fragments.summary.SummaryBase
import com.evtavo.hdportal.fragments.summary.SummaryIssues
import com.evtavo.hdportal.fragments.summary.SummaryMeasurements
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import com.evtavo.hdportal.R

class PortalSummaryFragment: PortalBaseFragment() {
    lateinit var callback: PortalActivityCallback
    lateinit var items: ArrayList<SummaryBase>
    lateinit var adapter: ViewAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PortalActivityCallback; any other host fails here with
        // a ClassCastException.
        callback = activity as PortalActivityCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.find<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            loadData {setRefreshing(false)}
        }
        // The entries are built here, after onAttach, because each needs the context and the
        // callback set there.
        items = arrayListOf(
            SummaryAlerts(context!!, R.string.summaryAlertsTitle, R.drawable.portal_icon_alerts, callback, true),
            SummaryIssues(context!!, R.string.summaryIssuesTitle, R.drawable.portal_icon_issues, callback, false),
            SummaryMeasurements(context!!, R.string.summaryMeasurementsTitle, R.drawable.portal_icon_measurements, callback, false)

        )
        adapter = ViewAdapter(context!!, items)
        requireView().find<ListView>(R.id.summaryList).adapter = adapter

        loadData() {}
    }

    private fun loadData(done: () -> Unit) {
        // Each entry's completion callback increments this counter from its own thread, so it must
        // be atomic; the watcher below reads it.
        val counter = AtomicInteger(0)
        items.forEach {
            doAsync {
                it.loadData {
                    counter.incrementAndGet()
                }
            }
        }
        doAsync {
            val start = System.currentTimeMillis()

            // Wait up to 10 seconds for the summaries to report that they have loaded
            while (System.currentTimeMillis() - start < 10000 && counter.get() != 2) {
                // Polls every 50 ms, so the spinner can stay on up to 50 ms after the count is
                // reached; if the counter never equals 2, the loop still ends after 10000 ms.
                Thread.sleep(50)
            }

            setRefreshing(false)
            // done runs on the background thread; the lambdas passed in either call setRefreshing,
            // which posts to the UI thread itself, or do nothing.
            done()
        }
        // Runs right after the tasks are queued, so the list redraws with whatever data the
        // entries hold at this moment.
        adapter.notifyDataSetChanged()
    }

    fun setRefreshing(refreshing: Boolean) {
        requireActivity().runOnUiThread {
            // If the view has been destroyed by the time this runs, the null check skips the
            // update.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.run {
                isRefreshing = refreshing
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setupMenu()
        callback.updateTitle(R.string.summaryTitle)
        items.forEach {
            it.refresh()
        }
    }

    open fun setupMenu() {
        callback.setOnSettingsListener {
            callback.onAccount()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        callback.setOnSettingsListener(null)
    }

    inner class ViewAdapter(context: Context, items: ArrayList<SummaryBase>): ArrayAdapter<SummaryBase>(context, 0, items) {

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call instead of reusing convertView, so each row is
            // rebuilt from the entry's current state.
            val item = getItem(position)!!
            val view = LayoutInflater.from(context).inflate(R.layout.summary_item, parent, false) as LinearLayout
            view.find<TextView>(R.id.itemTitle).setText(getString(item.stringRes))
            view.find<ImageView>(R.id.itemIcon).setImageDrawable(ContextCompat.getDrawable(context, item.imgRes))
            // A logged-out user sees the sign-in prompt for entries that need sign-in; otherwise
            // the entry's own view is appended to the row.
            if (item.isSigninRequired && !HDAuthenticate.getInstance(context).isLoggedIn) {
                view.find<RelativeLayout>(R.id.signinLayout).setVisibility(View.VISIBLE)
                view.find<Button>(R.id.signinButton).setOnClickListener { onSigninClick(it) }
            } else {
                view.addView(item.getView(view))
            }
            view.find<LinearLayout>(R.id.itemLayout).setOnClickListener { onItemClick(item, it) }
            return view
        }

        private fun onItemClick(item: SummaryBase, view: View) {
            item.onClick()
        }

        private fun onSigninClick(view: View) {
            callback.showLogin { _ ->
                PortalApiImpl(context).clear()
                loadData() {}
            }
        }
    }
}
