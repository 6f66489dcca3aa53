/*
 * Binds a list of Comment objects to list rows, inflating a left or right row layout and filling
 * the author name, time, text, source link, source image, like and reply counts and a circle-cut
 * avatar. Images come from the shared ImageLoader. Its worker thread reports a loaded avatar
 * through a callback, which circle-cuts the bitmap and posts message 2000 to updateUI so the view
 * is set on the handler's thread. Clicks on the text, source, reply count and avatar mark
 * USER_COMMENT as the source and hand a URI to URIHandler. A like click flips the comment's state,
 * updates the row at once and sends the request on a new thread.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.api.CommentAPI;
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

public class CommentPlaceAdapter extends BaseAdapter {
	private static final String classTag = CommentPlaceAdapter.class.getSimpleName();
	
	Activity mActivity;
	LayoutInflater mInflater;
	/**
	 * Held by reference, so getCount and getView read whatever the caller's list holds at the time
	 * of each call.
	 */
	List<Comment> lists = null;	
	
	public CommentPlaceAdapter(Activity context, List<Comment> _lists) {
		mActivity = context;
		mInflater = LayoutInflater.from(context);
		lists = _lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Comment, so callers must index their own list to
		// reach the comment.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches a row's child views and the bound comment. The subclass type records which layout the
	 * row was inflated from, so getView can tell whether a recycled row fits.
	 */
	public static class ViewHolder {
		public TextView usernameTextView;
		public TextView booknameTextView;
		public TextView likeBtn;
		public TextView datetimeTextView;
		public TextView commentTextView;
		public TextView commentBtn;
		public ImageView avatarImg;
		public TextView sourceDescription;
		public TopAlignedImageView sourceImage;
		public RelativeLayout sourceFrame;
		public Comment comment;
	}
	
	public static class ViewHolderLeft extends ViewHolder { }
	
	public static class ViewHolderRight extends ViewHolder { }

	/**
	 * When true, even positions use the left layout and odd positions use the right; when false,
	 * every row uses the left layout.
	 */
	boolean placeLeftRight = false;
	boolean showSourceFrame = true;
	
	View banner;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused only if its holder class matches the layout this position
		// needs. For example, with alternation on, position 3 gives 3 % 2 = 1 and needs
		// ViewHolderRight, so a row tagged ViewHolderLeft is inflated afresh.
		boolean reloadNeeded = true;
		ViewHolder holder=null;	
		final Comment comment = lists.get(position);
		if (convertView != null && convertView.getTag() != null) {
			if (placeLeftRight) {
				int leftRight = position % 2;
				if (leftRight == 0 && convertView.getTag() instanceof ViewHolderLeft)
					reloadNeeded = false;
				if (leftRight == 1 && convertView.getTag() instanceof ViewHolderRight)
					reloadNeeded = false;
			} else {
				// Without alternation only left rows fit, so a recycled right row is replaced.
				if (convertView.getTag() instanceof ViewHolderLeft)
					reloadNeeded = false;
			}
		}		
		
		if( reloadNeeded ){
			if (placeLeftRight) {			
				if (position % 2 == 0) { // alternative
					convertView = mInflater.inflate(R.layout.comment_item_left, null);	
					holder = new ViewHolderLeft();
				} else {
					convertView = mInflater.inflate(R.layout.comment_item_right, null);
					holder = new ViewHolderRight();
				}
			} else {
				convertView = mInflater.inflate(R.layout.comment_item_left, null);
				holder = new ViewHolderLeft();
			}
			// Looked up once per inflation and cached in the holder, so rebinding a recycled row
			// skips findViewById.
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.username);
			holder.datetimeTextView =  (TextView) convertView.findViewById(R.id.datetime);
			holder.commentTextView =  (TextView) convertView.findViewById(R.id.comment_view);
			holder.booknameTextView =  (TextView) convertView.findViewById(R.id.bookname_view);
			holder.likeBtn =  (TextView) convertView.findViewById(R.id.like_btn);
			holder.commentBtn =  (TextView) convertView.findViewById(R.id.comment_btn);
			holder.sourceImage = (TopAlignedImageView) convertView.findViewById(R.id.source_image);
			holder.sourceDescription = (TextView) convertView.findViewById(R.id.source_description);
			holder.sourceFrame = (RelativeLayout) convertView.findViewById(R.id.source_frame); 

			

			convertView.setTag(holder);
			

		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// show/hide source frame
		if (showSourceFrame)
			holder.sourceFrame.setVisibility(View.VISIBLE);
		else
			holder.sourceFrame.setVisibility(View.GONE);
		
		holder.comment = comment;
		
		// A null or empty nickname falls back to a string resource. The viewer's own comment gets
		// the guest text when the viewer is not logged in; every other case gets the default
		// nickname.
		if (comment.getNickName() != null && comment.getNickName().length() > 0)
			holder.usernameTextView.setText(comment.getNickName());
		else {
			if (comment.getUserID().equals(User.getUserID())) {
				if (User.loggedin())
					holder.usernameTextView.setText(R.string.comment_default_nickname);
				else
					holder.usernameTextView.setText(R.string.comment_default_nickname_guest);
			} else {
				holder.usernameTextView.setText(R.string.comment_default_nickname);
			}
		}

		
		holder.datetimeTextView.setText(comment.getDateDiffText());
		holder.commentTextView.setText(comment.getContent());
		// Listeners are set on every bind so they capture this position's comment, not the one a
		// recycled row showed last.
		holder.commentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getURI(), mActivity);
			}			
		});
		
		String text = (String) mActivity.getResources().getText(R.string.comment_from_book);
		// "#####" is replaced literally by the source name, so '$' or '\' in the name are kept as
		// plain characters.
		text = text.replace("#####", comment.getSourceName());
		holder.booknameTextView.setText(text);
		holder.booknameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getSourceURI(), mActivity);
			}			
		});	
		holder.sourceDescription.setText(comment.getSourceDescription());
		// show source image
		if (comment.getSourceImageURL() != null && comment.getSourceImageURL().length() > 0) {
			// Passes no callback. The loader tags the view with this URL's id and later displays
			// the image only if the tag still matches.
			ImageLoader.getInstance().displayOtherImage(comment.getSourceImageURL(), holder.sourceImage, null);
		} else {
			// Clearing the tag makes the loader drop any pending result for this view, because its
			// worker displays only when the tag equals the request id. Clearing the drawable keeps
			// a recycled row from showing an old image.
			holder.sourceImage.setTag(null);
			holder.sourceImage.setImageDrawable(null);
		}
		holder.sourceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getSourceURI(), mActivity);
			}			
		});

		holder.likeBtn.setText(""+comment.getLikeCount());
		if( comment.isUserLiked() )
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_liked_icon, 0, 0, 0);
		else
			holder.likeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_like_icon, 0, 0, 0);
		// A final copy is needed because holder is reassigned above and the click listener must
		// capture it.
		final ViewHolder holder1 = holder;
		holder.likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped first, so the branch below tests the new state: true means
				// the user has just liked the comment.
				comment.setUserLiked(!comment.isUserLiked());
				if( comment.isUserLiked() ){
					// The network call runs on a new thread, while the row's count and icon change
					// immediately below, regardless of the call's result.
					new Thread(){
						public void run(){
							APIResult like = new APIResult();
							switch( CommentAPI.likeComment(comment.getCommentID(), like) ){
								case Success:
									// 1000 reports a finished like change; the handler ignores it
									updateUI.sendEmptyMessage(1000);
									break;
								default:
									break;
							}
						}
					}.start();
					comment.setLikeCount(comment.getLikeCount()+1);
					holder1.likeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_liked_icon, 0, 0, 0);					
					holder1.likeBtn.setText(""+comment.getLikeCount());
				}else{
					new Thread(){
						public void run(){
							APIResult cancelLike = new APIResult();
							switch( CommentAPI.dislikeComment(comment.getCommentID(), cancelLike) ){
								case Success:
									updateUI.sendEmptyMessage(1000);
									break;
								default:
									break;
							}
						}
					}.start();
					// The guard keeps the count from going negative: unliking at 0 leaves 0.
					if(comment.getLikeCount() >=1)
						comment.setLikeCount(comment.getLikeCount()-1);
					holder1.likeBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_like_icon, 0, 0, 0);					
					holder1.likeBtn.setText(""+comment.getLikeCount());
				}
			} 			
		});
		
		
		holder.commentBtn.setText(""+comment.getChildCount());
		holder.commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URIHandler.setFromSource(ActionLogger.Source.USER_COMMENT);
				URIHandler.handleURI(comment.getURI(), mActivity);
			} 
		});

		
		// The circle-cut launcher icon is shown first, so a recycled row does not keep the
		// previous comment's avatar while the real one loads.
		Bitmap parentBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);
		Bitmap circleBitmap = ImageUtil.getCircleCutBitmap(parentBitmap);
		holder.avatarImg.setImageBitmap(circleBitmap);
		if (comment.getUserAvatar() != null && comment.getUserAvatar().length() > 0)
			ImageLoader.getInstance().displayOtherImage(comment.getUserAvatar(), holder.avatarImg
					, new ImageLoader.ImageLoaderCallback() {
				
				@Override
				public void ImageLoadFailed() {
					// do nothing
				}
				
				@Override
				public void ImageDidLoaded(String id, Bitmap image,
						ImageView iv) {
					
					// Runs on the loader's worker thread. The cut bitmap and the target view are
					// therefore packed into a map and posted as message 2000 instead of touching
					// the view here.
					Bitmap circlesmallbitmap = ImageUtil.getCircleCutBitmap(image);
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("Bitmap", circlesmallbitmap);
					data.put("ImageView", iv);
					Message msg = new Message();
					// 2000 hands the circle-cut avatar to the UI thread
					msg.what = 2000;
					msg.obj = data;
					updateUI.sendMessage(msg);
				}
			});

		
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
	 * A Handler built with no looper argument runs handleMessage on the looper of the thread that
	 * created the adapter. Only code 2000 is handled: it unpacks the "Bitmap" and "ImageView"
	 * entries put in by the avatar callback and sets the image, and other codes such as 1000 fall
	 * through.
	 */
	Handler updateUI = new Handler(){
		public void handleMessage(Message msg){
			
			int what = msg.what;
			switch( what ){
			case 2000:
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) msg.obj;
				ImageView iv = (ImageView)data.get("ImageView");
				Bitmap bm = (Bitmap)data.get("Bitmap");
				iv.setImageBitmap(bm);
				break;
			}
		}
	};
}
