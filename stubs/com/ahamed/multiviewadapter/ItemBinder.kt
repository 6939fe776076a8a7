// Stand-in for com.ahamed.multiviewadapter.ItemBinder (MultiViewAdapter): creates and binds the
// view holders of the items it accepts.
package com.ahamed.multiviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup

abstract class ItemBinder<M, VH : ItemViewHolder<M>> {
    abstract fun create(inflater: LayoutInflater?, parent: ViewGroup?): VH
    abstract fun canBindData(item: Any?): Boolean
    abstract fun bind(holder: VH?, item: M?)

    @Suppress("UNCHECKED_CAST")
    internal fun bindItem(holder: ItemViewHolder<*>, item: Any?) {
        val vh = holder as VH
        vh.item = item as M
        bind(vh, item)
    }
}
