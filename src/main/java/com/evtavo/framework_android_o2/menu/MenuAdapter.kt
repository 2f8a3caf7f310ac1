/*
 * Builds each drawer row on demand and decides, from the item's visibility bits, login state, app
 * mode, the measurements setting and connectivity, whether it shows a text row or an empty Space.
 * Hidden rows still take their list position, so positions match the items list.
 */
package com.evtavo.framework_android_o2.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Space
import android.widget.TextView
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.AppModeHelper
import uk.co.o2.android.mynetwork.R

class MenuAdapter(
    context: Context,
    private val items: List<DrawerItem>
) : ArrayAdapter<DrawerItem>(context, 0, items) {

    /**
     * Login state and connectivity are read from this instance on every getView call, so a redraw
     * picks up their current values.
     */
    private var hdAuthenticate: HDAuthenticate = HDAuthenticate.getInstance(context)

    @Suppress("UNUSED_PARAMETER")
    private fun invokeListener(item: DrawerItem, view: View) {
        item.listener?.invoke()
    }

    /**
     * convertView is never reused; each call inflates a fresh row or creates a new Space.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as DrawerItem
        val measurementsEnabled = HDMeasure.isMeasurementsEnabled(context)
        val layout = if (item.isHeader) R.layout.menu_item_header else R.layout.menu_item
        var visible = true

        // LOGGED_IN hides the row while logged out, and LOGGED_OUT hides it while logged in; an
        // item with both bits is never shown.
        if ((item.visibility and DrawerItem.LOGGED_IN) > 0 && !hdAuthenticate.isLoggedIn) {
            visible = false
        }
        if ((item.visibility and DrawerItem.LOGGED_OUT) > 0 && hdAuthenticate.isLoggedIn) {
            visible = false
        }
        // SUPER_ADVANCED needs app mode exactly 2, while ADVANCED is hidden only in mode 0. For
        // example, visibility 129 (LOGGED_IN and ADVANCED) shows only when logged in and the mode
        // is not 0.
        if ((visible && (item.visibility and DrawerItem.SUPER_ADVANCED) > 0 && AppModeHelper.getAppMode(context) != 2)) {
            visible = false
        }
        if ((visible && (item.visibility and DrawerItem.ADVANCED) > 0 && AppModeHelper.getAppMode(context) == 0)) {
            visible = false
        }

        if ((visible && (item.visibility and DrawerItem.MEAS_ENABLED) > 0 && !measurementsEnabled)) {
            visible = false
        }
        // Without connectivity only items flagged for it, or advanced items, stay visible
        if (item.visibility and DrawerItem.NO_CONNECTIVITY == 0 && !hdAuthenticate.connectivity && item.visibility and DrawerItem.SUPER_ADVANCED == 0 && item.visibility and DrawerItem.ADVANCED == 0) {
            visible = false
        }

        // A hidden item becomes a bare Space with no text, so nothing shows but the adapter still
        // returns a view for that position.
        val contentView = if (visible) {
            val view = LayoutInflater.from(context).inflate(layout, parent, false)
            if (item.isHeader) {
                view.findViewById<TextView>(R.id.header1).text = context.getString(item.label)
            } else {
                view.findViewById<TextView>(R.id.text1).text = context.getString(item.label)
            }
            view
        } else {
            Space(context)
        }
        // The listener is attached to hidden Space rows too, so the item's action still runs if
        // such a row is clicked.
        contentView.setOnClickListener { view -> invokeListener(item, view) }
        return contentView
    }
}
