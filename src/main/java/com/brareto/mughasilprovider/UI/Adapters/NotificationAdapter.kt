/*
 * Turns a list of NotificationModel items into swipeable rows: onCreateViewHolder inflates the
 * inherited layoutId and wraps it in ViewHolder, which looks up its five views once, and
 * onBindViewHolder fills them from the item at the given position. Each row's SwipeLayout reveals
 * a right-edge panel, and taps on either its delete view or its content layout go to the inherited
 * onItemClickListener with the row's position.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.NotificationModel
import com.brareto.mughasilprovider.R
import com.daimajia.swipe.SwipeLayout

class NotificationAdapter(context: Context, data: MutableList<NotificationModel>,layoutId:Int ): ParentRecyclerAdapter<NotificationModel>(context, data, layoutId)  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it, leaving RecyclerView to attach it.
        val view = LayoutInflater.from(mcontext).inflate(layoutId,parent,false)
        return ViewHolder(view)
    }

    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView){
 internal  lateinit var title: TextView
        internal lateinit var time: TextView
        internal lateinit var swipe: SwipeLayout
        internal lateinit var delete: TextView
        internal lateinit var lay: LinearLayout
        init {
            title = itemView.findViewById(R.id.title)
            time = itemView.findViewById(R.id.time)
            swipe = itemView.findViewById(R.id.swipe)
            delete = itemView.findViewById(R.id.delete)
            lay = itemView.findViewById(R.id.lay)
        }
    }

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder= holder as NotificationAdapter.ViewHolder
        val model = data.get(position)
        viewHolder.title.text = model.content
        // The !! throws a NullPointerException when an item has no created value, so every bound
        // item needs one.
        viewHolder.time.text = model.created!!
        // Registers the bottom_wraper view as the panel revealed from the right edge; this runs on
        // every bind, recycled rows included.
        viewHolder.swipe.addDrag(SwipeLayout.DragEdge.Right, viewHolder.swipe.findViewById(R.id.bottom_wraper))
        viewHolder.swipe.removeAllSwipeListener()   // the one a recycled row got at its last bind
        viewHolder.swipe.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {

            }

            override fun onOpen(layout: SwipeLayout) {

            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            override fun onClose(layout: SwipeLayout) {

            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {

            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }
        })
        // The clicked view is passed with the position, so a listener can tell a delete tap from a
        // tap on the row body.
        viewHolder.delete.setOnClickListener {
            onItemClickListener.onItemClick(it, position) }
        viewHolder.lay.setOnClickListener {
            onItemClickListener.onItemClick(it, position) }
    }
}
