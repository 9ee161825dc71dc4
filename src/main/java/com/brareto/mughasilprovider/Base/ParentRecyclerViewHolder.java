/*
 * A RecyclerView.ViewHolder that only passes its item view to the superclass and adds no fields or
 * logic.
 */
package com.brareto.mughasilprovider.Base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ParentRecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
