/*
 * Binds category models into rows with an image, a name and a check box, and checks only the row
 * whose index equals selected. The parent adapter supplies the context, data list, layout id and
 * click listener. This class inflates that layout, writes each model's selected flag during
 * binding, and forwards clicks on a row or its check box to the shared listener with that row's
 * position.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.CategoryModel
import com.brareto.mughasilprovider.R
import com.bumptech.glide.Glide

class CategoriesAdapter (context: Context, data: MutableList<CategoryModel>, layoutId: Int) :
    ParentRecyclerAdapter<CategoryModel>(context, data, layoutId) {

    /**
     * Index of the checked row. It starts at 0, so the first row is checked at first, and a new
     * value only shows on rows bound after the change.
     */
    var selected=0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val viewHolder = LayoutInflater.from(mcontext).inflate(layoutId, parent, false)
        return ViewHolder(viewHolder)
    }

    /**
     * Member extension that reads and writes a TextView's colour through currentTextColor and
     * setTextColor. It can only be used inside this adapter.
     */
    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder


        val model = data[position]
        // This overwrites any flag the model already held, so the flag always follows the adapter
        // field: with selected=2, rows 0 and 1 get false and row 2 gets true.
        model.selected=selected==position
        viewHolder.name!!.text = model.name
        Glide.with(mcontext).asBitmap().load(model.image).into(viewHolder.image)
        // Both branches set isChecked because holders are recycled and would otherwise keep the
        // state of the row they showed before.
        if(model.selected!!) {
            viewHolder.check.isChecked = true
        } else
            viewHolder.check.isChecked = false
        viewHolder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(it,position)
        }
        viewHolder.check.setOnClickListener { onItemClickListener.onItemClick(it,position) }
    }


    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {

        internal var image=itemView.findViewById<ImageView>(R.id.iv_image)
        internal var name= itemView.findViewById<TextView>(R.id.tv_name)
        internal var check= itemView.findViewById<CheckBox>(R.id.check)

    }
}
