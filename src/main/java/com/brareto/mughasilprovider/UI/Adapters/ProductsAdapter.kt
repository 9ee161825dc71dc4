/*
 * Shows categories as product rows with an image, a name, a price and a check box whose tick is
 * stored back into each CategoryModel. onBindViewHolder detaches the old check-box listener, sets
 * the tick from model.selected, then attaches a listener that writes later changes into the same
 * model, so ticks follow the items rather than the recycled views.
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

class ProductsAdapter(context: Context, data: MutableList<CategoryModel>,layoutId:Int ): ParentRecyclerAdapter<CategoryModel>(context, data, layoutId) {
    /**
     * Each bind sets this to 1 or 0 from that row's tick, so it reflects the row bound most
     * recently, not a count.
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
        internal lateinit var image: ImageView
        internal lateinit var name : TextView
        internal lateinit var price: TextView
        internal lateinit var check: CheckBox
        init {
            image = itemView.findViewById(R.id.iv_image)
            name = itemView.findViewById(R.id.tv_name)
            check = itemView.findViewById(R.id.check)
            price = itemView.findViewById(R.id.tv_price)
        }
    }

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ProductsAdapter.ViewHolder
        val model = data.get(position)
        viewHolder.name.text = model.name
        viewHolder.price.text = model.price+"ر.س"
        // asBitmap decodes the image as a still bitmap, so an animated source shows a single
        // frame.
        Glide.with(mcontext).asBitmap().load(model.image)
                .into(viewHolder.image)
        // A recycled row shows this item's own tick; its old listener must not hear the change.
        viewHolder.check.setOnCheckedChangeListener(null)
        // Comparing with true treats a null selected as unticked.
        viewHolder.check.isChecked = model.selected == true
        if (viewHolder.check.isChecked){
            selected=1
        }
        else {
            selected=0
        }
        // Writes only into this item's model; nothing is redrawn and the selected field is not
        // changed here.
        viewHolder.check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                model.selected=true

            }
            else{
                model.selected = false
            }
        }
    }
}
