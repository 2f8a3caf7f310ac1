/*
 * Shows whether measurements are on and lets the user switch them, reading and writing that state
 * only through HDPortal.sCallback. getView inflates the layout, keeps it in rootView and calls
 * refresh, which sets the status text and button label and attaches the click handler. A click
 * while enabled asks for confirmation, and only the Yes path turns measurements off and refreshes.
 * A click while disabled hands off to showEnableMeasurements without refreshing here, so the
 * labels change on the next refresh.
 */
package com.evtavo.hdportal.fragments.summary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdportal.HDPortal
import com.evtavo.hdportal.activities.PortalActivityCallback
import com.evtavo.hdportal.R

class SummaryMeasurements(
        private val context: Context,
        titleRes: Int,
        drawableRes: Int,
        private val callback: PortalActivityCallback,
        requiresSignin: Boolean
) : SummaryBase(requiresSignin, titleRes, drawableRes) {
    /**
     * Null until getView runs. refresh needs it to find the status text and button, and does
     * nothing while it is null.
     */
    private var rootView: View? = null

    private fun onMeasurementsClicked(view: View) {
        if (HDPortal.sCallback.isMeasurementsEnabled()) {
            MaterialDialog.Builder(context)
                    .title("Are you sure?")
                    .negativeText("No")
                    .positiveText("Yes")
                    .onPositive { dialog: MaterialDialog, action: DialogAction ->
                        onDisableConfirmed(dialog, action)
                    }
                    .onNegative { dialog: MaterialDialog, action: DialogAction ->
                        onDialogCancelled(dialog, action)
                    }
                    .show()
        } else {
            HDPortal.sCallback.showEnableMeasurements(context)
        }
    }

    /**
     * Runs on Yes: the measurement state is written before refresh, so the relabelled button reads
     * the new, disabled state.
     */
    private fun onDisableConfirmed(dialog: MaterialDialog, action: DialogAction) {
        HDPortal.sCallback.setMeasurementState(false, true)
        refresh()
        dialog.cancel()
    }

    private fun onDialogCancelled(dialog: MaterialDialog, action: DialogAction) {
        dialog.cancel()
    }

    override fun getView(parent: ViewGroup): View {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.summary_measurements, parent, false)
        rootView = view
        refresh()
        return view
    }

    override fun onClick() {

    }

    override fun refresh() {
        // The local copy keeps one non-null view for the whole update, and calling refresh before
        // getView is a no-op.
        val rootView = this.rootView ?: return
        if (HDPortal.sCallback.isMeasurementsEnabled()) {
            rootView.findViewById<TextView>(R.id.measurements_status).setText(R.string.measurements_enabled)
            rootView.findViewById<Button>(R.id.measurements_button).setText(R.string.disable_measurements)
        } else {
            rootView.findViewById<TextView>(R.id.measurements_status).setText(R.string.measurements_disabled)
            rootView.findViewById<Button>(R.id.measurements_button).setText(R.string.enable_measurements)
        }

        // Reassigned on every refresh, and setOnClickListener replaces the earlier listener, so
        // repeated refreshes leave a single handler.
        rootView.findViewById<Button>(R.id.measurements_button).setOnClickListener { onMeasurementsClicked(it) }
    }

    override fun loadData(done: (() -> Unit)?) {

    }

}
