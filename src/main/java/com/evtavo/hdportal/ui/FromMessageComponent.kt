/*
 * Compound view that inflates a layout with a timestamp label, a top-message label and a list, and
 * shows title/text pairs in that list. Callers push data through setList, setTimestamp and
 * setTopMessage. setList refills the shared items list in place and then notifies the adapter,
 * which renders rows from that same list instance.
 */
package com.evtavo.hdportal.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.evtavo.hdportal.R

class FromMessageComponent(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    var items = ArrayList<Pair<String, String>>()
    /**
     * The adapter wraps this exact items instance, so items must be declared first, and assigning
     * a new list to items would leave the adapter showing the old one.
     */
    var adapter = ListAdapter(context, items)

    init {
        initViews()
    }

    private fun initViews() {
        View.inflate(context, R.layout.component_from_message, this)
        findViewById<ListView>(R.id.listViewItems).adapter = adapter
    }

    fun setList(items: List<Pair<String, String>>) {
        this.items.clear()
        items.forEach {
            this.items.add(it)
        }
        adapter.notifyDataSetChanged()
    }

    fun setTimestamp(timestamp: String) {
        findViewById<TextView>(R.id.txtViewTimestamp).text = timestamp
    }

    fun setTopMessage(text: String) {
        findViewById<TextView>(R.id.txtViewTopMessage).text = text
    }

    inner class ListAdapter(context: Context, items: List<Pair<String, String>>) : ArrayAdapter<Pair<String, String>>(context, 0, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            // Reuses a recycled row when one is given; otherwise it inflates a new row without
            // attaching it, because the ListView attaches rows itself.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_from_children_list, parent, false)
            view.findViewById<TextView>(R.id.txtViewTitle).text = item.first
            view.findViewById<TextView>(R.id.txtViewText).text = item.second
            return view
        }
    }
}
