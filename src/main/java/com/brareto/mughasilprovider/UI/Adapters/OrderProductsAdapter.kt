/*
 * Shows the products of one order as rows of name and price, inflating the inherited layoutId per
 * row and binding the item at each position to its two text views.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.OrderProductsModel
import com.brareto.mughasilprovider.R

class OrderProductsAdapter(context: Context, data: MutableList<OrderProductsModel>, layoutId:Int ): ParentRecyclerAdapter<OrderProductsModel>(context, data, layoutId){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mcontext).inflate(layoutId,parent,false)
        return ViewHolder(view)
    }

    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView){
        internal lateinit var name : TextView
        internal lateinit var price: TextView
        init {
            name = itemView.findViewById(R.id.tv_name)
            price = itemView.findViewById(R.id.tv_price)
        }
    }

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder= holder as ViewHolder
        val model = data.get(position)
        // Kotlin's toString on a null name gives the text "null" rather than an empty label.
        viewHolder.name.setText(model.name.toString())
        // The price is total_price with a fixed currency label appended directly after it, with no
        // space; the !! throws if total_price is null.
        viewHolder.price.setText(model.total_price!! +"ريال")

    }

}
