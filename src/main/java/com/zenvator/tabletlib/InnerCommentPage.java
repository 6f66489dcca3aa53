/*
 * Shows a single comment with its replies, and lets the user post a new reply to it. Worker
 * threads call CommentAPI, and each result is posted as a numbered message to the updateUI
 * handler, which changes the list and views on the main thread. loadCommentPage resets the paging
 * and reloads everything. loadNextPage appends one page at a time, using the loadingPage, page and
 * loadGeneration counters to allow only one current request. A successful reply reloads the page
 * and sets the activity result to INNER_COMMENT_UPDATED.
 */
package com.zenvator.tabletlib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvator.api.CommentAPI;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.CommentInnerAdapter;
import com.zenvator.tabletlib.fragment.CommentPlaceFragment;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;

public class InnerCommentPage extends FragmentActivity {
	private static final String classTag = InnerCommentPage.class.getSimpleName();
	
	/**
	 * Read only in onCreate, so it must be set before this activity is created; if it is null,
	 * nothing is loaded and the list stays empty.
	 */
	public static Comment targetComment = null;
	
	public static final int INNER_COMMENT_NO_UPDATE = 9991;
	public static final int INNER_COMMENT_UPDATED = 9992;
	
	int totalCommentCount = 0;
	/**
	 * Runs one ahead of page while a next-page request is in flight; the two being equal is what
	 * lets loadNextPage start another.
	 */
	int loadingPage = 1;
	int page = 1;
	/**
	 * Each full reload increments this, so next-page replies started before the reload no longer
	 * match and the handler drops them.
	 */
	int loadGeneration = 0;
	int perPage = 20;
	
	private Comment comment;
	private List<Comment> commentList = new ArrayList<Comment>();
	
	ListView innerCommentList;
	CommentInnerAdapter adapter;
	
	EditText addCommentView;
	Button addCommentBtn;
	
	RelativeLayout loadingLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		setContentView(R.layout.inner_comment_page);
		
		innerCommentList = (ListView)findViewById(R.id.inner_comment_list);
		innerCommentList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The action buttons are hidden while the list moves and shown again once it comes
				// to rest.
				if(scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
					MyActionButton.setAllActionBtnVisibility(false);
				else if(scrollState == SCROLL_STATE_IDLE)
					MyActionButton.setAllActionBtnVisibility(true);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is within five rows of the end of the adapter.
				if(firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
					// Integer division checks that every loaded page was full: with perPage 20 and
					// page 1, a count of 20 gives 1 and loads more, while a count of 35 after page
					// 2 gives 1, not 2, and stops.
					if(totalItemCount / perPage == page && totalItemCount < totalCommentCount) {
						loadNextPage();
					}
				}
			}
		});
		
		addCommentView = (EditText)this.findViewById(R.id.add_comment_view);
		
		addCommentBtn = (Button)this.findViewById(R.id.add_comment_btn);
		addCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postReply(v);
			}
		});
		
		if (targetComment != null) {
			comment = targetComment;
		}
		// The reply callback only focuses the input box and asks for the soft keyboard; the reply
		// itself is sent by postReply.
		adapter = new CommentInnerAdapter(this, comment, commentList, new CommentInnerAdapter.CommentInnerAdapterCallback() {
			@Override
			public void CommentInnerAdapterDoReply(Comment target) {
				addCommentView.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(addCommentView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		innerCommentList.setAdapter(adapter);
		
		loadingLayout = (RelativeLayout)this.findViewById(R.id.loading_layout);
		LoadingIndicator indicator = new LoadingIndicator(this);
		indicator.startAnimation();
		RelativeLayout.LayoutParams indicatorParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		indicatorParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		indicator.setLayoutParams(indicatorParam);
		loadingLayout.addView(indicator);
		
		if(comment != null) {
			loadCommentPage();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Resets paging to page 1 and fetches it again. The handler replaces the list with the result,
	 * so this method serves both the first load and the reload after a reply.
	 */
	public void loadCommentPage() {
		loadingLayout.setVisibility(View.VISIBLE);
		
		loadingPage = 1;
		page = 1;
		// Incrementing the generation makes any next-page reply still in flight stale.
		loadGeneration++;
		new Thread() {
			public void run(){
				try {
					ArrayList<Comment> comment_list = new ArrayList<Comment>();
					APIResult result = new APIResult();
					// The worker reads the page field, which was just set to 1; the total row
					// count from result.listCnt is stored before the list is handed to the
					// handler.
					switch(CommentAPI.getInnerCommentList(comment.getCommentID(), comment_list, page, perPage, result)){
					case Success:
						totalCommentCount = result.listCnt;
						Message msg = new Message();
						msg.what = 1000;
						msg.obj = comment_list;
						updateUI.sendMessage(msg);
						break;
					default:
						break;
					}
					// Sent after both success and failure, so the loading overlay is hidden in
					// either case.
					updateUI.sendEmptyMessage(2001);
				} catch (Exception e) {
					if(Constants.keepLog)Log.e(Constants.logTag, e.getMessage(), e);
				}
			}
		}.start();
	}
	
	public void loadNextPage() {
		// Returns while a next-page request is outstanding, so scrolling cannot start two requests
		// for the same page.
		if(loadingPage != page)
			return;
		
		loadingLayout.setVisibility(View.VISIBLE);
		
		loadingPage++;
		// The page number and generation are captured now, so the handler can tell whether the
		// reply still belongs to the current paging state.
		final int requestPage = loadingPage;
		final int requestGeneration = loadGeneration;
		new Thread() {
			public void run(){
				try {
					ArrayList<Comment> comment_list = new ArrayList<Comment>();
					APIResult result = new APIResult();
					switch(CommentAPI.getInnerCommentList(comment.getCommentID(), comment_list, requestPage, perPage, result)){
					case Success:
						totalCommentCount = result.listCnt;
						Message msg = new Message();
						msg.what = 1001;
						msg.obj = comment_list;
						msg.arg1 = requestPage;
						msg.arg2 = requestGeneration;
						updateUI.sendMessage(msg);
						// page advances only on success, in the handler. On failure loadingPage is
						// stepped back there through 1002, so the guard opens again and the next
						// scroll retries the same page.
						break;
					default:
						// obtainMessage carries requestPage and requestGeneration in arg1 and
						// arg2, the same slots that 1001 uses.
						updateUI.sendMessage(updateUI.obtainMessage(1002, requestPage, requestGeneration));
						break;
					}
					updateUI.sendEmptyMessage(2001);
				} catch (Exception e) {
					if(Constants.keepLog)Log.e(Constants.logTag, e.getMessage(), e);
				}
			}
		}.start();
	}
	
	/**
	 * Hides the keyboard and clears the input box before the text is checked, so an empty entry
	 * also clears the box and ends with a toast.
	 */
	public void postReply(View button) {
		final String replyString = addCommentView.getText().toString();
		InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		addCommentView.setText("");
		
		if(replyString != null && replyString.length() > 0) {
			// Message 3000 shows the blocking dialog; each path in the worker, including an
			// exception, sends 3001 to dismiss it.
			updateUI.sendEmptyMessage(3000);
			new Thread() {
				public void run(){
					try {
						APIResult result = new APIResult();
						switch(CommentAPI.replyComment(comment.getCommentID(), replyString, result)){
						case Success:
							Message msg = new Message();
							msg.what = 2000;
							// Message 2000 makes the handler reload the thread and set the
							// activity result.
							updateUI.sendMessage(msg);
							updateUI.sendEmptyMessage(3001);
							break;
						default:
							updateUI.sendEmptyMessage(3001);
							break;
						}
					} catch (Exception e) {
						updateUI.sendEmptyMessage(3001);
						if(Constants.keepLog)Log.e(Constants.logTag, e.getMessage(), e);
					}
				}
			}.start();
			
			// Set as soon as the request starts, without waiting for its outcome.
			CommentPlaceFragment.shouldReload = true;
		} else {
			Toast.makeText(this, R.string.comment_length_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main looper, and every view
	 * and list change here runs on the UI thread.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<Comment> comment_list;
			switch(msg.what) {
			case 1000:
				// the first entry is the parent comment, the rest are its replies
				comment_list = (List<Comment>)msg.obj;
				// An empty result leaves the parent comment as it was, but the replies below are
				// still cleared.
				if(comment_list.size() > 0) {
					Comment ownComment = comment_list.get(0);
					comment = ownComment;
					adapter.setParentComment(comment);
				}
				commentList.clear();
				if (comment_list.size() > 1) {
					commentList.addAll(comment_list.subList(1, comment_list.size()));
				}
				adapter.setTotalCount(totalCommentCount);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
				comment_list = (List<Comment>)msg.obj;
				// A reply for a page or generation that is no longer current is dropped without
				// appending.
				if(msg.arg1 != loadingPage || msg.arg2 != loadGeneration)
					break;
				commentList.addAll(comment_list);
				// Bringing page up to loadingPage reopens the guard in loadNextPage for the next
				// scroll.
				page = loadingPage;
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				// The counter steps back only when the failure matches the current request, so a
				// stale failure cannot undo newer progress.
				if(msg.arg1 == loadingPage && msg.arg2 == loadGeneration)
					loadingPage--;
				break;
			case 2000:
				loadCommentPage();
				// Tells the activity that opened this one that a reply was added.
				setResult(INNER_COMMENT_UPDATED, new Intent());
				break;
			case 2001:
				loadingLayout.setVisibility(View.GONE);
				break;
			case 3000:
				LoadingDialog.show(InnerCommentPage.this, LoadingDialog.DialogType.networkLoading);
				break;
			case 3001:
				LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
				break;
			default:
				break;
			}
		}
	};
	
}
