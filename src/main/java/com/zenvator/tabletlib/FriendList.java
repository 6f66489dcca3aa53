/*
 * Shows the user's friends in a list: a cached copy is loaded through the API first, then
 * refreshed at most every ten minutes by reading "me/friends" from Facebook, uploading that JSON
 * to the app's API and reloading the list from the API. Facebook login runs asynchronously, so a
 * request that needs an open session sets a pending flag (invite or friend list), and
 * SessionStatusCallback performs that action once the session reports opened. Worker threads never
 * touch views; they post messages to loadFriendListHandler and updateUI, which run on the main
 * thread.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.FriendListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.Friend;
import com.zenvator.unit.User;
import com.zenvator.utilities.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends BaseActivity implements FriendListAdapter.FriendListAdapterCallback {
	private static final String classTag = FriendList.class.getName();
	/**
	 * Static, so it outlives this activity instance; onCreate and checkAndOpenFacebook replace it,
	 * and statusCallback receives its state changes.
	 */
	private static Session session;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Pending-action flags: set when an action found the session closed, consumed by
	 * SessionStatusCallback once login completes.
	 */
	private boolean fbLoginForInvite = false;
	private boolean fbLoginForGetFdList = false;
	/**
	 * Set by inviteFriend and read by postFacebookInvite; when null or empty, no "to" recipient is
	 * added to the invite dialog.
	 */
	private String targetFBUserID;
	
	ListView friendListView;
	List<Friend> friendList = new ArrayList<Friend>();
	/**
	 * Static so the throttle survives activity recreation; it is stamped when a fetch starts, not
	 * when it succeeds.
	 */
	static Date lastGetFBFriendTime;
	
	FriendListAdapter fdAdapter;
	
	private Button fbLinkBtn;
	private TextView fbLinkText;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Device.init(this, false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_list);
		
		boolean needLoadNetworkFL = false;
		
        friendListView = (ListView)findViewById(R.id.friendlist_listview);
        
		fdAdapter = new FriendListAdapter(this, this);
		friendListView.setAdapter(fdAdapter);
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});
		
        // Reuses an already open active session; otherwise restores one from saved state or
        // creates a new one, and opens it without login UI only when a cached token was loaded.
        session = Session.getActiveSession();
		if (session == null || session.isOpened() == false) {
		    if (savedInstanceState != null) {
		        session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
		    }
		    if (session == null) {
		        session = new Session(this);
		    }
		    Session.setActiveSession(session);
		    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		    	session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		    }
		}
		
		// The presence of the cached API file decides the start-up path: with it the cached list
		// is shown at once, without it a network fetch is forced and a loading dialog is shown.
		String friendListUrl = Device.cacheDir(Enumeration.ResourceType.api) + "getFriendList";
		File friendListFile = new File(friendListUrl);
		if (friendListFile.exists()) {
			loadFriendList();
		} else {
			needLoadNetworkFL = true;
		}
		
		// Example: a fetch stamped at 12:00 is skipped when the screen reopens at 12:05 (300000 ms
		// is not above 600000) and repeated at 12:11; a missing cache file or no stamp forces it
		// regardless.
		if (needLoadNetworkFL || lastGetFBFriendTime == null || ((new Date().getTime() - lastGetFBFriendTime.getTime()) > 10*60*1000)) {    // 10 min
			getFriendList();
			lastGetFBFriendTime = new Date();
			
			if (needLoadNetworkFL) {
				// Dismissed later by a LoadFriendListActionDone message or by a login exception in
				// SessionStatusCallback.
				LoadingDialog.show(this, LoadingDialog.DialogType.networkLoading);
			}
		}
		
		updateView();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (Constants.keepLog) {
    		Log.v(Constants.logTag, classTag + ": onStart()");
    	}
    }
    
	void updateView() {
	}
	
	public void getFriendList() {
		// Without a logged-in Facebook ID on the app account, the stored token is cleared so the
		// following open starts a fresh login rather than reusing it.
		if (User.loginedFBInfo == null || User.loginedFBInfo.fbID == null || User.loginedFBInfo.fbID.length() <= 0) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// checkAndOpenFacebook returns false while it is still opening the session, so the flag
		// hands the fetch to the session callback.
		if (checkAndOpenFacebook()) {
			getFriendListFromFacebook();
		} else {
			fbLoginForGetFdList = true;
		}
	}

	
	public void loadFriendList() {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": loadPurchasedList()");
		}
		
		// Swaps the list to the adapter's loading state until updateUI delivers FriendListReload.
		friendListView.setAdapter(fdAdapter.setLoading());
		
		Thread t = new Thread() {
			public void run() {
				// friendList is cleared and refilled on this worker thread; the UI reads it only
				// after the FriendListReload message arrives.
				friendList.clear();
				switch(API.getFriendList(new APIResult(), API.PRIORITY.FACEBOOK, friendList)) {
				case Success:
					updateUI.sendEmptyMessage(FriendListReload);
					break;
				case General_Error:
				case IO_Error:
					updateUI.sendEmptyMessage(NetworkError);
					break;
				}
				// Sent after every result, including ones with no updateUI message, so the loading
				// dialog is always dismissed.
				loadFriendListHandler.sendEmptyMessage(LoadFriendListActionDone);
			}
		};
		t.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Passes the login activity's result to the session so it can finish opening and report to
	    // statusCallback.
	    if (session.onActivityResult(this, requestCode, resultCode, data)) {
	    	session.getState().isOpened();
	    }
	}
	
	/**
	 * Receives every state change of the session: on open it runs the pending invite and, for a
	 * pending friend-list fetch, first checks that the Facebook user who logged in is the one
	 * linked to the app account.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, final Exception exception) {
        	if (state.isOpened()) {
        		Session.setActiveSession(session);
        		
        		if (fbLoginForInvite) {
        			postFacebookInvite();
        			fbLoginForInvite = false;
        		}
        		
        		if (fbLoginForGetFdList) {
        			User.getAndSaveFacebookName(FriendList.this, session, new User.FacebookGetNameCallback() {
						@Override
						public void getFacebookNameFinished(User.FbAccInfo info) {
							// The linked Facebook ID on the account is compared with the ID of the
							// user who just logged in; on a mismatch the token is cleared, and
							// choosing OK calls getFriendList again, which starts a new login
							// because the session is no longer open.
							if (User.getInfo().fbInfo != null && User.getInfo().fbInfo.fbID != null && User.getInfo().fbInfo.fbID.length() != 0) {
								if (!info.fbID.equals(User.getInfo().fbInfo.fbID)) {
									Session.getActiveSession().closeAndClearTokenInformation();
									AlertDialog.Builder dlg = new AlertDialog.Builder(FriendList.this);
									dlg.setTitle(R.string.account_facebook_link);
									dlg.setMessage(R.string.friends_fbid_not_match);
									dlg.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getFriendList();
											loadFriendListHandler.sendEmptyMessage(LoadFriendListActionDone);
										}								
									});
									dlg.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											loadFriendListHandler.sendEmptyMessage(LoadFriendListActionDone);
										}
									});
									dlg.show();
								} else if (fbLoginForGetFdList) {
									getFriendListFromFacebook();
									fbLoginForGetFdList = false;
								}
							} else {
								// The account has no linked Facebook ID, so the login is discarded
								// and the user is told the account is not bound.
								Log.e(Constants.logTag, classTag + " - No facebook Info linked to acc!!!");
								Session.getActiveSession().closeAndClearTokenInformation();
								AlertDialog.Builder dlg = new AlertDialog.Builder(FriendList.this);
								dlg.setTitle(R.string.account_facebook_link);
								dlg.setMessage(R.string.friends_fb_not_bound);
								dlg.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										loadFriendListHandler.sendEmptyMessage(LoadFriendListActionDone);
									}								
								});
								dlg.show();
							}
						}
        			});
        		}
        	}
        	// Checked apart from the state, so a failure shows its message and removes the loading
        	// dialog whether or not the session opened.
        	if (exception != null) {
        		new AlertDialog.Builder(FriendList.this)
        		.setTitle(R.string.sharing_login_failed_dialog_title)
        		.setMessage(exception.getMessage())
        		.setPositiveButton(R.string.button_ok, null)
        		.show();
        		
        		LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
        	}
        }
	}

	/**
	 * Returns true only if the session is already open; otherwise it starts an asynchronous open
	 * asking for the read_friendlists and email permissions and returns false, leaving the result
	 * to statusCallback. Any exception is logged and also yields false.
	 */
	public boolean checkAndOpenFacebook() {
		try {
			if (session.isOpened()) {
				return true;
			} else {
				if (session == null || session.isOpened() == false) {
				    session = new Session(this);
				}
				Session.OpenRequest sor = new Session.OpenRequest(this);
				sor.setPermissions(new ArrayList<String>() {
					{
						add("read_friendlists");
						add("email");
					}
				});

				sor.setCallback(statusCallback);
				session.openForRead(sor);
			}
		} catch (Exception ex) {
			Log.e(Constants.logTag, classTag + " " + ex.getMessage(), ex);
		}
		
		return false;
	}

	public void getFriendListFromFacebook() {
		try {
			List<Request> requests = new ArrayList<Request>();
			
			// On a Graph error the callback logs the code and message and returns without
			// uploading or reloading.
			Request friendRequest = new Request(session, "me/friends", null, null, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					GraphObject go = response.getGraphObject();

					FacebookRequestError fbError = response.getError();

					if (fbError != null) {
						if (Constants.keepLog) {
							Log.d(Constants.logTag, classTag + " (" + fbError.getErrorCode() + ")" +fbError.getErrorMessage());
						}
						return;
					}
			        
			        JSONObject obj = go.getInnerJSONObject();
			        try {
			        	// An indent of 0 serializes the whole response object as text for the
			        	// upload.
			        	final String fullJsonText = obj.toString(0);
			        	if (Constants.keepLog) {
							Log.d(Constants.logTag, classTag + " - json:\r\n" + fullJsonText);
						}
			        	// The upload runs off the main thread and only when a logged-in Facebook
			        	// ID exists; after it, a LoadFriendList message posted 2000 ms later makes
			        	// the handler call loadFriendList.
			        	Thread t = new Thread() {
							public void run() {
								if (User.loginedFBInfo != null && User.loginedFBInfo.fbID != null && User.loginedFBInfo.fbID.length() > 0) {
						        	API.sendFacebookFriendList(fullJsonText, User.loginedFBInfo.fbID, new APIResult());
									loadFriendListHandler.sendEmptyMessageDelayed(LoadFriendList, 2000);
								}
							}
						};
						t.start();
			        } catch (JSONException ex) {
			        	if (Constants.keepLog) {
							Log.e(Constants.logTag, classTag + " - " + ex.getMessage(), ex);
						}
			        }
				}
			});
			requests.add(friendRequest);
			
			// Batched request.
			Request.executeBatchAsync(requests);
		} catch (Exception ex) {
			if (Constants.keepLog) {
				Log.e(Constants.logTag, classTag + " - " + ex.getMessage(), ex);
			}
		}
	}

	
	/**
	 * Opens the Facebook requests dialog with the localized invite message, addressed to
	 * targetFBUserID when one is set, and reports the outcome as a toast.
	 */
	public void postFacebookInvite() {
		try {
			Bundle params = new Bundle();
		    params.putString("message", getString(R.string.friends_fb_invite_message));
		    
		    if (targetFBUserID != null && targetFBUserID.length() > 0) {
		    	params.putString("to", targetFBUserID);
		    }

		    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FriendList.this, session, params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		                @Override
		                public void onComplete(Bundle values, FacebookException error) {
		                    if (error != null) {
		                        if (error instanceof FacebookOperationCanceledException) {
		                            Toast.makeText(FriendList.this, R.string.friends_request_cancel, Toast.LENGTH_SHORT).show();
		                        } else {
		                            Toast.makeText(FriendList.this, R.string.error_network, Toast.LENGTH_SHORT).show();
		                        }
		                    } else {
		                        // With no error, a missing "request" ID still counts as cancelled,
		                        // for example when the dialog is closed without sending.
		                        final String requestId = values.getString("request");
		                        if (requestId != null) {
		                        	Toast.makeText(FriendList.this, R.string.friends_request_sent, Toast.LENGTH_SHORT).show();
		                        } else {
		                        	Toast.makeText(FriendList.this, R.string.friends_request_cancel, Toast.LENGTH_SHORT).show();
		                        }
		                    }   
		                }

		            })
		            .build();
		    requestsDialog.show();
		} catch (Exception ex) {
			Log.e(Constants.logTag, classTag + ": postFacebookMsg- " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Called from the adapter with the friend's Facebook ID; when the session is not yet open, the
	 * invite is deferred until login completes.
	 */
	@Override
	public void inviteFriend(String facebookUserID) {
		targetFBUserID = facebookUserID;
		if (checkAndOpenFacebook()) {
			postFacebookInvite();
		} else {
			fbLoginForInvite = true;
		}
	}
	
	/**
	 * 1001 equals FriendListReload, but the two codes go to different Handler objects, so they
	 * never collide.
	 */
	private static final int LoadFriendList = 1001;
	private static final int LoadFriendListActionDone = 1002;
	/**
	 * Created during construction on the main thread, so messages posted from worker threads are
	 * handled on the UI thread.
	 */
	Handler loadFriendListHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case LoadFriendList:
				loadFriendList();
				break;
			case LoadFriendListActionDone:
				LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
				break;
			}
		}
	};
	
	private static final int FriendListReload = 1001;
	private static final int NetworkError = 2001;
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case FriendListReload:
				// Hands the refilled list to the adapter, then setAdapter replaces the loading
				// state set by loadFriendList.
				fdAdapter.setFriendList(friendList, FriendList.this);
				fdAdapter.notifyDataSetChanged();
				friendListView.setAdapter(fdAdapter);
				break;
			case NetworkError:
				Toast.makeText(FriendList.this, R.string.error_network, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
}
