/*
 * Shows a paged list of comments for the book held in Env.book, lets the user post a new comment,
 * and paints a blurred copy of the book cover as the screen background. Each network call runs on
 * its own plain Thread and reports back by sending a numbered message to updateUI, which is where
 * this class changes commentList and tells the adapter. loadCommentList restarts paging and
 * replaces the list. The scroll listener calls loadNextPage near the end of the list to append the
 * next page. A successful post reloads from page one and sets the result to MORE_COMMENT_UPDATED.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.CommentAPI;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.CommentListAdapter;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Comment;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to book.loadCover as the image callback, so the loaded cover comes back through
 * ImageDidLoaded.
 */
public class MoreComments extends BaseActivity implements ImageLoader.ImageLoaderCallback
{
	private static final String classTag = "MoreComments";

	Book book;
	String title;
	public static final int MORE_COMMENT_NO_UPDATE = 7991;
	/**
	 * Set as the activity result after a comment is posted successfully, so the caller can tell
	 * that the comments changed.
	 */
	public static final int MORE_COMMENT_UPDATED = 7992;

	CommentListAdapter commentAdapter;
	ListView commentListView;
	List<Comment> commentList = new ArrayList<Comment>();
	/**
	 * Total reported by the server in results.listCnt; the scroll listener stops asking for pages
	 * once the list holds this many rows.
	 */
	int totalCommentCount = 0;
	/**
	 * page is the last page that loaded; loadingPage is the page being fetched. They differ only
	 * while a next-page request is in flight, which is what loadNextPage checks to avoid
	 * overlapping requests.
	 */
	int loadingPage = 1;
	int page = 1, perPage = 10; // lay mac dinh

	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there. That
	 * lets worker threads touch views and commentList safely only by going through it: 6000 sets
	 * the background, 2001 replaces the list, 2002 appends, and 3001 to 3004 show toasts.
	 */
	@SuppressLint("NewApi") Handler updateUI = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 6000: // blured cover
				Bitmap blured = (Bitmap) msg.obj;
				LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
				@SuppressWarnings("deprecation")
				BitmapDrawable drawable = new BitmapDrawable(getResources(), blured);
				// setBackground exists only from API 16, so older devices use the deprecated
				// setter.
				if (Build.VERSION.SDK_INT < 16)
					rootView.setBackgroundDrawable(drawable);
				else
					rootView.setBackground(drawable);
				break;
			case 2001: // load comment thanh cong
				// dung Add All
				commentList.clear();
				// Clearing first makes a reload replace the rows rather than duplicate them.
				List<Comment> listComment = (List<Comment>) msg.obj;
				commentList.addAll(listComment);
				commentAdapter.notifyDataSetChanged();
				break;
			case 2002: // load more thanh cong
				List<Comment> list = (List<Comment>) msg.obj;
				commentList.addAll(list);
				commentAdapter.notifyDataSetChanged();
				break;
			case 2004:
				commentAdapter.notifyDataSetChanged();
				break;
			case 3001:
				Toast.makeText(MoreComments.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 3002:
				Toast.makeText(MoreComments.this, R.string.error_general, Toast.LENGTH_LONG).show();
				break;
			case 3003:
				// toast da gui comment len server !
				Toast.makeText(MoreComments.this, R.string.details_comment_sent, Toast.LENGTH_LONG).show();
				setResult(MORE_COMMENT_UPDATED, new Intent());
				// neu co gui comment moi, set result la update
				loadCommentList();
				break;
			case 3004: // chua dien comment
				Toast.makeText(MoreComments.this, R.string.details_fill_comment_first, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate");

		setContentView(R.layout.more_comments);

		commentListView = (ListView) findViewById(R.id.comment_list);
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long arg3)
			{
				return;
			}
		});

		commentListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Example with perPage 10 and 25 comments in total. With 10 rows, scrolling to row
				// 8 gives 10/10 == page 1 and 10 < 25, so page 2 loads. After page 3 the list
				// holds 25 rows, 25/10 is 2, not 3, and 25 is not below 25, so loading stops. A
				// short page also breaks the division match.
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 2)
				{
					// auto load comment next page
					if (totalItemCount / perPage == page && totalItemCount < totalCommentCount)
					{
						loadNextPage();
					}
				}
				return;
			}
		});

		// Env.book must be set before this activity starts; its title and bookID are read without
		// a null check.
		book = Env.book;
		
		TextView tvTitle= (TextView) findViewById(R.id.bookname_textview);
		tvTitle.setText(book.title);
		// The adapter is given commentList itself, so handler changes show up after
		// notifyDataSetChanged.
		commentAdapter = new CommentListAdapter(MoreComments.this, this, commentList);
		commentAdapter.showSourceFrame = false;
		commentListView.setAdapter(commentAdapter);
		loadCommentList();
		
		ImageView ivBookCover= (ImageView) findViewById(R.id.bookcover);
		book.loadCover(Enumeration.ResourceType.cover_s, ivBookCover,this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onReload(boolean needReload)
	{
		// Reloads from page one only when asked to.
		if (needReload)
		{
			loadCommentList();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == 9992) // reload comment
		{
			loadCommentList();
		}
	}

	public void loadCommentList()
	{
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadCommentList() - bookID " + book.bookID);

		// Resetting both counters makes the next-page guard and the scroll test start again from
		// page one.
		loadingPage = 1;
		page = 1;
		new Thread()
		{
			public void run()
			{
				APIResult results = new APIResult();
				final ArrayList<Comment> listComment = new ArrayList<Comment>();
				switch (CommentAPI.getCommentList(book.bookID, listComment, page, perPage, results))
				{
				case Success:
					totalCommentCount = results.listCnt; // update total record
															// for list
					Message msg = new Message();
					msg.what = 2001; // load thanh cong
					msg.obj = listComment;
					updateUI.sendMessage(msg);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(3001);
					break;
				default:
					updateUI.sendEmptyMessage(3002);
				}

				return;
			}
		}.start();
	}

	public void loadNextPage()
	{
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNextCommentPage() - bookID " + book.bookID);
		// onScroll fires many times while a page is loading; this guard drops every call until the
		// pending request settles.
		if (loadingPage != page)
			return;

		Toast.makeText(this, R.string.comments_loading, Toast.LENGTH_LONG).show();
		// Incremented before the thread starts, so repeated scroll callbacks fail the guard at
		// once.
		loadingPage++;
		new Thread()
		{
			public void run()
			{
				APIResult results = new APIResult();
				final ArrayList<Comment> listComment = new ArrayList<Comment>();
				switch (CommentAPI.getCommentList(book.bookID, listComment, loadingPage, perPage, results))
				{
				case Success:
					totalCommentCount = results.listCnt; // update total record
															// for list
					Message msg = new Message();
					msg.what = 2002; // load them thanh cong
					msg.obj = listComment;
					updateUI.sendMessage(msg);
					page = loadingPage; // new page is available
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(3001);
					loadingPage = page; // roll back
					break;
				default:
					updateUI.sendEmptyMessage(3002);
					// Rolling back lets a later scroll retry the same page.
					loadingPage = page;
					break;
				}
			}
		}.start();
	}

	
	public void sendComment(View view)
	{
		final EditText edittext = (EditText) findViewById(R.id.details_comment_edittext);
		final String content = edittext.getText().toString();
		// An empty field produces only the 3004 toast and no request.
		if (content == null || content.length() <= 0)
		{ // chua dien comment
			updateUI.sendEmptyMessage(3004);
			return;
		}
		// upload comment
		new Thread()
		{
			public void run()
			{
				ArrayList<Comment> listComment = new ArrayList<Comment>();
				APIResult results = new APIResult();
				switch (CommentAPI.insertComment(book.bookID, content, listComment, results))
				{
				case Success: // send comment to server success
					// The handler then shows a toast, sets MORE_COMMENT_UPDATED and reloads the
					// list from page one.
					updateUI.sendEmptyMessage(3003);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(3001);
					break;
				default:
					updateUI.sendEmptyMessage(3002);
					break;
				}
			}
		}.start();

		// an ban phim
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The text was already copied into content, so the keyboard is hidden and the field
		// cleared at once, without waiting for the upload.
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

		// delete comment sau khi gui
		edittext.setText("");
	}

	@Override
	public void ImageDidLoaded(String fileName, Bitmap image, ImageView imgView)
	{
		// The image is scaled to 120 by 120 without keeping its aspect ratio. It is darkened by
		// 180 when its brightness is above 60, then blurred with radius 20. The result is posted
		// as message 6000 so the background is set on the handler's thread.
		Bitmap blured = Bitmap.createScaledBitmap(image, 120, 120, false);
		float brightness = ImageUtil.getImageBrightness(blured); 
		if (brightness > 60)  
			blured = ImageUtil.adjustBrightness(blured, -180); 
		blured = ImageUtil.fastblur(blured, 20);
		
		Message msg = new Message(); 
		msg.what = 6000; 		// 6000 stand for new blurd cover
		msg.obj = blured; 
		updateUI.sendMessage(msg); 
	}

	@Override
	public void ImageLoadFailed(){}
}
