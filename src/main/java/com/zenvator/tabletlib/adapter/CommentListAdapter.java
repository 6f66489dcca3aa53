/*
 * Binds a list of Comment objects to recycled comment_item_left rows for a BaseAdapter. getView
 * reuses the ViewHolder stored on the row's tag, then fills the name, date, text, source book,
 * like and reply counts, and avatar from the Comment at that position. Its click handlers mark the
 * source as USER_COMMENT and pass the comment's URIs to URIHandler. Liking flips the Comment's
 * state and count at once, while a background thread calls CommentAPI, and sets the hosting
 * Activity's result to updated. Avatar bitmaps load asynchronously and are applied through the
 * updateUI Handler.
 */
package com.zenvator.tabletlib.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.api.CommentAPI;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.unit.User;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.TopAlignedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListAdapter extends BaseAdapter {

	Context mContext;
	Activity mActivity;
	LayoutInflater mInflater;
	List<Comment> lists;
	private static final String classTag = "CommentListAdapter";
	/**
	 * Package-private switches read on every bind. editable shows the edit panel, canClickAvatar
	 * decides whether avatars link to profiles and whether source links carry current-user
	 * parameters, and currentUserID is the id appended to those links.
	 */
	boolean editable = true;
	boolean canClickAvatar = true;
	String currentUserID = "";
	/**
	 * Public toggle read on each bind to show or collapse the source frame, so a change takes
	 * effect only on rows bound afterwards.
	 */
	public boolean showSourceFrame = true;

	public CommentListAdapter(Context context, Activity activity,
			List<Comment> lists) {
		this.mContext = context;
		this.mActivity = activity;
		this.mInflater = LayoutInflater.from(context);
		// The list is kept, not copied, so getCount and getView always read its current contents.
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Comment, so getItem(3) yields 3.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Comment comment = lists.get(position);

		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": getView() @ " + position
					+ " - " + comment.getCommentID());
		}

		// A new row is inflated and its child views cached in a ViewHolder on the view tag only
		// when no recycled view is offered, so recycled rows skip every findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item_left, null);
			holder = new ViewHolder();
			holder.avatarImg = (ImageView) convertView
					.findViewById(R.id.avatar_img);
			holder.usernameTextView = (TextView) convertView
					.findViewById(R.id.username);
			holder.datetimeTextView = (TextView) convertView
					.findViewById(R.id.datetime);
			holder.commentTextView = (TextView) convertView
					.findViewById(R.id.comment_view);
			holder.booknameTextView = (TextView) convertView
					.findViewById(R.id.bookname_view);
			holder.likeBtn = (TextView) convertView.findViewById(R.id.like_btn);
			holder.commentBtn = (TextView) convertView
					.findViewById(R.id.comment_btn);
			holder.avatarLine = convertView.findViewById(R.id.avatar_img_line);
			holder.bottomMargin = convertView.findViewById(R.id.bottom_margin);
			holder.editPanel = (LinearLayout) convertView
					.findViewById(R.id.edit_panel);

			holder.sourceImage = (TopAlignedImageView) convertView
					.findViewById(R.id.source_image);
			holder.sourceDescription = (TextView) convertView
					.findViewById(R.id.source_description);
			holder.sourceFrame = (RelativeLayout)convertView.findViewById(R.id.source_frame);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every visibility, text and image below is set on each bind, because a recycled row still
		// shows whatever the previous comment put there.
		if(showSourceFrame){
			holder.sourceFrame.setVisibility(View.VISIBLE);
		} else {
			holder.sourceFrame.setVisibility(View.GONE);
		}
		
		holder.bottomMargin.setVisibility(View.VISIBLE);
		holder.avatarLine.setVisibility(View.VISIBLE);
		holder.commentTextView.setText(comment.getContent());
		// With no nickname, the current user's own comment reads details_nonickname_guest when not
		// logged in. Every other case, including other users' comments, reads details_nonickname.
		if (comment.getNickName() != null && comment.getNickName().length() > 0) {
			holder.usernameTextView.setText(comment.getNickName());
		} else {
			if (User.getUserID().equals(comment.getUserID())) {
				if (User.loggedin()) {
					holder.usernameTextView
							.setText(R.string.details_nonickname);
				} else {
					holder.usernameTextView
							.setText(R.string.details_nonickname_guest);
				}
			} else {
				holder.usernameTextView.setText(R.string.details_nonickname);
			}
		}

		holder.datetimeTextView.setText(comment.getDateDiffText());
		holder.commentTextView.setText(comment.getContent());

		holder.commentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				// Opens the comment's own URI with "&no_update=true" appended; the reply-count
				// button below does the same.
				URIHandler.handleURI(comment.getURI() + "&no_update=true",
						mActivity);
			}
		});

		String templete = (String) mActivity.getResources().getText(
				R.string.comment_from_book);
		// Puts the source name in place of the "#####" placeholder in the comment_from_book
		// string.
		String bookText = templete.replace("#####", comment.getSourceName());
		holder.booknameTextView.setText(bookText);
		holder.booknameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the comment has no source URI.
				if (comment.getSourceURI() != null
						&& comment.getSourceURI().length() > 0) {
					String appendURI = "";
					if (!canClickAvatar) {
						appendURI = "&ignore_current_user=true&current_user_id="
								+ currentUserID;
					}
					URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
					URIHandler.handleURI(comment.getSourceURI() + appendURI,
							mActivity);
				}
			}
		});

		holder.sourceDescription.setText(comment.getSourceDescription());
		// Without a source image URL the image is cleared, so a recycled row does not keep the
		// previous comment's picture.
		if (comment.getSourceImageURL() != null
				&& comment.getSourceImageURL().length() > 0) {
			ImageLoader.getInstance().displayOtherImage(
					comment.getSourceImageURL(), holder.sourceImage, null);
		} else {
			holder.sourceImage.setTag(null);
			holder.sourceImage.setImageDrawable(null);
		}
		holder.sourceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				// Passes the source URI as is, without the empty check or current-user parameters
				// used for the book name.
				URIHandler.handleURI(comment.getSourceURI(), mActivity);
			}
		});

		holder.likeBtn.setText("" + comment.getLikeCount());

		if (comment.isUserLiked()) {
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.comment_liked_icon, 0, 0, 0);
		} else {
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.comment_like_icon, 0, 0, 0);
		}

		// Final copy so the anonymous like listener can reach the holder bound at this moment.
		final ViewHolder holder_new = holder;
		holder.likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped first, so the branch handles the new state. A like adds one,
				// and an unlike subtracts one but never goes below zero: 0 stays 0, and 5 becomes
				// 4.
				comment.setUserLiked(!comment.isUserLiked());
				if (comment.isUserLiked()) {
					// The API call runs on its own thread so the click does not wait on it; the
					// count and icon change right away, whatever the call returns.
					new Thread() {
						@Override
						public void run() {
							APIResult result = new APIResult();
							switch (CommentAPI.likeComment(
									comment.getCommentID(), result)) {
							case Success:
								updateUI.sendEmptyMessage(1000);
								break;
							default:
							}
						}
					}.start();
					comment.setLikeCount(comment.getLikeCount() + 1);
					holder_new.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.comment_liked_icon, 0, 0, 0);
					holder_new.likeBtn.setText("" + comment.getLikeCount());
				} else {
					new Thread() {
						@Override
						public void run() {
							APIResult result = new APIResult();
							switch (CommentAPI.dislikeComment(
									comment.getCommentID(), result)) {
							case Success:
								updateUI.sendEmptyMessage(1000);
								break;
							default:
							}
						}
					}.start();
					if (comment.getLikeCount() >= 1) {
						comment.setLikeCount(comment.getLikeCount() - 1);
					}
					holder_new.likeBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.comment_like_icon, 0, 0, 0);
					holder_new.likeBtn.setText("" + comment.getLikeCount());
				}
				// Any like toggle sets the Activity's result to COMMENTLIST_UPDATED with an empty
				// Intent.
				mActivity.setResult(COMMENTLIST_UPDATED, new Intent());
			}
		});

		holder.commentBtn.setText("" + comment.getChildCount());
		holder.commentBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getURI() + "&no_update=true",
						mActivity);
			}
		});

		// Shows the launcher icon cut to a circle as a placeholder until the real avatar arrives.
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(),
				R.drawable.ic_launcher);
		bmp = ImageUtil.getCircleCutBitmap(bmp);
		holder.avatarImg.setImageBitmap(bmp);
		if (comment.getUserAvatar() != null
				&& comment.getUserAvatar().length() > 0) {
			// On load the bitmap is cut to a circle and posted with what 2000 to updateUI, which
			// sets it on the returned ImageView. On failure the placeholder stays.
			ImageLoader.getInstance().displayOtherImage(
					comment.getUserAvatar(), holder.avatarImg,
					new ImageLoader.ImageLoaderCallback() {
						@Override
						public void ImageDidLoaded(String imageURL,
								Bitmap bitmap, ImageView imageView) {
							bitmap = ImageUtil.getCircleCutBitmap(bitmap);
							Map<String, Object> payload = new HashMap<String, Object>();
							payload.put("Bitmap", bitmap);
							payload.put("ImageView", imageView);
							Message msg = new Message();
							msg.what = 2000;
							msg.obj = payload;
							updateUI.sendMessage(msg);
						}

						@Override
						public void ImageLoadFailed() {
						}
					});
		}
		// Profile navigation is attached only when canClickAvatar is true.
		if (canClickAvatar) {
			holder.avatarImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
					URIHandler.handleURI(comment.getUserProfileUri(),
							mActivity);
				}
			});
		}

		if (editable) {
			holder.editPanel.setVisibility(View.VISIBLE);
		} else {
			holder.editPanel.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Only what == 2000 is acted on: it takes the ImageView and Bitmap from the map and sets the
	 * image. The Handler is bound to the looper of the thread that constructs the adapter.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2000) {
				@SuppressWarnings("unchecked")
				Map<String, Object> response = (Map<String, Object>) msg.obj;
				((ImageView) response.get("ImageView"))
						.setImageBitmap((Bitmap) response.get("Bitmap"));
			}
		}
	};

	/**
	 * Caches one row's child views; it is stored as the row's tag and read back when the row is
	 * recycled.
	 */
	public static class ViewHolder {
		public Comment comment;
		public ImageView avatarImg;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView commentTextView;
		public TextView booknameTextView;
		public TextView likeBtn;
		public TextView commentBtn;
		public View avatarLine;
		public View bottomMargin;
		public LinearLayout editPanel;
		public TopAlignedImageView sourceImage;
		public TextView sourceDescription;
		public RelativeLayout sourceFrame;
	}

	/**
	 * Result codes for the hosting Activity; the like handler sets COMMENTLIST_UPDATED.
	 */
	public static final int COMMENTLIST_UPDATED = 8992;
	public static final int COMMENTLIST_NO_UPDATE = 8991;
}
