/*
 * Lists orders as clickable rows: each row inflates the inherited layoutId, its ViewHolder looks
 * up the photo, name, address and order-number views once, and onBindViewHolder fills them from
 * the OrderModel at that position. Tapping anywhere on a row reports its view and position to the
 * inherited onItemClickListener.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brareto.mughasilprovider.Base.ParentRecyclerAdapter
import com.brareto.mughasilprovider.Base.ParentRecyclerViewHolder
import com.brareto.mughasilprovider.Models.OrderModel
import com.brareto.mughasilprovider.R
import com.bumptech.glide.Glide

class OrdersAdapter(context: Context, data: MutableList<OrderModel>, layoutId:Int ): ParentRecyclerAdapter<OrderModel>(context, data, layoutId)  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mcontext).inflate(layoutId,parent,false)
        return ViewHolder(view)
    }

    var TextView.textColor: Int
        get() = currentTextColor
        set(v) = setTextColor(v)

    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView){
        internal lateinit var photo: ImageView
            internal lateinit var name: TextView
        internal lateinit var address: TextView
        internal lateinit var order_num: TextView
        init {
            photo = itemView.findViewById(R.id.Image)
            name = itemView.findViewById(R.id.name)
            address = itemView.findViewById(R.id.address)
            order_num = itemView.findViewById(R.id.order_num)
        }
    }
    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder= holder as ViewHolder
        val model = data.get(position)
        viewHolder.name.text = model.name
        viewHolder.address.text = model.address!!
        // Glide loads the avatar asynchronously and puts it into the photo view once it arrives.
        Glide.with(mcontext).load(model.avatar).into(viewHolder.photo)
        // Both address and id use !!, so an order missing either throws while binding; the numeric
        // id is shown as decimal text, e.g. 42 becomes "42".
        viewHolder.order_num.text = model.id!!.toString()
        viewHolder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(it, position)
        }
    }
}
