/*
 * Lists category models with an image and a name, and shows an edit/delete panel only on the row
 * whose index matches selected. Each bind recomputes the model's selected flag from that field.
 * The more icon and the edit and delete texts all report to the same parent listener with the row
 * position, so the listener must tell them apart by the clicked view.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.CategoryModel
import com.brareto.mughasilprovider.R
import com.bumptech.glide.Glide

class MyCategoriesAdapter (context:Context, data:MutableList<CategoryModel>, layoutId:Int) :
    ParentRecyclerAdapter<CategoryModel>(context, data, layoutId) {

    /**
     * Row whose action panel is shown. It is 0 by default, so the first row opens with the panel
     * visible until the field changes and rows are bound again.
     */
    var selected=0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val viewHolder = LayoutInflater.from(mcontext).inflate(layoutId, parent, false)
        return ViewHolder(viewHolder)
    }

    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder


        val model = data[position]
        // The model's flag is overwritten from selected on every bind, so whatever value the model
        // carried before is ignored.
        model.selected=selected==position
        Glide.with(mcontext).asBitmap().load(model.image).into(viewHolder.image)
        viewHolder.name.text = model.name
        // GONE takes the panel out of the layout, so closed rows use no space for it. Both
        // branches are needed because a recycled holder keeps its last visibility.
        if(model.selected!!) {
            viewHolder.lay.visibility = View.VISIBLE
        } else
            viewHolder.lay.visibility=View.GONE
        // Nothing in this adapter changes selected, so opening a panel on another row depends on
        // the listener updating selected and rebinding.
        viewHolder.more.setOnClickListener {
            onItemClickListener.onItemClick(it,position)
        }
        viewHolder.tv_edit.setOnClickListener { onItemClickListener.onItemClick(it,position) }
        viewHolder.tv_delete.setOnClickListener { onItemClickListener.onItemClick(it,position) }
    }


    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {

        internal var image=itemView.findViewById<ImageView>(R.id.iv_image)
        internal var tv_edit=itemView.findViewById<TextView>(R.id.tv_edit)
        internal var tv_delete=itemView.findViewById<TextView>(R.id.tv_delete)
        /**
         * Container of the edit and delete actions whose visibility onBindViewHolder toggles.
         */
        internal var lay=itemView.findViewById<LinearLayout>(R.id.lay)
        internal var more=itemView.findViewById<ImageView>(R.id.more)
        internal var name= itemView.findViewById<TextView>(R.id.tv_name)

    }
}
