/*
 * Binds conversation summaries into rows that show a username, the last message, an avatar and a
 * seen indicator. Inflation uses the layout id held by the parent adapter, and row clicks go to
 * the parent's click listener with the row position.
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
import com.brareto.mughasilprovider.Models.ChatsModel
import com.brareto.mughasilprovider.R
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class ConversationsAdapter(context: Context, data: MutableList<ChatsModel>, layoutId: Int) :
    ParentRecyclerAdapter<ChatsModel>(context, data, layoutId) {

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
        // The !! on model.message throws if a summary arrives with a null message.
        viewHolder.name!!.text = model.username
        viewHolder.message!!.text  =  model.message!!
        Glide.with(mcontext).load(model.avatar).into(viewHolder.image)
        // Only seen equal to 1 shows path222, and every other value, including 0, shows rr.
        // Setting the image in both branches keeps a recycled row from showing a stale icon.
        if (model.seen == 1){
            viewHolder.seen.setImageResource(R.mipmap.path222)
        }else{
            viewHolder.seen.setImageResource(R.mipmap.rr)
        }
        // The position passed on is the one captured when this row was bound.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(it,position)
        }
    }




    inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {

        internal var image=itemView.findViewById<CircleImageView>(R.id.image)
        internal var name= itemView.findViewById<TextView>(R.id.name)
        internal var message= itemView.findViewById<TextView>(R.id.message)
        internal var seen= itemView.findViewById<ImageView>(R.id.seen)


    }
}
