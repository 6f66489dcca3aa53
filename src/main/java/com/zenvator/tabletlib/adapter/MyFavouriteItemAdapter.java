/*
 * Shows a list of favourite names in a RecyclerView, inflating one item per string and setting its
 * text on bind. Taps and long presses go to the caller's AdapterCallback along with the holder and
 * the position it was bound at.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvator.tabletlib.R;

import java.util.List;

public class MyFavouriteItemAdapter extends RecyclerView.Adapter<MyFavouriteItemAdapter.FavouriteItemHolder> {
    private static final String classTag = "MyFavouriteItemAdapter";

    List<String> favouriteNameList;
    public boolean showFolder = true;
    AdapterCallback callback;

    /**
     * The Context argument is not kept; the inflater comes from the parent view group when holders
     * are created. The list is held by reference, so the caller's later edits show once the
     * adapter is notified.
     */
    public MyFavouriteItemAdapter(Context c, List<String> favouriteNameList, AdapterCallback callback) {
        this.favouriteNameList = favouriteNameList;
        this.callback = callback;
    }

    @Override
    public FavouriteItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_myfav_item, viewGroup, false);
        return new FavouriteItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final FavouriteItemHolder holder, final int position) {
        // position is captured when the row is bound, so both listeners report that value until
        // the row is bound again.
        String favouriteName = favouriteNameList.get(position);

        // handling click and long click event
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemClick(holder, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.onItemLongClick(holder, position);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        holder.title.setText(favouriteName);
    }

    /**
     * Inner objects
     */
    public class FavouriteItemHolder extends RecyclerView.ViewHolder {
        TextView title;

        public FavouriteItemHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.item_title);
        }
    }

    public interface AdapterCallback {
        void onItemClick(FavouriteItemHolder holder, int position);
        void onItemLongClick(FavouriteItemHolder holder, int position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single constant view type lets any holder be reused
        // for any row.
        return 1;
    }

    @Override
    public int getItemCount() {
        return favouriteNameList.size();
    }
}
