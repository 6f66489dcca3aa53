/*
 * Activity screen that shows the signed-in account, links or unlinks a Facebook identity, and logs
 * in or out through the app's own user service. Network work runs on new background threads. Those
 * threads report back only by posting what-codes to four Handlers: updateHandler toggles the
 * loading dialog, refreshes the view and draws the avatar; toastMsg and dialogMsg report success
 * or failure; logoutPasswordMsg drives logout. The static Facebook session is shared by the
 * lifecycle callbacks, the link flow and the Graph request in makeRequest, so onCreate must run
 * before any of them use it. updateView rebuilds the labels and buttons from User's current state
 * whenever it runs.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccount extends BaseActivity {
	Button login;
	/**
	 * Written by updateView and by the worker threads, but the switch in updateView only reads the
	 * value it has just derived from User.emailLoggedin().
	 */
	AccState state;
	/**
	 * Static flag checked in onResume. When set, the Facebook token is closed and cleared on the
	 * next resume and the flag is reset, so it acts once.
	 */
	public static boolean shouldClearFBSession = false;
	

	enum AccState {
		loggedin, loggedout
	};

	boolean isOptin = true;
	/**
	 * Sent as a string with every login call; nothing in this class changes it from 0.
	 */
	int mergeAcc = 0;

	public final static boolean usingSocial = true;
	private final static String classTag = "Account";
	/**
	 * Static, so it outlives one activity instance. onCreate resets it to the active session, and
	 * boundFacebook may replace it with a new one before opening.
	 */
	private static Session session;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private TextView fbLinkText;
	private Button fbLinkBtn;
	private TextView avatarBtn;
	private ImageView avatarImageView;
	TextView emailLinkText;
	/**
	 * Time of the last accepted logout tap. It is static, so the 3-second guard in logout also
	 * spans a recreated activity.
	 */
	private static Date lastLoginClicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);

		if (Constants.keepLog)
			Log.v(Constants.logTag, "Account: onCreate()");

		setContentView(R.layout.social_account);

		login = (Button) findViewById(R.id.account_logout);
		fbLinkBtn = (Button) findViewById(R.id.fb_link_btn);
		fbLinkText = (TextView) findViewById(R.id.fb_link_text);
		emailLinkText = (TextView) findViewById(R.id.email_link_text);
		avatarBtn = (TextView) findViewById(R.id.avatar_btn);
		avatarImageView = (ImageView) findViewById(R.id.avatar_img);

		// Reuse an open active session. Otherwise restore one from saved state, or build a new
		// one, and register it as active.
		session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			// A session whose token was loaded from cache is opened at once, so a previously
			// linked user stays connected without a prompt.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}

		// Runs after the session setup so the Facebook and avatar sections reflect stored user
		// data from the first frame.
		updateView();
	}

	private boolean fbLoggingIn = false; /*
										 * if true, the Facebook ID is fetched
										 * once the session opens
										 */

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			if (state.isOpened()) {
				Session.setActiveSession(session);

				// Only a link started by boundFacebook fetches the profile; the flag is cleared so
				// later state changes don't start another social login.
				if (fbLoggingIn) {
					getFacebookID();

					fbLoggingIn = false;
				}

				// The saved Facebook name is refreshed on every open, including restored sessions,
				// not only on new links.
				User.getAndSaveFacebookName(SocialAccount.this, session, null);
			}

			if (exception != null) {
				new AlertDialog.Builder(SocialAccount.this).setTitle(R.string.sharing_login_failed_dialog_title)
						.setMessage(exception.getMessage()).setPositiveButton(R.string.button_ok, null).show();
			}
		}
	}

	/**
	 * Error reporter for worker threads. The codes 1002, 2002, 3002 and 4002 pick the text in this
	 * order: the string in obj, else User's last error, else a generic network error. Any other
	 * code shows an empty message. The loading dialog is dismissed first so the alert is not left
	 * behind it.
	 */
	Handler dialogMsg = new Handler() {
		public void handleMessage(Message msg) {
			updateHandler.sendEmptyMessage(3001);

			String str = "";
			switch (msg.what) {
			case 1002:
			case 2002:
			case 3002:
			case 4002: {
				str = (msg.obj == null || ((String) msg.obj).length() <= 0) ? User.getErrMsg() : (String) msg.obj;
				if (str == null || str.length() <= 0) {
					str = getString(R.string.error_network);
				}

				break;
			}
			default:
				break;
			}

			// No dialog is shown on a finishing activity, whose window is going away.
			if (isFinishing())
				return;

			AlertDialog.Builder dialog = new AlertDialog.Builder(SocialAccount.this);
			dialog.setTitle(R.string.error_header);
			dialog.setMessage(str);

			dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	};
	/**
	 * 1001 confirms a login. 2001 confirms a logout and also refreshes the view here, because the
	 * logout thread cannot touch views itself.
	 */
	Handler toastMsg = new Handler() {
		public void handleMessage(Message msg) {
			updateHandler.sendEmptyMessage(3001);
			switch (msg.what) {
			case 1001: {
				Toast.makeText(SocialAccount.this, R.string.account_loggedin, Toast.LENGTH_SHORT).show();
				break;
			}
			case 2001: {
				Toast.makeText(SocialAccount.this, R.string.account_loggedout, Toast.LENGTH_SHORT).show();
				updateView();
				break;
			}
			default:
				break;
			}
		}
	};
	/**
	 * Main-thread dispatcher for worker results. 1002 refreshes the view. 1001 also turns off
	 * automatic basic-channel mode before refreshing. 3000 shows the network loading dialog and
	 * 3001 hides it. 2000 crops the Bitmap in obj to a circle and shows it as the avatar.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002: {
				updateView();
				break;
			}
			case 1001: {
				SharedPreferences share = getSharedPreferences(Env.BASCI_CHANNELMODE_CONFIG, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				editor.putBoolean(Env.AUTO_SELECTED_BASIC_CHANNEL_MODE, false);
				editor.commit();
				updateView();
				break;
			}
			case 3000: {
				LoadingDialog.show(SocialAccount.this, LoadingDialog.DialogType.networkLoading);
				break;
			}
			case 3001: {
				LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
				break;
			}
			case 2000: {
				Bitmap bitmap = (Bitmap) msg.obj;
				Bitmap avatarBitmap = ImageUtil.getCircleCutBitmap(bitmap);
				avatarImageView.setImageBitmap(avatarBitmap);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Two-step logout. 1000 asks for the parent-control password and moves on to 1001 only on a
	 * match. 1001 calls the server logout on a worker thread.
	 */
	Handler logoutPasswordMsg = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {
				updateHandler.sendEmptyMessage(3001);

				if (isFinishing())
					return;

				final EditText input = new EditText(SocialAccount.this);
				input.setHint(R.string.account_password);
				input.setInputType(129);

				AlertDialog.Builder dialog = new AlertDialog.Builder(SocialAccount.this);
				dialog.setTitle(R.string.button_logout);
				dialog.setMessage(R.string.account_logout_password);
				dialog.setView(input);

				dialog.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Blank input does nothing; a wrong non-empty password only shows a toast.
						String password = input.getText().toString().trim();
						if (password != null && password.length() > 0) {
							String userPassword = User.getPassword();
							if (userPassword.equals(password)) {
								logoutPasswordMsg.sendEmptyMessage(1001);
								dialog.dismiss();
							} else {
								Toast.makeText(SocialAccount.this, R.string.account_wrong_password, Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});

				dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.show();
				break;
			}
			case 1001: {

				updateHandler.sendEmptyMessage(3000);

				new Thread() {
					public void run() {
						Map<String, String> errorInfo = new HashMap<String, String>();
						boolean logoutRes = User.logout();

						// On success, local user data is saved and channels are reset before the
						// activity reloads and the API cache is cleared. The Facebook token is
						// then cleared, and 1001 refreshes the view on the main thread.
						if (logoutRes) {
							state = AccState.loggedout;

							User.saveToLocal(SocialAccount.this);
							Env.initChannel(true);

							toastMsg.sendEmptyMessage(2001);

							forceReloadActivity();

							Env.clearCache(Enumeration.ResourceType.api);

							try {
								// A failure to close the token is logged and does not stop the
								// logout from finishing.
								session.closeAndClearTokenInformation();
							} catch (Exception e) {
								Log.e(Constants.logTag, e.getMessage(), e);
							}

							updateHandler.sendEmptyMessage(1001);
						} else {
							// An empty obj makes dialogMsg fall back to User's own error text.
							Message msg = new Message();
							msg.what = 2002;
							msg.obj = errorInfo.get("RESULT") == null ? "" : errorInfo
									.get("RESULT");
							dialogMsg.sendMessage(msg);
						}
					}
				}.start();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Logs in again by email with the username and password stored in User's email info. It
	 * returns true when both are non-empty and a login thread was started, and false otherwise.
	 * The login's own outcome arrives later, through toastMsg and updateHandler, or through
	 * dialogMsg with code 1002.
	 */
	public boolean reader24AccLogin() {
		String lastUsername = "";
		if (User.getInfo() != null && User.getInfo().emailInfo != null && User.getInfo().emailInfo.username != null
				&& User.getInfo().emailInfo.username.length() > 0) {
			lastUsername = User.getInfo().emailInfo.username;
		}
		String lastPassword = "";
		if (User.getInfo() != null && User.getInfo().emailInfo != null && User.getInfo().emailInfo.password != null
				&& User.getInfo().emailInfo.password.length() > 0) {
			lastPassword = User.getInfo().emailInfo.password;
		}
		if (lastUsername.length() > 0 && lastPassword.length() > 0) {
			final String username = lastUsername, password = lastPassword;
			new Thread() {
				public void run() {

					Map<String, String> errorInfo = new HashMap<String, String>();
					if (User.login(username, password, String.valueOf(mergeAcc), errorInfo)) {
						state = AccState.loggedin;

						User.saveToLocal(SocialAccount.this);
						Env.initChannel(true);
						toastMsg.sendEmptyMessage(1001);

						forceReloadActivity();

						Env.clearCache(Enumeration.ResourceType.api);

						updateHandler.sendEmptyMessage(1001);
					} else {
						state = AccState.loggedout;

						Message msg = new Message();
						msg.what = 1002;
						msg.obj = errorInfo.get("RESULT") == null ? "" : errorInfo
								.get("RESULT");
						dialogMsg.sendMessage(msg);
					}

				}
			}.start();

			return true;
		}

		return false;
	}

	/**
	 * Logs in again with the current User info. It prefers Facebook when a non-empty Facebook ID
	 * is stored and uses email otherwise. For example, fbID "123" picks PRIORITY.FACEBOOK, while a
	 * null fbInfo keeps PRIORITY.EMAIL.
	 */
	public void relogin() {
		updateHandler.sendEmptyMessage(3000);
		new Thread() {
			public void run() {

				Map<String, String> errorInfo = new HashMap<String, String>();
				User.SocialUserInfo item = User.getInfo();
				API.PRIORITY p = API.PRIORITY.EMAIL;
				if (item.fbInfo != null && item.fbInfo.fbID != null && item.fbInfo.fbID.length() > 0) {
					p = API.PRIORITY.FACEBOOK;
				}
				if (User.socialLogin(item, p, String.valueOf(mergeAcc), errorInfo)) {
					state = AccState.loggedin;

					// item is stored back before saveToLocal, so the saved copy matches what was
					// sent to socialLogin.
					User.setInfo(item);

					User.saveToLocal(SocialAccount.this);
					Env.initChannel(true);
					toastMsg.sendEmptyMessage(1001);

					forceReloadActivity();

					Env.clearCache(Enumeration.ResourceType.api);

					updateHandler.sendEmptyMessage(1001);
				} else {
					state = AccState.loggedout;

					Message msg = new Message();
					msg.what = 1002;
					msg.obj = errorInfo.get("RESULT") == null ? "" : errorInfo
							.get("RESULT");
					dialogMsg.sendMessage(msg);
				}

			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Acts on a clear request set from elsewhere. It runs before updateView so the screen is
		// drawn after the token is gone.
		if (shouldClearFBSession) {
			try {
				session.closeAndClearTokenInformation();
			} catch (Exception e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}

			shouldClearFBSession = false;
		}

		updateView();
	}

	/**
	 * Recomputes state from User.emailLoggedin() and rewrites the title, the login button and the
	 * email label. The Facebook block runs afterwards and turns the button into a visible Logout
	 * whenever a Facebook ID is stored, even for a user who is logged out by email.
	 */
	void updateView() {
		if (User.emailLoggedin()) {
			state = AccState.loggedin;
		} else {
			state = AccState.loggedout;
		}

		switch (state) {
		case loggedin: {
			setTitle(getString(R.string.title_account) + " " + getString(R.string.account_user));
			login.setText(R.string.button_logout);
			login.setVisibility(View.VISIBLE);
           emailLinkText.setText(User.getUsername());

			break;
		}
		case loggedout: {
			setTitle(getString(R.string.title_account) + " " + getString(R.string.account_guest));
			login.setText(R.string.button_login);
			login.setVisibility(View.GONE);
            emailLinkText.setText(R.string.account_not_login_email);
			break;
			
		}
		default:
			break;
		}


        // Linked: show the name, and offer Unlink only when the stored info marks the link
        // unlinkable. Not linked: clear the name and offer Link.
        if(User.getInfo() != null && User.getInfo().fbInfo != null && User.getInfo().fbInfo.fbID.length() > 0){
            fbLinkText.setText(User.getInfo().fbInfo.fbName);
            if(User.getInfo().fbInfo.unlinkable){
                fbLinkBtn.setVisibility(View.VISIBLE);
                fbLinkBtn.setText(R.string.account_facebook_unlink);
            } else {
                fbLinkBtn.setVisibility(View.GONE);
            }
            login.setText(R.string.button_logout);
            login.setVisibility(View.VISIBLE);
        }else{
        	fbLinkText.setText("");
        	fbLinkBtn.setVisibility(View.VISIBLE);
            fbLinkBtn.setText(R.string.account_facebook_link);
        }
		
		if (Constants.CAN_USE_FACEBOOK_LOGIN) {
			((LinearLayout) findViewById(R.id.facebook_account_panel)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.facebook_account_panel)).setVisibility(View.GONE);
		}
		
		// The remote avatar is loaded into a throwaway ImageView. Its bitmap comes back through
		// the callback and is posted as 2000, so the circle crop and display run on the main
		// thread. A failed load leaves the current image.
		if( User.getUserAvator() != null && User.getUserAvator().length() > 0){
			ImageView  i = new ImageView(this);
			ImageLoader.getInstance().displayOtherImage(User.getUserAvator(), i, new ImageLoader.ImageLoaderCallback() {
				@Override
				public void ImageLoadFailed() {
					
				}
				
				@Override
				public void ImageDidLoaded(String url, Bitmap b, ImageView i) {
					Message msg = new Message();
					msg.what = 2000;
					msg.obj = b;
					updateHandler.sendMessage(msg);
				}
			});
		}else{
			// Without an avatar URL, the launcher icon goes through the same 2000 path.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			Message msg = new Message();
			msg.what = 2000;
			msg.obj = bitmap;
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * Click handler that closes the screen.
	 */
	public void cancel(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent buf) {
		if (session.onActivityResult(this, requestCode, resultCode, buf)) {
			session.getState().isOpened();
		}
	}

	/**
	 * Click handler for the Facebook button. With a stored ID, it offers unlinking only when the
	 * link is unlinkable, and does nothing otherwise. Without an ID, it asks for confirmation when
	 * the session is open or is not closed with a known name; otherwise it starts the login
	 * directly.
	 */
	public void fblink(View view) {
		
		if (User.getInfo().fbInfo != null && User.getInfo().fbInfo.fbID != null && User.getInfo().fbInfo.fbID.length() > 0) {
			if(User.getInfo().fbInfo.unlinkable){
				// Falls back to the name from the last Facebook login, replaced by the stored link
				// name when that is non-empty; the chosen name fills the "xxxx" placeholder.
				String fbName = User.loginedFBInfo.fbName;
				if (User.getInfo().fbInfo != null && User.getInfo().fbInfo.fbName != null
						&& User.getInfo().fbInfo.fbName.length() > 0) {
					fbName = User.getInfo().fbInfo.fbName;
				}
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.account_facebook_link);
				dialog.setMessage(getString(R.string.account_facebook_unlink_confirm).replace("xxxx", fbName == null ? "" : fbName));
	
				dialog.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unboundFacebook();
					}
				});
	
				dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				dialog.show();
			}
		} else {
			String fbName = User.loginedFBInfo.fbName;
			if (User.getInfo().fbInfo != null && User.getInfo().fbInfo.fbName != null
					&& User.getInfo().fbInfo.fbName.length() > 0) {
				fbName = User.getInfo().fbInfo.fbName;
			}
			
			// For example, a closed session with a known name skips the dialog and goes straight
			// to boundFacebook.
			if (session.isOpened() || (!session.isClosed() && fbName != null && fbName.length() > 0)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.account_facebook_link);
				dialog.setMessage(getString(R.string.account_facebook_link_confirm).replace("xxxx", fbName == null ? "" : fbName));

				dialog.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boundFacebook();
					}
				});

				dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}else{
				boundFacebook();
			}
		}

	}

	/**
	 * Asks the server to unlink the stored Facebook ID on a worker thread. The local token is
	 * cleared right away, without waiting for the result. On Success, the email account screen
	 * opens with the logout flag. Connection_Error and every other result show the server message
	 * through dialogMsg.
	 */
	public void unboundFacebook() {
		if (Constants.keepLog)
			Log.d(Constants.logTag, classTag + " start unlink facebookID[" + User.getInfo().fbInfo.fbID + "], userID["
					+ User.getUserID() + "]");

		updateHandler.sendEmptyMessage(3000);
		new Thread() {
			public void run() {

				APIResult rst = new APIResult();
				int selectedItem = 3;
				switch (API.unlinkFacebook(selectedItem, User.getInfo().fbInfo.fbID, rst)) {
					case Connection_Error:
						Message msg = new Message();
						msg.what = 1002;
						msg.obj = rst.resultMsg == null ? "" : rst.resultMsg;
	
						dialogMsg.sendMessage(msg);
						break;
	
					case Success:
						updateHandler.sendEmptyMessage(3001);
						promptEmailAccount(true);
						break;
	
					default:
						Message msg2 = new Message();
						msg2.what = 1002;
						msg2.obj = rst.resultMsg == null ? "" : rst.resultMsg;
	
						dialogMsg.sendMessage(msg2);
						break;
				}
			}
		}.start();
		
		session.closeAndClearTokenInformation();
	}

	/**
	 * Starts linking. With an open session, it fetches the profile at once. Otherwise it opens a
	 * new session that asks for friend-list and email read permission, and sets fbLoggingIn so
	 * that statusCallback fetches the profile once the session opens. Errors are only logged.
	 */
	public void boundFacebook() {

		try {

			if (session.isOpened()) {
				getFacebookID();
			} else {

				if (session == null || !session.isOpened()) {
					session = new Session(this);
				}
				
				Session.OpenRequest request = new Session.OpenRequest(this);
				List<String> permission = new ArrayList<String>();
				permission.add("read_friendlists");
				permission.add("email");
				request.setPermissions(permission);

				request.setCallback(statusCallback);

				session.openForRead(request);
				fbLoggingIn = true;
			}

		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
		}
	}

	/**
	 * Queues a single Graph request for the current user's own profile.
	 */
	public void getFacebookID() {
		String[] req = { "me" };
		makeRequest(req);
	}

	/**
	 * Returns the named field as a string, or "" when it is missing or unreadable, so absent
	 * profile fields never throw to the caller.
	 */
	public String getJsonString(JSONObject json, String nameStr) {
		String res = "";
		try {
			res = json.getString(nameStr);
			return res;

		} catch (Exception e) {
			Log.e(Constants.logTag, e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Builds one GET Graph request per path, each asking for the same profile fields, and runs
	 * them as one async batch. Response errors are only logged. For "me", the returned fields fill
	 * a new Facebook info on User's info, which is sent to socialLogin with Facebook priority on a
	 * worker thread.
	 */
	public void makeRequest(String[] requests) {
		try {
			final String[] requests2 = requests;

			Bundle params = new Bundle();
			params.putString("fields", "email,installed,first_name,last_name,name");

			List<Request> mRequests = new ArrayList<Request>();
			for (final String req : requests2) {

				Request graphRequest = new Request(session, req, params, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						GraphObject go = response.getGraphObject();
						FacebookRequestError err = response.getError();
						if (err != null) {
							String errStr = "(" + err.getErrorCode() + ")" + err.getErrorMessage();
							if (Constants.keepLog)
								Log.d(Constants.logTag, classTag + " " + errStr);

						} else {
							final JSONObject json = go.getInnerJSONObject();
							try {
								if (Constants.keepLog)
									Log.d(Constants.logTag, classTag + " " + json.toString(0));
								if (req.equals("me")) {
									// The loading dialog is shown before the worker starts;
									// dialogMsg or the reload path dismisses it again.
									updateHandler.sendEmptyMessage(3000);
									new Thread() {
										public void run() {
											Map<String, String> errorInfo = new HashMap<String, String>();

											User.SocialUserInfo item = User.getInfo();

											item.fbInfo = new User.FbAccInfo();

											item.fbInfo.fbEmail = getJsonString(json, "email");
											item.fbInfo.fbID = getJsonString(json, "id");
											// The display name joins first and last name with a
											// space, so a missing last_name gives "Ann " for
											// first_name "Ann".
											item.fbInfo.fbName = getJsonString(json, "first_name") + " "
													+ getJsonString(json, "last_name");
											item.fbInfo.fbUsername = getJsonString(json, "name");

											// Success and failure follow the same message path as
											// relogin.
											if (User.socialLogin(item, API.PRIORITY.FACEBOOK, String.valueOf(mergeAcc),
													errorInfo)) {
												state = AccState.loggedin;

												User.setInfo(item);

												User.saveToLocal(SocialAccount.this);
												Env.initChannel(true);
												toastMsg.sendEmptyMessage(1001);

												forceReloadActivity();

												Env.clearCache(Enumeration.ResourceType.api);

												updateHandler.sendEmptyMessage(1001);
											} else {
												state = AccState.loggedout;

												Message msg = new Message();
												msg.what = 1002;
												msg.obj = errorInfo.get("RESULT") == null ? "" : errorInfo
														.get("RESULT");
												dialogMsg.sendMessage(msg);
											}

										}
									}.start();
								}
							} catch (JSONException e) {
								if (Constants.keepLog)
									Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
							}
						}

					}
				});

				mRequests.add(graphRequest);
			}

			Request.executeBatchAsync(mRequests);

		} catch (Exception e) {
			if (Constants.keepLog)
				Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
		}
	}

	/**
	 * Click handler that opens the email account screen without the logout flag.
	 */
	public void promptEmailAccount(View view) {
		promptEmailAccount(false);
	}

	/**
	 * The LOGOUT_ACTION extra is added only when true, so the target screen sees it only after a
	 * successful unlink.
	 */
	public void promptEmailAccount(boolean logout) {
		Intent intent = new Intent(SocialAccount.this, Account.class);
		if (logout)
			intent.putExtra("LOGOUT_ACTION", true);
		
		startActivity(intent);
	}

    /**
     * Opens the account details screen for the current user ID.
     */
    public void uploadAvatar(View v){
        Intent i = new Intent(SocialAccount.this, AccountDetails.class);
        i.putExtra("USER_ID", User.getUserID());
        startActivity(i);
    }

	/**
	 * Taps within 3000 ms of the last accepted tap are ignored: a tap 2.5 s later is dropped,
	 * while one 3.1 s later proceeds. Parent-controlled users go through the password prompt
	 * (1000); others log out straight away (1001).
	 */
	public void logout(View view) {
		if(lastLoginClicked != null && (new Date().getTime()) - lastLoginClicked.getTime() <= 3000){
			return;
		}
		lastLoginClicked = new Date();
		
		if (User.isParentControl()) {
			logoutPasswordMsg.sendEmptyMessage(1000);
		} else {
			logoutPasswordMsg.sendEmptyMessage(1001);
		}
	}

}
