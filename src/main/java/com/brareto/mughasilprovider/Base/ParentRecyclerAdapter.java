package com.brareto.mughasilprovider.Base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.brareto.mughasilprovider.Listeners.OnItemClickListener;

import java.util.List;

/**
 * Adapter over the list the screen passes in; updateAll refills that same list, so the screen can
 * keep indexing its own list by the clicked position.
 */
public abstract class ParentRecyclerAdapter<T> extends RecyclerView.Adapter<ParentRecyclerViewHolder> {

    public Context mcontext;
    public List<T> data;
    public int layoutId;
    public OnItemClickListener onItemClickListener;

    public ParentRecyclerAdapter(Context context, List<T> data, int layoutId) {
        this.mcontext = context;
        this.data = data;
        this.layoutId = layoutId;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void updateAll(List<T> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
