/*
 * Shows the portal's network issues in a list with swipe-to-refresh and an empty-state panel.
 * onViewCreated creates the backing list and the adapter that wraps it, then loadData fetches
 * issues on a background thread and refills that same list on the UI thread before telling the
 * adapter to redraw. onResume reloads with refresh whenever the host activity's forceRefresh flag
 * is set. The adapter picks icon and text per issue type, and row clicks are passed back to the
 * activity. callback, items and adapter are lateinit, so onAttach and onViewCreated must run
 * before onResume or any load.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.helpers.NetworkIssueHelper
import com.evtavo.hdportal.models.mynetwork.NetworkIssue
import org.jetbrains.anko.doAsync
import com.evtavo.hdportal.R
import java.text.SimpleDateFormat
import java.util.Locale

class PortalIssuesFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View>()
    lateinit var callback: PortalActivity
    lateinit var items: ArrayList<NetworkIssue>
    lateinit var adapter: IssueAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment can only live in PortalActivity; under any other host this cast throws.
        callback = activity as PortalActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_issues, container, false)
    }

    override fun onResume() {
        super.onResume()
        callback.updateTitle(R.string.issuesTitle)

        // The true flag is passed straight to getMnNetworkIssueList; nothing needs to run on
        // completion here.
        if (callback.forceRefresh) {
            loadData(true) {

            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list must exist before the adapter, because the adapter keeps this instance and
        // loadData changes it in place.
        items = ArrayList()
        adapter = IssueAdapter(context!!, items)
        view.findViewById<ListView>(R.id.issuesList).adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { onSwipeRefresh() }
        // The first load passes false to the API call; only swipes and forced resumes pass true.
        loadData(false) {

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    private fun loadData(refresh: Boolean, onComplete: () -> Unit) {
        context?.let {
            val api = PortalApiImpl(it)

            // The API call runs on a background thread; every view change inside is posted back
            // with runOnUiThread.
            doAsync {
                try {
                    setRefreshing(true)
                    val mnNetworkIssueResponse = api.getMnNetworkIssueList(refresh)
                    requireActivity().runOnUiThread {
                        // The adapter wraps this same list, so it is cleared and refilled on the
                        // UI thread, and redrawn by the notify call below.
                        items.clear()
                        for (issue in mnNetworkIssueResponse.data) {
                            items.add(issue)
                        }
                        // If the view was destroyed while the request ran, the list is still
                        // refilled but no view is touched.
                        if (view != null) {
                            adapter.notifyDataSetInvalidated()
                            // Zero returned issues shows emptyView; one or more hides it again.
                            if (items.size == 0) {
                                requireView().findViewById<RelativeLayout>(R.id.emptyView).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<RelativeLayout>(R.id.emptyView).visibility = View.GONE
                            }
                        }
                    }
                } catch(e: Exception) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(it, "An error occurred, please try again", Toast.LENGTH_LONG).show()
                    }
                }
                // Outside the try, so the spinner is switched off and onComplete runs on both
                // success and failure.
                setRefreshing(false)
                onComplete()
            }
        }
    }

    private fun onSwipeRefresh() {
        loadData(true) {
            // Resets the spinner once more after loadData has already done so.
            setRefreshing(false)
        }
    }

    private fun setRefreshing(refreshing: Boolean) {
        requireActivity().runOnUiThread {
            // The safe calls make this a no-op once the fragment's view is gone.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = refreshing
        }
    }

    /**
     * Inner class, so rows can use the fragment's getString and callback.
     */
    inner class IssueAdapter(context: Context, items: List<NetworkIssue>) : ArrayAdapter<NetworkIssue>(context, 0, items) {

        private val helper: NetworkIssueHelper =
                NetworkIssueHelper(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // Rows are recycled, so each branch sets the visibility of both icons instead of
            // relying on the inflated defaults.
            val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.issue_item, parent, false)

            if (item != null) {
                // "ni" rows show the issue icon and the location; "kmp" rows show the LED and the
                // address; any other otype keeps whatever icons and text the row already had.
                if (item.otype == "ni") {
                    rootView.findViewById<ImageView>(R.id.issueIcon).setBackgroundResource(R.drawable.portal_icon_ni)
                    rootView.findViewById<ImageView>(R.id.issueIcon).visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.ledIcon).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.issueTitle).text = getString(R.string.issueLocation, item.issue_location)
                    rootView.findViewById<TextView>(R.id.issueSubtitle).text = getString(R.string.issueState, helper.renderNiState(item))
                } else if (item.otype == "kmp") {
                    rootView.findViewById<ImageView>(R.id.ledIcon).setBackgroundResource(R.drawable.portal_led_green)
                    // LED icon depends on the reported LED status
                    when (item.led_status) {
                        0 -> rootView.findViewById<ImageView>(R.id.ledIcon).setBackgroundResource(R.drawable.portal_led_green)
                        1 -> rootView.findViewById<ImageView>(R.id.ledIcon).setBackgroundResource(R.drawable.portal_led_amber)
                        2 -> rootView.findViewById<ImageView>(R.id.ledIcon).setBackgroundResource(R.drawable.portal_led_red)
                        else -> rootView.findViewById<ImageView>(R.id.ledIcon).setBackgroundResource(R.drawable.portal_led_black)
                    }
                    rootView.findViewById<ImageView>(R.id.issueIcon).visibility = View.GONE
                    rootView.findViewById<ImageView>(R.id.ledIcon).visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.issueIcon).setBackgroundResource(R.drawable.portal_icon_kmp)
                    rootView.findViewById<TextView>(R.id.issueTitle).text = getString(R.string.issueLocation, item.address)
                    rootView.findViewById<TextView>(R.id.issueSubtitle).text = item.outage_heading_txt
                }

                // The timestamp must match the pattern with a numeric zone such as +0000, or parse
                // throws and the row fails to bind.
                val date1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse(item.timestamp).time
                // Renders relative to the current time, so a timestamp two hours old shows as "2
                // hours ago".
                val date2 = DateUtils.getRelativeTimeSpanString(date1)
                rootView.findViewById<TextView>(R.id.issueTime).text = date2

                // Set on every bind so a recycled row opens the issue it now shows.
                rootView.setOnClickListener { v -> onIssueClick(item, v) }
            }
            return rootView
        }

        private fun onIssueClick(issue: NetworkIssue, view: View) {
            // The activity decides how issue details are shown.
            callback.onIssueDetails(issue)
        }
    }

}
