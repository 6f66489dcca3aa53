/*
 * Holds the signed-in user's state in static fields and drives login, logout, registration and
 * password reset through the API class. Credentials are kept in shared preferences as
 * NewAES-encrypted strings: loadData reads them, login() decrypts them and signs in again by
 * Facebook ID or by email, and saveToLocal encrypts the current socialInfo and writes it back or
 * clears it. Each API call first blanks the shared apiResult, whose resultID "2000" marks success
 * and whose message is copied into the caller's statusValues map and read by getErrMsg. A
 * successful login replaces socialInfo and stamps lastLoginTime, which keepSessionLogin uses to
 * sign in again after ten minutes.
 */
package com.zenvator.unit;

import static com.zenvator.config.Constants.CONFIG;
import static com.zenvator.config.Constants.KEY_FBID;
import static com.zenvator.config.Constants.KEY_FB_NAME;
import static com.zenvator.config.Constants.KEY_FB_UNLINKABLE;
import static com.zenvator.config.Constants.KEY_IS_PARENT_CONTROL;
import static com.zenvator.config.Constants.KEY_MASTER;
import static com.zenvator.config.Constants.KEY_PASSWORD;
import static com.zenvator.config.Constants.KEY_USERNAME;
import static com.zenvator.config.Constants.keepLog;
import static com.zenvator.config.Constants.logTag;
import static com.zenvator.config.Constants.shouldAlertDataUsage;
import static com.zenvator.utilities.Env.mobileAlertShouldShow;
import static com.zenvator.utilities.Env.setMobileAlertShouldShow;
import static com.zenvator.utilities.Env.setWifiAlertShouldShow;
import static com.zenvator.utilities.Env.wifiAlertShouldShow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.zenvator.api.API;
import com.zenvator.api.API.PRIORITY;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.tabletlib.R;
import com.zenvator.utilities.NewAES;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one set of user state is shared by the whole process, including the
 * background thread that keepSessionLogin starts.
 */
public class User {

	/**
	 * Called by getAndSaveFacebookName only when the profile request succeeds and its JSON has
	 * been stored; it is not called on error.
	 */
	public interface FacebookGetNameCallback {
		public void getFacebookNameFinished(FbAccInfo fbInfo);
	}

	/**
	 * Filled by API.register and kept in the info field only after a successful registration; the
	 * login methods do not read it.
	 */
	public static class UserInfo {
		String username = null; 
		String password = null;
		public String userID = "";
		public String userType = "";
		public String payment = "";
		public String reminder = "";
		public int parentControl = 0;
		public int newsUnreadCount = 0;
		public boolean successGetData = false;
	}
	
	/**
	 * Main record of the signed-in account; a null emailInfo or fbInfo means that kind of account
	 * is not linked, and successGetData is set by the login methods.
	 */
	public static class SocialUserInfo {
		public EmailAccInfo emailInfo = null;
		public FbAccInfo fbInfo = null;
		public String userID = "";
		public String payment = "";
		public String reminder = "";
		public int parentControl = 0;
		public int newsUnreadCount = 0;
		public String userAvator = "";
		public String nickname = "";
		public String userType = "";
		public String userDescription = "";
		public boolean successGetData = false;
		
		public SocialUserInfo() {
			
		}
		
		/**
		 * Builds new EmailAccInfo and FbAccInfo objects, so changing the copy's nested fields
		 * leaves the source untouched; a null nested object stays null in the copy.
		 */
		public SocialUserInfo(SocialUserInfo info) {
			
			if (info.emailInfo != null) {
				emailInfo = new EmailAccInfo();
				emailInfo.username = info.emailInfo.username;
				emailInfo.password = info.emailInfo.password;
				emailInfo.unlinkable = info.emailInfo.unlinkable;
			}
			
			if (info.fbInfo != null) {
				fbInfo= new FbAccInfo();
				fbInfo.fbID = info.fbInfo.fbID;
				fbInfo.fbName = info.fbInfo.fbName;
				fbInfo.fbUsername = info.fbInfo.fbUsername;
				fbInfo.fbEmail = info.fbInfo.fbEmail;
				fbInfo.unlinkable = info.fbInfo.unlinkable;
			}
			
			userID = info.userID;
			payment = info.payment;
			reminder = info.reminder;
			parentControl = info.parentControl;
			newsUnreadCount = info.newsUnreadCount;
			userAvator = info.userAvator;
			nickname = info.nickname;
			userType = info.userType;
			userDescription = info.userDescription;
			successGetData = info.successGetData;
			
		}
		
		/**
		 * Puts in empty sub-objects rather than null, so emailLoggedin and socialLoggedin then see
		 * empty strings and report false.
		 */
		public void reset() {
			emailInfo = new EmailAccInfo();
			fbInfo = new FbAccInfo();
			userID = "";
			payment = "";
			reminder = "";
			parentControl = 0;
			newsUnreadCount = 0;
			userAvator = "";
			nickname = "";
			userType = "";
			userDescription = "";
			successGetData = false;
		}
	}
	
	public static class FbAccInfo {
		public String fbID = "";
		public String fbName = "";
		public String fbUsername = "";
		public String fbEmail = "";
		public boolean unlinkable = false;
	}
	
	public static class EmailAccInfo {
		public String username = "";
		public String password = "";
		public boolean unlinkable = false;
	}

	private static final String classTag = "User";

	/**
	 * Written only by register.
	 */
	private static UserInfo info = new UserInfo();
	private static SocialUserInfo socialInfo = new SocialUserInfo();
	/**
	 * Shared by every API call; each method blanks resultID and resultMsg first, so getErrMsg
	 * always reflects the most recent call.
	 */
	private static APIResult apiResult = new APIResult();

	/**
	 * Only set through setDeviceToken and sent with each login request.
	 */
	private static String deviceToken;
	/**
	 * Encrypted credential strings; null until loadData or saveToLocal fills them, and "" after
	 * they are cleared.
	 */
	private static String usernameHex;
	private static String passwordHex;
	private static String fbIDHex;
	private static String fbNameHex;
	
	private final static String KEY_FACEBOOK_EMAIL = "KEY_FACEBOOK_EMAIL";
	private final static String KEY_FACEBOOK_ID = "KEY_FACEBOOK_ID";
	private final static String KEY_FACEBOOK_NAME = "KEY_FACEBOOK_NAME";
	private final static String KEY_FACEBOOK_USERNAME = "KEY_FACEBOOK_USERNAME";
	
	/**
	 * Separate from socialInfo.fbInfo; filled by loadData and by the Graph API request in
	 * getAndSaveFacebookName.
	 */
	public static FbAccInfo loginedFBInfo = new FbAccInfo();
	
	/**
	 * Both flags are set by updateDeviceToken, which every login path calls before contacting the
	 * server; neither is ever reset.
	 */
	private static boolean triedLogin = false;
	private static boolean hadSentDviceToken = false;

	/**
	 * Zero means no login has succeeded yet in this process, which turns keepSessionLogin into a
	 * no-op.
	 */
	private static long lastLoginTime = 0;
	private static long keepSessionTime = 10 * 60 * 1000; // 10 minutes

	/**
	 * Returns at once and discards the login result. Example: last login at t, call at t plus 11
	 * minutes gives 660000 ms, which is at least 600000, so a thread is started; since
	 * lastLoginTime changes only on success, repeated calls before that can each start another
	 * thread.
	 */
	public static void keepSessionLogin() { 
		if (lastLoginTime == 0) {
			return;
		}

		long now = new Date().getTime();
		long timediff = now - lastLoginTime;

		if (timediff >= keepSessionTime) {
			new Thread() {
				@Override
				public void run() {
					login();
				}
			}.start();
		}
	}

	/**
	 * MODE_MULTI_PROCESS lets this read pick up values another process committed. Missing
	 * credential keys leave the hex fields null, and missing profile keys give "".
	 */
	public static void loadData(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				CONFIG, Context.MODE_MULTI_PROCESS); 

		usernameHex = preferences.getString(KEY_USERNAME, null);
		passwordHex = preferences.getString(KEY_PASSWORD, null);
		fbIDHex = preferences.getString(KEY_FBID, null);
		fbNameHex = preferences.getString(KEY_FB_NAME, null);
		loginedFBInfo.fbEmail = preferences.getString(KEY_FACEBOOK_EMAIL, "");
		loginedFBInfo.fbID = preferences.getString(KEY_FACEBOOK_ID, "");
		loginedFBInfo.fbName = preferences.getString(KEY_FACEBOOK_NAME, "");
		loginedFBInfo.fbUsername = preferences.getString(KEY_FACEBOOK_USERNAME, "");
		socialInfo.parentControl = preferences.getInt(KEY_IS_PARENT_CONTROL, 0);
	}

	/**
	 * Call loadData first, or the hex fields are null and the email branch runs with null
	 * credentials. A stored Facebook ID takes priority over stored email credentials.
	 */
	public static boolean login() {
		String username = null;
		String password = null;

		if (getAccUsernameHex() != null) {
			// If decryption throws, the exception is only logged and username or password stays
			// null.
			try {
				username = NewAES.decrypt(KEY_MASTER,
						getAccUsernameHex());
				password = NewAES.decrypt(KEY_MASTER,
						getAccPasswordHex());
			} catch (Exception e) {
				Log.e(logTag, e.toString(), e);
			}
		}

		// saveToLocal writes "" when signed out, so the length check sends that case to the email
		// branch.
		if (fbIDHex != null && fbIDHex.length() != 0) {
			// Writes straight into the live socialInfo, not a copy, so its fbInfo is replaced even
			// if the login below fails.
			socialInfo.fbInfo = new FbAccInfo();
			
			try {
				socialInfo.fbInfo.fbID = NewAES.decrypt(KEY_MASTER, fbIDHex);
				socialInfo.fbInfo.fbName = NewAES.decrypt(KEY_MASTER, fbNameHex);
			} catch (Exception e) {
				Log.e(logTag, e.toString());
			}

			// Passes socialInfo itself, so socialLogin mutates the current state and, on success,
			// stores the same object back.
			return socialLogin(socialInfo, PRIORITY.FACEBOOK, "0", new HashMap<String, String>());
		} else {
			// The "0" is sent as the parentControl argument to the server.
			return login(username, password, "0");
		}
	}

	/**
	 * Sends nothing itself; it only records that a login was tried and whether a non-empty token
	 * was available for it.
	 */
	public static void updateDeviceToken() {
		if (deviceToken != null && deviceToken.length() > 0)
			hadSentDviceToken = true;

		triedLogin = true;
	}

	public static boolean hasSentDeviceToken() {
		return hadSentDviceToken;
	}

	public static boolean hasTriedLogin() {
		return triedLogin;
	}

	/**
	 * Shows a fixed placeholder title and text; as with any AlertDialog it must be called on the
	 * UI thread.
	 */
	public static void	showPopupText(Context context) {
		ScrollView	scrollView = new ScrollView(context);
		TextView	view = new TextView(context);


		view.setText("Content");
		scrollView.addView(view);
		AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("title");
		dialogBuilder.setView(scrollView);
		dialogBuilder.setNegativeButton("OK", null);
		dialogBuilder.create().show();
	}

	/**
	 * Works on a copy of socialInfo so a rejected login leaves the current state untouched; only a
	 * "2000" result swaps the copy in.
	 */
	public static boolean login(String username, String password, String parentControl,
			Map<String, String> statusValues) {

		updateDeviceToken();

		SocialUserInfo genericSociaUsInfo = new SocialUserInfo(getInfo());
		
		if (genericSociaUsInfo.emailInfo == null) {
			genericSociaUsInfo.emailInfo = new EmailAccInfo();
		}
		
		genericSociaUsInfo.emailInfo.username = username;
		genericSociaUsInfo.emailInfo.password = password;
		apiResult.resultID = "";
		apiResult.resultMsg = "";

		// Read before the API call so a level the server reports as 0 does not wipe the local one.
		// Example: local level 2, server returns 0, copy keeps 2.
		int oldParentControlLevel = socialInfo.parentControl;
		Status status = API.socialLogin(genericSociaUsInfo, PRIORITY.EMAIL, parentControl, deviceToken,
				Env.getMostUpdatedNewsDate(), apiResult);


		if (status == Status.Success) {
			if (apiResult.resultID.equals("2000")) { // success
				if (keepLog) Log.v(logTag, "User:login() SUCCESS @ " + genericSociaUsInfo.userID);
				if (genericSociaUsInfo.emailInfo != null) {
					// Writes the caller's password back after the API call, so the stored copy
					// holds what the caller passed whatever the API wrote into emailInfo.
					genericSociaUsInfo.emailInfo.password = password;
				}

				// save parent control info
				if (genericSociaUsInfo.parentControl == 0) {
					genericSociaUsInfo.parentControl = oldParentControlLevel;
				}

				genericSociaUsInfo.successGetData = true;
				socialInfo = genericSociaUsInfo;
				lastLoginTime = new Date().getTime();
			} else {
				if (keepLog) Log.v(logTag, "User: login() FAIL @ " + apiResult.resultMsg);
				genericSociaUsInfo.successGetData = false;
			}
		}
		// resultMsg is "" unless the API set it, so callers always find a RESULT key.
		statusValues.put("RESULT", apiResult.resultMsg);
		return genericSociaUsInfo.successGetData;
	}



	public static boolean login(String username, String password, String parentControl) {
		return login(username, password, parentControl, new HashMap<String, String>());
	}
	
	/**
	 * Unlike the email login, uses the caller's object directly, so on success socialInfo and the
	 * caller share one reference and later edits by the caller change the session state; the local
	 * parent-control level is not kept here.
	 */
	public static boolean socialLogin(SocialUserInfo genericSociaUsInfo, PRIORITY priority, String parentControl,
			Map<String, String> statusValues) {
		
		apiResult.resultID = "";
		apiResult.resultMsg = "";
		// Captured before the call and written back on success, as in the email login.
		String password = "";
		
		if (genericSociaUsInfo.emailInfo != null) {
			String username = genericSociaUsInfo.emailInfo.username;
			password = genericSociaUsInfo.emailInfo.password;
		}

		updateDeviceToken();

		Status status = API.socialLogin(genericSociaUsInfo, priority, parentControl, deviceToken,
				Env.getMostUpdatedNewsDate(), apiResult);

		if (status == Status.Success) {
			if (apiResult.resultID.equals("2000")) { // success
				genericSociaUsInfo.successGetData = true;
				socialInfo = genericSociaUsInfo;
				if (socialInfo.emailInfo != null) {
					socialInfo.emailInfo.password = password;
				}
				lastLoginTime = new Date().getTime();
			} else {
				genericSociaUsInfo.successGetData = false;
				if (keepLog) Log.v(logTag, "User: login() FAIL @ " + apiResult.resultMsg);
			}
		}
		statusValues.put("RESULT", apiResult.resultMsg);
		return genericSociaUsInfo.successGetData;
	}

	/**
	 * Sends the given record with EMAIL priority through the shared socialLogin path.
	 */
	public static boolean login(SocialUserInfo genericSociaUsInfo, String parentControl) {
		return socialLogin(genericSociaUsInfo, PRIORITY.EMAIL, parentControl, new HashMap<String, String>());
	}

	/**
	 * Sends an empty record; on a Success status socialInfo becomes that empty record whatever the
	 * resultID is, and successGetData is true only for "2000".
	 */
	public static boolean logout(Map<String, String> statusValues) {
		SocialUserInfo genericSociaUsInfo = new SocialUserInfo();
		apiResult.resultID = "";
		apiResult.resultMsg = "";

		Status status = API.socialLogout(genericSociaUsInfo, apiResult);

		if (status == Status.Success) {
			socialInfo = genericSociaUsInfo;

			if (apiResult.resultID.equals("2000")) { // success
				if (keepLog) Log.v(logTag, "User:logout() SUCCESS @ " + genericSociaUsInfo.userID);
				socialInfo.successGetData = true;
				// Clears the in-memory strings only; call saveToLocal to remove the stored
				// credentials as well.
				usernameHex = "";
				passwordHex = "";
			}
		}

		statusValues.put("RESULT", apiResult.resultMsg);
		return socialInfo.successGetData;
	}

	public static boolean logout() {
		return logout(new HashMap<String, String>());
	}

	/**
	 * The local info hides the static field until it is assigned; socialInfo is not changed, so
	 * registering does not sign the user in.
	 */
	public static boolean register(String username, String password, boolean pushNotification) {
		UserInfo info = new UserInfo();
		apiResult.resultID = "";
		apiResult.resultMsg = "";

		Status status = API.register(username, password, info, pushNotification, apiResult);

		if (status == Status.Success) {
			if (apiResult.resultID.equals("2000")) { // success
				User.info = info;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The info the API fills is discarded; only success or failure is returned.
	 */
	public static boolean forgetPW(String username) {
		UserInfo info = new UserInfo();
		apiResult.resultID = "";
		apiResult.resultMsg = "";

		Status status = API.forgetPW(username, info, apiResult);

		if (status == Status.Success) {
			return apiResult.resultID.equals("2000"); // success
		} else {
			return false;
		}
	}

	/**
	 * True once a login call has succeeded in this process, unlike loggedin, which only checks
	 * local fields.
	 */
	public static boolean loggedinViaNetwork() {
		return socialInfo.successGetData;
	}

	/**
	 * Uses local fields only, with no network call; true when an email username or a Facebook ID
	 * is non-empty.
	 */
	public static boolean loggedin() {
		
		return emailLoggedin() || socialLoggedin();
	}
	
	public static boolean emailLoggedin() {

		return socialInfo.emailInfo != null 
				&& socialInfo.emailInfo.username != null
				&& socialInfo.emailInfo.username.length() >0;
	}
	
	/**
	 * Also true for an email-only account, because emailLoggedin is checked first.
	 */
	public static boolean socialLoggedin() {
		
		return emailLoggedin() 
				|| ((socialInfo.fbInfo != null) && (socialInfo.fbInfo.fbID != null)
				&& (socialInfo.fbInfo.fbID.length() > 0));
	}

	public static void saveToLocal(Context context) {
		if (keepLog)Log.v(logTag, "User: saveToLocal() 24readerHD lib");

		SharedPreferences.Editor editor = 
			context.getSharedPreferences(CONFIG, Context.MODE_MULTI_PROCESS).edit();
		// Signed-out case: at commit Android applies clear() before the puts, so the whole CONFIG
		// file is emptied, including the Facebook profile keys, and then only the unlinkable false
		// and level 0 entries are written.
		if (!emailLoggedin() && !socialLoggedin()) {
			usernameHex = "";
			passwordHex = "";
			fbIDHex = "";
			fbNameHex = "";

			// clear data
			editor.putString(KEY_USERNAME, null);
			editor.putString(KEY_PASSWORD, null);
			editor.putString(KEY_FBID, null);
			editor.putString(KEY_FB_NAME, null);
			editor.putBoolean(KEY_FB_UNLINKABLE,false);
			editor.putInt(KEY_IS_PARENT_CONTROL, 0);
			editor.clear();

		} else {

			try {
				// Reset first so email credentials are dropped when only Facebook is linked, while
				// fbIDHex and fbNameHex keep their old values when fbInfo is empty.
				usernameHex = "";
				passwordHex = "";
				if (socialInfo.emailInfo != null && socialInfo.emailInfo.username != null
						&& socialInfo.emailInfo.username.length() > 0) {
					usernameHex = NewAES.encrypt(KEY_MASTER,
							socialInfo.emailInfo.username);
					passwordHex = NewAES.encrypt(KEY_MASTER,
							socialInfo.emailInfo.password);
				}
				if (socialInfo.fbInfo != null && socialInfo.fbInfo.fbID != null 
						&& socialInfo.fbInfo.fbID.length() > 0) {
					fbIDHex = NewAES.encrypt(KEY_MASTER, socialInfo.fbInfo.fbID);
					fbNameHex = NewAES.encrypt(KEY_MASTER, socialInfo.fbInfo.fbName);
				}
				
			} catch (Exception e) {
				Log.e(logTag, e.toString());
			}

			// store login data
			editor.putString(KEY_USERNAME, usernameHex);
			editor.putString(KEY_PASSWORD, passwordHex);
			editor.putString(KEY_FBID, fbIDHex);
			editor.putString(KEY_FB_NAME, fbNameHex);
			
			if (socialInfo.fbInfo != null)  {
				editor.putBoolean(KEY_FB_UNLINKABLE, socialInfo.fbInfo.unlinkable);
			}
			
			editor.putInt(KEY_IS_PARENT_CONTROL, socialInfo.parentControl);
		}

		// Synchronous commit, so the data is on disk before this returns.
		editor.commit(); // add data
	}

	public static String getUserIDWithoutAutoGet() { //do not use other User function in it
		
		if (socialInfo.userID.length() == 0) { 
			return "";
		}
		
		return socialInfo.userID;
	}
	
	/**
	 * May run a full network login on the calling thread when no userID is known, and still
	 * returns "" if that login fails.
	 */
	public static String getUserID() {
		// if no userID get, try to auto get once
		
		if (socialInfo.userID.length() == 0) { 
			login();
		}
		
		return socialInfo.userID;
	}

	/**
	 * A non-null email username wins even when empty. Example: after reset() the username is "",
	 * so "" is returned and fbName is never reached.
	 */
	public static String getSocialUsername() {
		if (socialInfo.emailInfo != null && socialInfo.emailInfo.username != null) {
			return socialInfo.emailInfo.username;
		} else if (socialInfo.fbInfo != null && socialInfo.fbInfo.fbName != null) {
			return socialInfo.fbInfo.fbName;
		} else {
			return "";
		}
	}
	
	public static String getUsername() {
		if (socialInfo.emailInfo != null && socialInfo.emailInfo.username != null) {
			return socialInfo.emailInfo.username;
		} else {
			return "";
		}
	}

	public static String getPassword() {
		if (socialInfo.emailInfo != null && socialInfo.emailInfo.password != null) {
			return socialInfo.emailInfo.password;
		} else {
			return "";
		}
	}
	
	public static String getPayment() {
		return socialInfo.payment;
	}

	public static String getReminder() {
		return socialInfo.reminder;
	}

	/**
	 * Gives the message of the latest API call, or "" when that call reported "2000".
	 */
	public static String getErrMsg() {
		return apiResult.resultID.equals("2000") ? "" : apiResult.resultMsg;
	}

	public static boolean isParentControl() {
		return socialInfo.parentControl != 0;
	}

	public static int getParentControlLevel() {
		return socialInfo.parentControl;
	}

	/**
	 * Persists immediately through saveToLocal, which also rewrites or clears the stored
	 * credentials.
	 */
	public static void setParentControl(int parentControl, Context context) {
		socialInfo.parentControl = parentControl;
		saveToLocal(context);
	}

	public static int getNewsUnreadCount(Context context) {
		return socialInfo.newsUnreadCount;
	}

	public static void setNewsUnreadCount(Context context, int unreadCount) {
		socialInfo.newsUnreadCount = unreadCount;
	}

	public static String getUserType() {

		return socialInfo.userType;
	}

	/**
	 * Returns the live object, not a copy; changes to it change the session state directly.
	 */
	public static SocialUserInfo getInfo() {
		return socialInfo;
	}

	/**
	 * Replaces the session record in memory only; nothing is saved until saveToLocal.
	 */
	public static void setInfo(SocialUserInfo entryInfo) {
	 
		socialInfo = entryInfo;
	}

	public static String getAccUsernameHex() {
		return usernameHex;
	}

	public static String getAccPasswordHex() {
		return passwordHex;
	}

	public static String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * Set this before logging in; the next login both sends it and marks it as sent.
	 */
	public static void setDeviceToken(String newDeviceToken) {
		
		deviceToken = newDeviceToken;
	}

	public static String getUserAvator() {
		
		return socialInfo.userAvator;
	}

	public static String getNickname() {
		
		return socialInfo.nickname;

	}

	public static String getUserDescription() {
		
		return socialInfo.userDescription;
	}

	/**
	 * Exits early when alerts are turned off globally or both alerts were already acknowledged.
	 */
	public static void tryAlertUsage(final Context context) {
		if (!shouldAlertDataUsage || (wifiAlertShouldShow == false && mobileAlertShouldShow == false)) {
			return;
		}

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWifiOrMobileConnected = false;
		boolean isWifiConnected = false;

		// the first connected wifi or mobile network decides which alert is shown
		for (NetworkInfo info : connMgr.getAllNetworkInfo()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				isWifiOrMobileConnected = true;
				isWifiConnected = true;
				break;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
				isWifiOrMobileConnected = true;
				isWifiConnected = false;
				break;
			}
		}

		if (isWifiOrMobileConnected) {
			if (isWifiConnected && wifiAlertShouldShow) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.wifi_alert);
				builder.setMessage(R.string.wifi_alert_text);
				// Not cancelable, so only the OK button closes it, and that button stores the flag
				// through Env so the alert is not shown again.
				builder.setCancelable(false);
				builder.setPositiveButton(
						context.getString(R.string.button_ok),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								arg0.dismiss();
								setWifiAlertShouldShow(context, false);
							}
						});

				builder.show();
			} else if (!isWifiConnected && mobileAlertShouldShow) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.data_alert);
				// Puts the app name in place of the XXX marker in the message text.
				builder.setMessage(context.getString(R.string.data_alert_text).replace("XXX", context.getString(R.string.app_name)));
				builder.setCancelable(false);
				builder.setPositiveButton(
						context.getString(R.string.button_ok),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								arg0.dismiss();
								setMobileAlertShouldShow(context, false);
							}
						});

				builder.show();
			}
		}
	}

	/**
	 * Copies only the ID, nickname, Facebook ID, avatar and description; userInfo.fbInfo must be
	 * non-null or reading its fbID throws.
	 */
	public static void updateUsingUserInfo(SocialUserInfo userInfo) {
		
		socialInfo.userID = userInfo.userID;
		socialInfo.nickname = userInfo.nickname;
		
		if (socialInfo.fbInfo == null) {
			socialInfo.fbInfo = new FbAccInfo();
		}
		
		socialInfo.fbInfo.fbID = userInfo.fbInfo.fbID;
		socialInfo.userAvator = userInfo.userAvator;
		socialInfo.userDescription = userInfo.userDescription;
	}

	/**
	 * Turns a missing key or any other lookup error into "" after logging it, so callers never see
	 * an exception.
	 */
	private static String getJsonString(JSONObject jObject, String key) {
		String outputString = "";

		try {
			outputString = jObject.getString(key);
		} catch (Exception e) {

			Log.e(logTag, e.getMessage(), e);

			return "";
		}

		return outputString;
	}
	
	/**
	 * Runs a one-request batch asynchronously and returns at once; only a successful response
	 * updates loginedFBInfo, the preferences and the callback.
	 */
	public static void getAndSaveFacebookName(final Context context, Session session,
			final FacebookGetNameCallback callback) {
		
		// async request to graph api for the current user, result is stored
		// in loginedFBInfo and the preferences, then passed to the callback
		try {
			List<Request> requestBatch = new ArrayList<Request>();
			Bundle requestParameters = new Bundle();
			requestParameters.putString("fields", "email,installed,first_name,last_name,name");
			requestBatch.add(new Request(session, "me", requestParameters,
					HttpMethod.GET, new Request.Callback() {
				public void onCompleted(Response response) {
					final GraphObject graphObject = response.getGraphObject();
					final FacebookRequestError error = response.getError();

					if(error != null) {
						// if fail, do nothing
						if(keepLog) {
							Log.d(logTag, "User (" + error.getErrorCode() + ")" + error.getErrorMessage());
						}
					} else {
						// Only reached when the response has no error.
						final JSONObject jObject = graphObject.getInnerJSONObject();

						try {
							if(keepLog) {
								Log.d(logTag, "User " + jObject.toString(0));
							}
							SharedPreferences.Editor editor = context.getSharedPreferences(
									CONFIG, Context.MODE_MULTI_PROCESS).edit();
							
							// save to local
							loginedFBInfo.fbEmail = getJsonString(jObject, "email");
							loginedFBInfo.fbID = getJsonString(jObject, "id");
							// Built from the two name parts with a space between them; if both are
							// missing the result is a single space.
							loginedFBInfo.fbName = getJsonString(jObject, "first_name") + " " + getJsonString(jObject, "last_name");
							loginedFBInfo.fbUsername = getJsonString(jObject, "name");
							editor.putString(KEY_FACEBOOK_EMAIL, loginedFBInfo.fbEmail);
							editor.putString(KEY_FACEBOOK_ID, loginedFBInfo.fbID);
							editor.putString(KEY_FACEBOOK_NAME, loginedFBInfo.fbName);
							editor.putString(KEY_FACEBOOK_USERNAME, loginedFBInfo.fbUsername);

							editor.commit(); 

							if (callback != null) {
								callback.getFacebookNameFinished(loginedFBInfo);
							}
							
						} catch (JSONException e) {
							if (keepLog) {
								Log.e(logTag, "User - " + e.getMessage(), e);
							}
						}
						
					}
				} // end onCompleted
			}));

			// Exceptions thrown while building or starting the batch are caught below and logged
			// only when keepLog is set.
			Request.executeBatchAsync(requestBatch);
		} catch (Exception e) {
			if (keepLog) {
				Log.e(logTag, "User - " + e.getMessage(), e);
			}
		}
	}
	
}
