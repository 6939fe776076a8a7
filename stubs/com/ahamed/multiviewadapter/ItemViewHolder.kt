// Stand-in for com.ahamed.multiviewadapter.ItemViewHolder (MultiViewAdapter): a support RecyclerView
// view holder that knows the item bound to it.
package com.ahamed.multiviewadapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

open class ItemViewHolder<M>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var item: M? = null
        internal set
    val context: Context get() = itemView.context
}
