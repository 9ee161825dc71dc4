/*
 * Shows a list of chat messages and picks one of two row layouts for each message by comparing the
 * message's user_id with the id passed in. getItemViewType yields the type, onCreateViewHolder
 * turns it into the matching layout, and onBindViewHolder fills text, timestamp and avatar through
 * one ViewHolder class that both layouts share. The list is read as given, and its size is the row
 * count.
 */
package com.brareto.mughasilprovider.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brareto.mughasilprovider.Models.ChatModel
import com.brareto.mughasilprovider.R
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class ChatAdapter(internal var context: Context, internal var messageModels: List<ChatModel>, internal var id: Int) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>() {
    internal var paramsMsg: LinearLayout.LayoutParams?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        val viewHolder: ViewHolder
        // Type 0 inflates card_chat_send and every other type inflates card_chat_recieve, so type
        // 1 from getItemViewType lands in the else branch.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.card_chat_send, parent, false)
            viewHolder = ViewHolder(view)

        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.card_chat_recieve, parent, false)
            viewHolder = ViewHolder(view)
        }

        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        val view: Int

        val userId = messageModels[position].user_id
        // A message whose user_id equals id gets type 1 and any other message gets 0. For example,
        // with id=7, user_id 7 gives 1 and user_id 3 gives 0.
        if (userId == id) {
            view = 1
        } else {

            view = 0
        }
        return view
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The message text goes into the view found as tv_name, and created is shown unchanged as
        // the date string.
        holder.msg.text = messageModels[position].message
        holder.date.text = messageModels[position].created
        // Glide loads the avatar off the main thread and sets it on the circular image when it is
        // ready.
        Glide.with(context).load(messageModels[position].avatar).into(holder.image)

    }

    override fun getItemCount(): Int {
        return messageModels.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var msg: TextView
        internal var date: TextView
        internal var image: CircleImageView

        /**
         * Both layouts must contain tv_name, tv_date and a CircleImageView with id sender, or
         * these lookups throw.
         */
        init {
            msg = itemView.findViewById(R.id.tv_name)
            date = itemView.findViewById(R.id.tv_date)
            image = itemView.findViewById(R.id.sender)
        }

    }
}
