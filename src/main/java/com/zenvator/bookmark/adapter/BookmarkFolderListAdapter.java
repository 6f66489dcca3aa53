/*
 * Binds a list of Folder objects to list rows, each showing the folder name indented by its
 * nesting level, a "more" button that can be hidden, and a highlight on one selected position.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. On every bind it
 * attaches new click, long-click and button listeners that capture the current folder and
 * position, so a recycled row reports the folder it now shows. Selection is held only as an index:
 * setSelectedIndex does not refresh anything, so the highlight moves only when rows are bound
 * again. Events go out through BookmarkFolderItemCallback, which may be null.
 */
package com.zenvator.bookmark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenvator.bookmark.unit.Folder;
import com.zenvator.tabletlib.R;

import java.util.List;

public class BookmarkFolderListAdapter extends ArrayAdapter<Folder> {
	private static final String classTag = "BookmarkFolderListAdapter";
	/**
	 * Shared by the superclass constructor and by getView's inflate, so both use the same row
	 * layout.
	 */
	static int layoutId = R.layout.bookmark_adapter_folderlist;
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * The same list handed to the superclass constructor; getView indexes it directly by position.
	 */
	List<Folder> lists;
	/**
	 * Starts at 0, so the first row is highlighted until the caller chooses another position.
	 */
	int selectedIndex = 0;
	BookmarkFolderItemCallback callback;
	/**
	 * A color resource ID, not a color value; getView resolves it through getResources().getColor
	 * on each bind.
	 */
	public int highLightColor = R.color.black35;
	public boolean showMoreButton = true;

	public BookmarkFolderListAdapter(Context context, List<Folder> objects, BookmarkFolderItemCallback callback) {
		super(context, layoutId, objects);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.lists = objects;
		this.callback = callback;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Final so the anonymous listeners below can capture the folder shown by this bind.
		final Folder folder = lists.get(position);

		if (convertView == null) {
			// Only new rows are inflated; each caches its three child views in a ViewHolder so
			// later binds of a recycled row skip findViewById.
			convertView = mInflater.inflate(layoutId, null);

			holder = new ViewHolder();

			holder.folderChildIcon = (TextView) convertView.findViewById(R.id.folderChildIcon);
			holder.folderName = (TextView) convertView.findViewById(R.id.folderName);
			holder.moreBtn = (Button) convertView.findViewById(R.id.open_folder_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The flag is applied on each bind; when it is true the button keeps whatever visibility
		// the row already has.
		if (!showMoreButton) holder.moreBtn.setVisibility(Button.GONE);

		// Recreated on every bind so the captured folder and position match a recycled row's
		// current content rather than the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.folderOnClick(folder, position);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (callback != null) {
					callback.folderOnLongClick(folder);
				}
				// Returning false leaves the long press unconsumed, so the view system may go on
				// handling it after the callback runs.
				return false;
			}
		});

		// Only the left padding changes, set to level × 10 pixels, for example level 2 gives 20.
		// It is recomputed from scratch, so recycled rows never add to the indent they already
		// have.
		holder.folderChildIcon.setPadding(folder.getFolderLevel() * 10, holder.folderChildIcon.getPaddingTop(), holder.folderChildIcon.getPaddingRight(), holder.folderChildIcon.getPaddingBottom());

		holder.folderName.setText(folder.getFolderName());
		// The more button reports folderOnClick before moreClicked, so the folder is already
		// chosen when the more action is handled.
		holder.moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.folderOnClick(folder, position);
					callback.moreClicked(folder, position);
				}
			}
		});

		// Both branches set a color, so a recycled row that was highlighted loses the highlight
		// when it shows another position.
		if (selectedIndex == position) {
			convertView.setBackgroundColor(convertView.getResources().getColor(highLightColor));
		} else {
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.black20));
		}

		return convertView;
	}

	/**
	 * Stored as the row's tag so getView can reach the child views of a recycled row.
	 */
	public static class ViewHolder {
		public TextView folderChildIcon;
		public TextView folderName;
		public Button moreBtn;
	}

	/**
	 * Receives row clicks, more-button presses and long presses. The adapter checks for null
	 * before each call.
	 */
	public static interface BookmarkFolderItemCallback {
		public void folderOnClick(Folder folder, int position);

		public void moreClicked(Folder folder, int position);

		public void folderOnLongClick(Folder folder);
	}
}
