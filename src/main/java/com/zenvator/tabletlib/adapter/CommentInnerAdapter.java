/*
 * Lists a comment thread: an optional parent comment in row 0 using the inner_comment_main layout,
 * followed by its replies in inner_comment_item rows. Each row shows author name, time, text,
 * source name, like count and avatar, and wires clicks for liking, replying, opening the source
 * and opening the author's profile. Likes update the row at once and send the request to
 * CommentAPI on a background thread. Avatars load asynchronously and come back through the
 * updateUI handler, which sets them on the thread that built the adapter.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.api.CommentAPI;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.fragment.CommentPlaceFragment;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.unit.User;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentInnerAdapter extends BaseAdapter {
	private static final String classTag = "CommentInnerAdapter";

	Activity mActivity;
	Comment parentComment;
	LayoutInflater mInflater;
	List<Comment> lists;

	private CommentInnerAdapterCallback callback;
	/**
	 * Reply total shown in the parent row's count view; it is set from outside through
	 * setTotalCount and read on each bind.
	 */
	int totalCount = 0;

	public CommentInnerAdapter(Activity activity, Comment parentComment,
			List<Comment> lists, CommentInnerAdapterCallback callback) {
		mActivity = activity;
		this.parentComment = parentComment;
		mInflater = LayoutInflater.from(activity);
		this.lists = lists;
		this.callback = callback;
	}

	public Comment getParentComment() {
		return parentComment;
	}

	public void setParentComment(Comment parentComment) {
		this.parentComment = parentComment;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * One row per reply plus one for the parent, and a null reply list counts as zero. Example: a
	 * parent with 3 replies gives 4 rows.
	 */
	@Override
	public int getCount() {
		return (lists == null ? 0 : lists.size())
				+ ((parentComment != null) ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comment;
		if (this.parentComment != null && position == 0) {
			comment = parentComment;
		} else {
			// When a parent is present, rows after it shift back by one, so position 2 reads
			// lists.get(1).
			comment = lists.get(this.parentComment != null ? position - 1 : position);
		}

		ViewHolder holder = null;
		// a recycled view is reused only if its holder matches the row type
		boolean reloadView = !(convertView != null
				&& convertView.getTag() != null
				&& (parentComment != null && position == 0
						&& convertView.getTag() instanceof ViewHolderMain
						|| position != 0
						&& convertView.getTag() instanceof ViewHolderInner));

		// With no parent comment, position 0 passes neither test above and is inflated anew each
		// time; a Main holder is only ever reused for the parent row.
		if (reloadView) {
			if (this.parentComment != null && position == 0) {
				convertView = mInflater.inflate(R.layout.inner_comment_main,
						null);
				holder = new ViewHolderMain();
			} else {
				convertView = mInflater.inflate(R.layout.inner_comment_item,
						null);
				holder = new ViewHolderInner();
			}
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
			// Only a layout that has a total_comment view fills this field; in the other layout it
			// stays null and the count text is skipped below.
			if (convertView.findViewById(R.id.total_comment) != null) {
				holder.totalCommentTextView = (TextView) convertView
						.findViewById(R.id.total_comment);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.comment = comment;
		// A non-empty nickname wins. Otherwise the user's own comment shows the member or guest
		// default depending on login, and anyone else's comment shows the member default.
		if (comment.getNickName() != null && comment.getNickName().length() > 0) {
			holder.usernameTextView.setText(comment.getNickName());
		} else {
			if (comment.getUserID().equals(User.getUserID())) {
				if (User.loggedin()) {
					holder.usernameTextView
							.setText(R.string.comment_default_nickname);
				} else {
					holder.usernameTextView
							.setText(R.string.comment_default_nickname_guest);
				}
			} else {
				holder.usernameTextView
						.setText(R.string.comment_default_nickname);
			}
		}
		holder.datetimeTextView.setText(comment.getDateDiffText());
		holder.commentTextView.setText(comment.getContent());
		String booknametext = (String) mActivity.getResources().getText(
				R.string.comment_from_book);
		// replace inserts the source name literally, so "$" or "\" in the source name are kept
		// as they are.
		booknametext = booknametext.replace("#####", comment.getSourceName());
		holder.booknameTextView.setText(booknametext);
		// Listeners are set again on each bind because they capture the comment for this position,
		// and the row may have been recycled.
		holder.booknameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getSourceURI(), mActivity);
			}
		});

		holder.likeBtn.setText("" + comment.getLikeCount());
		if (comment.isUserLiked()) {
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.comment_liked_icon, 0, 0);
		} else {
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.comment_like_icon, 0, 0);
		}
		final ViewHolder holder2 = holder;
		holder.likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The liked flag is flipped first and decides the branch. The count, icon and text
				// change at once on the UI thread while the like or dislike request runs on its
				// own thread; for example, 5 likes become 6 on liking, and unliking at 0 stays at
				// 0.
				comment.setUserLiked(!comment.isUserLiked());
				if (comment.isUserLiked()) {
					new Thread() {
						@Override
						public void run() {
							APIResult result = new APIResult();
							switch (CommentAPI.likeComment(
									comment.getCommentID(), result)) {
								case Success :
									CommentInnerAdapter.this.updateUI
											.sendEmptyMessage(1000);
									break;

								default :
									break;
							}
						}
					}.start();
					comment.setLikeCount(comment.getLikeCount() + 1);
					holder2.likeBtn
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.comment_liked_icon, 0, 0);
					holder2.likeBtn.setText("" + comment.getLikeCount());
				} else {
					new Thread() {
						@Override
						public void run() {
							APIResult result = new APIResult();
							switch (CommentAPI.dislikeComment(
									comment.getCommentID(), result)) {
								case Success :
									CommentInnerAdapter.this.updateUI
											.sendEmptyMessage(1000);
									break;

								default :
									break;
							}
						}
					}.start();
					if (comment.getLikeCount() >= 1) {
						comment.setLikeCount(comment.getLikeCount() - 1);
					}
					holder2.likeBtn
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.comment_like_icon, 0, 0);
					holder2.likeBtn.setText("" + comment.getLikeCount());
				}

				// Runs after either branch: it marks CommentPlaceFragment for reload and gives the
				// activity result code 9992 with an empty Intent.
				CommentPlaceFragment.shouldReload = true;
				mActivity.setResult(9992, new Intent());
			}
		});

		holder.commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.CommentInnerAdapterDoReply(comment);
			}
		});

		if (holder.totalCommentTextView != null) {
			String comment_count_text = (String) mActivity.getResources()
					.getText(R.string.comment_reply_number);
			// The placeholder "###" has no regex metacharacters and the replacement holds no $ or
			// \, so replaceAll acts as a literal swap; with 12 replies, "###" becomes "12".
			comment_count_text = comment_count_text.replaceAll("###",
					String.valueOf(totalCount));
			holder.totalCommentTextView.setText(comment_count_text);
		}

		// A circle-cut launcher icon is set first so a recycled row does not keep the previous
		// author's avatar while the real one loads.
		Bitmap avatar = ImageUtil.getCircleCutBitmap(BitmapFactory
				.decodeResource(mActivity.getResources(),
						R.drawable.ic_launcher));
		holder.avatarImg.setImageBitmap(avatar);
		if (comment.getUserAvatar() != null
				&& comment.getUserAvatar().length() > 0) {
			// Only a non-empty avatar URL starts a load. The callback does not touch the view
			// itself; it packs the circle-cut bitmap and the target view into a map and posts it
			// as message 2000.
			ImageLoader.getInstance().displayOtherImage(
					comment.getUserAvatar(),
					holder.avatarImg,
					new ImageLoader.ImageLoaderCallback() {
						@Override
						public void ImageLoadFailed() {
						}

						@Override
						public void ImageDidLoaded(String bookID,
								Bitmap bitmap, ImageView imageView) {
							Bitmap avatar = ImageUtil.getCircleCutBitmap(bitmap);

							Map<String, Object> imageAndView = new HashMap<String, Object>();
							imageAndView.put("Bitmap", avatar);
							imageAndView.put("ImageView", imageView);

							Message message = new Message();
							message.what = 2000;
							message.obj = imageAndView;
							updateUI.sendMessage(message);
						}
					});
		}
		
		holder.avatarImg.setClickable(true);
		holder.avatarImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getUserProfileUri(), mActivity);
			}
		});

		return convertView;
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that constructs the adapter. Only what == 2000 is acted on: it sets the bitmap from the map
	 * onto the ImageView carried with it.
	 */
	Handler updateUI = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 2000) {
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				ImageView imgView = (ImageView) map.get("ImageView");
				Bitmap avatar = (Bitmap) map.get("Bitmap");
				imgView.setImageBitmap(avatar);
			}
		}
	};

	/**
	 * Shared view cache for both row layouts; comment records which comment the row shows.
	 */
	static public class ViewHolder {
		public ImageView avatarImg;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView commentTextView;
		public TextView booknameTextView;
		public TextView likeBtn;
		public TextView commentBtn;
		public TextView totalCommentTextView;
		public Comment comment;
	}
	/**
	 * The two empty subclasses only mark which layout a holder came from, for the reuse test in
	 * getView.
	 */
	static public class ViewHolderMain extends ViewHolder {
	}
	static public class ViewHolderInner extends ViewHolder {
	}

	/**
	 * Receives the comment whose reply button was clicked.
	 */
	public interface CommentInnerAdapterCallback {
		public void CommentInnerAdapterDoReply(Comment comment);
	}
}
