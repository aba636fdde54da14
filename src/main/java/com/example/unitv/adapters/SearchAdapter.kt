/*
 * Renders one flat mixed list of HeaderItem, VodStream and Series entries, each as a single line
 * of the platform's simple list item layout. updateData swaps in a whole new list, and every row
 * is then rebound. Click listeners are set at bind time, so a recycled row always reports the item
 * it currently shows.
 */
package com.example.unitv.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/**
 * Lists headers (view type 0), films and series; a click on a film or series row hands it to its
 * callback.
 */
class SearchAdapter(
    private var items: List<Any>,
    private val onFilmeClick: (VodStream) -> Unit,
    private val onSerieClick: (Series) -> Unit
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }

    /**
     * Keeps the caller's list rather than a copy, and with no diff computed, notifyDataSetChanged
     * rebinds every visible row.
     */
    fun updateData(newItems: List<Any>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Headers get type 0 and everything else type 1, so header holders are recycled apart from
     * clickable ones and never inherit a film or series listener.
     */
    override fun getItemViewType(position: Int) = if (items[position] is HeaderItem) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = items[position]) {
            is HeaderItem -> holder.text.text = item.title
            is VodStream -> {
                // A null name leaves the row's text empty.
                holder.text.text = item.name
                holder.itemView.setOnClickListener { onFilmeClick(item) }
            }
            is Series -> {
                holder.text.text = item.name
                holder.itemView.setOnClickListener { onSerieClick(item) }
            }
        }
    }
}
