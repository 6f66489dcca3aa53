/*
 * Shows RichMedia entries in a RecyclerView, each row with a numbered header, a description line
 * and an icon. onBindViewHolder takes the header from the title if there is one. Otherwise it uses
 * a localized name for the media type, or the raw type string for types it does not know. The
 * description falls back to the path. The list is stored as passed, so after the caller changes
 * it, updateRichMedia must be called to redraw.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.RichMedia;

import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ViewHolder> {

	/**
	 * Kept by reference, not copied; getItemCount reads its size on each call, so it must be
	 * non-null whenever the RecyclerView asks for items.
	 */
	List<RichMedia> lists = null;
	Context mContext = null;
	MediaListAdapterCallback callbck = null;

	@Override
	public int getItemCount() {
		return lists.size();
	}

	public MediaListAdapter(Context ctx, List<RichMedia> lists, MediaListAdapterCallback callbck) {
		this.lists = lists;
		this.mContext = ctx;
		this.callbck = callbck;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating against the parent with attachToRoot false gives the row the parent's layout
		// params; the RecyclerView attaches the row itself.
		View v = (ViewGroup) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.media_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final RichMedia rm = lists.get(position);
		// The listener captures the RichMedia bound at this moment; rebinding a recycled holder
		// replaces it.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != callbck){
					callbck.MediaListAdapterCallbackDidClicked(rm);
				}
			}
		});

		// Numbering is 1-based: position 0 with title "Intro" shows "1) Intro". A non-empty title
		// takes precedence over the type name.
		if (rm.title != null && rm.title.length() > 0) {
			holder.header.setText((position + 1) + ") " + rm.title);
		} else if (rm.mediaType.equals("image")) {
			holder.header.setText((position + 1) + ") " + mContext.getString(R.string.richmedia_type_name_image));
		} else if (rm.mediaType.equals("sfx") || rm.mediaType.equals("bgm") || rm.mediaType.equals("bgm_ctrl")) {
			holder.header.setText((position + 1) + ") " + mContext.getString(R.string.richmedia_type_name_sound));
		} else if (rm.mediaType.equals("text")) {
			holder.header.setText((position + 1) + ") " + mContext.getString(R.string.richmedia_type_name_textmode));
		} else if (rm.mediaType.equals("link")) {
			holder.header.setText((position + 1) + ") " + mContext.getString(R.string.richmedia_type_name_link));
		} else if (rm.mediaType.equals("video") ||
				rm.mediaType.equals("youtube") ||
				rm.mediaType.equals("embedded_encrypted_video") ||
				rm.mediaType.equals("embedded_video") ||
				rm.mediaType.equals("stream_video")) {
			holder.header.setText((position + 1) + ") " + mContext.getString(R.string.richmedia_type_name_video));
		} else {
			holder.header.setText((position + 1) + ") " + rm.mediaType);
		}

		// An empty or null description falls back to the path.
		if (rm.description != null && rm.description.length() > 0) {
			holder.description.setText(rm.description);
		} else {
			holder.description.setText(rm.path);
		}
		holder.imgView.setImageBitmap(rm.getIcon(mContext.getResources()));
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same view type.
		return 1;
	}

	/**
	 * Redraws all rows, because the adapter cannot tell which entries in the shared list changed.
	 */
	public void updateRichMedia() {
		notifyDataSetChanged();
	}

	public interface MediaListAdapterCallback {
		public void MediaListAdapterCallbackDidClicked(RichMedia mRichMedia);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView header;
		public TextView description;
		public ImageView imgView;

		public ViewHolder(View v) {
			super(v);
			header = v.findViewById(R.id.header);
			description = v.findViewById(R.id.description);
			imgView = v.findViewById(R.id.image);
		}
	}
}
