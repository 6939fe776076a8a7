// Stand-in for com.ahamed.multiviewadapter.SimpleRecyclerAdapter (MultiViewAdapter): a RecyclerView
// adapter over one list, each item bound by the binder whose canBindData(item) is true.
package com.ahamed.multiviewadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Holds one binder, so accepted items get view type 0 and rejected ones get -1, which makes
 * binders[-1] throw.
 */
open class SimpleRecyclerAdapter<M>(binder: ItemBinder<out M, *>) : RecyclerView.Adapter<ItemViewHolder<*>>() {
    private val binders: List<ItemBinder<*, *>> = listOf(binder)
    private var items: List<M> = emptyList()

    fun setData(list: List<M>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = binders.indexOfFirst { it.canBindData(items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<*> =
            binders[viewType].create(LayoutInflater.from(parent.context), parent)

    override fun onBindViewHolder(holder: ItemViewHolder<*>, position: Int) =
            binders[holder.itemViewType].bindItem(holder, items[position])
}
