/*
 * Shows subcategories as single-choice check-box rows: the selected field holds the chosen
 * position, and each bind rewrites the item's selected flag from it and ticks the box to match.
 * Taps on the row or its check box go to the inherited onItemClickListener with the position; the
 * adapter itself never changes selected.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.CategoryModel
import com.brareto.mughasilprovider.R

class SubCategoriesAdapter(context: Context, data: MutableList<CategoryModel>,layoutId:Int ): ParentRecyclerAdapter<CategoryModel>(context, data, layoutId) {
    /**
     * Starts at 0, so the first row is ticked until selected is set to another position and the
     * rows are bound again.
     */
    var selected: Int =0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mcontext).inflate(layoutId,parent,false)
        return ViewHolder(view)
    }

    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView){
        internal lateinit var check: CheckBox
        init {
            check = itemView.findViewById(R.id.ch_name)
        }
    }

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val model = data.get(position)
        // Example: with selected at 2, rows 0, 1 and 3 get false and row 2 gets true; the flag is
        // overwritten on every bind.
        model.selected = selected == position
        viewHolder.check.text = model.name
        if (model.selected!!){
            viewHolder.check.isChecked=true
        }
        else{
            viewHolder.check.isChecked=false

        }

        viewHolder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(it, position) }
        viewHolder.check.setOnClickListener {
            onItemClickListener.onItemClick(it, position) }
    }
}
