/*
 * Builds a summary card that shows three counts from a fetched network summary: kmp_num_active,
 * kmp_num_disabled and ni_num_all. getView inflates the layout, keeps the root, wires the manage
 * button and starts a load at once; the one-argument loadData reuses that stored root. Loading
 * runs the request on a background thread and writes the counts on the UI thread. A FuelError
 * whose response has status 401 shows no message, while any other failure shows a toast.
 */
package com.evtavo.hdportal.fragments.summary

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivityCallback
import com.evtavo.hdportal.models.mynetwork.PWPList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk27.coroutines.onClick

import com.evtavo.hdportal.R

class SummaryIssues (private val context: Context, stringRes: Int, imgRes: Int, private val callback: PortalActivityCallback, requiresSignin : Boolean) : SummaryBase(requiresSignin, stringRes, imgRes) {

    /**
     * Created in getView, but no loading code in this class fills it.
     */
    lateinit var items : ArrayList<PWPList.PWP>
    private var rootView: View? = null

    override fun onClick() {

    }

    override fun refresh() {

    }

    override fun getView(parent: ViewGroup): View {
        val root = LayoutInflater.from(context).inflate(R.layout.summary_issues, parent, false)
        items = ArrayList()
        rootView = root
        
        val issuesButton = root.findViewById<Button>(R.id.issues_manage)

        issuesButton.onClick {

            // Opens issue management with a null argument, so the button works before any data has
            // loaded.
            this@SummaryIssues.callback.onManageIssues(null)
        }

        loadData(root, null)

        return root
    }

    /**
     * If getView has not run yet, done is still called so the caller is not left waiting.
     */
    override fun loadData(done: (() -> Unit)?) {
        val view = rootView
        if(view != null) {
            loadData(view, done)
        }
        else {
            done?.invoke()
        }
    }

    fun loadData(view : View, done: (() -> Unit)?) {
        val portalApi = PortalApiImpl(this.context)

        doAsync {
            try {
                // One request supplies all three counts.
                val summary = portalApi.getMnSummary(true)

                context.runOnUiThread {

                    val active = view.findViewById<TextView>(R.id.kmp_active)
                    active.text = summary.kmp_num_active.toString()

                    val disabled = view.findViewById<TextView>(R.id.kmp_disabled)
                    disabled.text = summary.kmp_num_disabled.toString()

                    val all = view.findViewById<TextView>(R.id.ni_all)
                    all.text = summary.ni_num_all.toString()

                    // The card becomes visible only after a successful load.
                    view.visibility = View.VISIBLE
                }
            } catch (ex : FuelError) {
                // 401 responses are not reported to the user
                if(ex.response.statusCode != 401)
                {
                    context.runOnUiThread {
                        Toast.makeText(context, "An error occurred, please try again", Toast.LENGTH_LONG).show()
                    }
                }
            }
            catch (exception: Exception) {
                // FuelError is caught above, so this branch sees only other exceptions.
                exception.printStackTrace()

                context.runOnUiThread {
                    Toast.makeText(context, "An error occurred, please try again", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on the background thread whatever the outcome, possibly before the posted
                // UI update has been applied.
                done?.invoke()
            }
            Log.d("PortalSummary", "Issues list done")
        }

    }
}
