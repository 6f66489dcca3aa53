/*
 * Receives push messages through the GCM base service, queues each message's text in a shared
 * preference file and shows one notification that sums up the unread count. On registration the
 * token goes to User, registrationHandler commits a registered flag and may retry a login on a
 * background thread, and an ACTION_REGISTERED broadcast is sent; unregistration sends the matching
 * broadcast. The preference file holds a count under num_of_missed_messages plus lines keyed
 * MessageLine0, MessageLine1 and so on: onMessage appends one line and raises the count, while
 * clearMessage reads them all back, cancels the notification and sets the count to zero.
 */
package com.zenvator.tabletlib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.zenvator.config.Constants;
import com.zenvator.push.PushMessage;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Boolean key that registrationHandler sets to true and registered() reads.
	 */
	private static final String PUSH_REGISTERED = "PUSH_REGISTERED";
	
	/**
	 * Values carried in the "ACTION" extra of the broadcast whose action is
	 * Constants.DOWNLOAD_SERVICE_KEY + ".push".
	 */
	public static final String ACTION_REGISTERED = "ACTION_REGISTERED";
	public static final String ACTION_UNREGISTERED = "ACTION_UNREGISTERED";
	
	/**
	 * The MODE_PRIVATE handle is the result only up to API 9; above that the file is reopened with
	 * MODE_MULTI_PROCESS so a reader in another process picks up values this service committed.
	 */
	public static SharedPreferences getSavedPreference(Context context)
	{
		SharedPreferences savedPreference = 	
				context.getSharedPreferences(PUSH_PREFERENCE, Context.MODE_PRIVATE);
		
		if (Build.VERSION.SDK_INT > 9)
		{
			savedPreference = 
					context.getSharedPreferences(PUSH_PREFERENCE, Context.MODE_MULTI_PROCESS);
		}
		return savedPreference;
	}
	
	public GCMIntentService() {
		// GCMBaseIntentService takes this project id as the sender id it registers with.
		super(Constants.PUSH_NOTIFICATION_PROJECT_ID);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] GCMIntentService created");
	}
	
	private static final String classTag = GCMIntentService.class.getName();
	private static final String PUSH_PREFERENCE = "PUSH_PREFERENCE";
	private static final String NUM_MISSED_MESSAGE = "num_of_missed_messages";
	
	/**
	 * Fixed id for the unread-messages notification: postNotification posts under it and
	 * clearMessage cancels it, so each new message replaces the shown notification instead of
	 * adding another.
	 */
	public static final int NOTIFICATION_NUMBER = 1337;
	
	/**
	 * Stays false until registrationHandler has committed the flag after onRegistered.
	 */
	public static boolean registered(Context context)
	{
		return getSavedPreference(context).getBoolean(PUSH_REGISTERED, false);
	}
	
	/**
	 * The preference write is posted to registrationHandler as what = 1000 with the preferences as
	 * obj, while the broadcast goes out at once, so a receiver can get ACTION_REGISTERED before
	 * the flag is committed.
	 */
	protected void onRegistered(Context context, String regId) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Device registered: regId = " + regId);
		User.setDeviceToken(regId);
		final SharedPreferences savedPreference = getSavedPreference(context);
		Message msg = new Message();
		msg.obj = savedPreference;
		msg.what = 1000;
		registrationHandler.sendMessage(msg);
		Intent intent = new Intent();
		intent.setAction(Constants.DOWNLOAD_SERVICE_KEY + ".push");
		intent.putExtra("ACTION", ACTION_REGISTERED);
		sendBroadcast(intent);
	}
	
	/**
	 * registration handler
	 */
	Handler registrationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Extract the content from the message
			final SharedPreferences savedPreference = (SharedPreferences) msg.obj;
			// Commits the registered flag first, then starts a thread that calls User.login only
			// when hasSentDeviceToken is false and hasTriedLogin is true, keeping that call off
			// the handler's thread.
			SharedPreferences.Editor editor = savedPreference.edit();
			editor.putBoolean(PUSH_REGISTERED, true);
			editor.commit();
			
			(new Thread()
			{
				@Override
				public void run()
				{
					if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] User.hasSentDeviceToken() - " + User.hasSentDeviceToken() + ", User.hasTriedLogin() -" + User.hasTriedLogin());
					if (!User.hasSentDeviceToken() && User.hasTriedLogin())
						User.login();
				}
			}).start();

		}
	};

	protected void onUnregistered(Context context, String regId) {
		// Only logs and broadcasts; PUSH_REGISTERED is not touched here, so registered() keeps
		// returning its last stored value.
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Device unregistered: regId = " + regId);
		
		Intent intent = new Intent();
		intent.setAction(Constants.DOWNLOAD_SERVICE_KEY + ".push");
		intent.putExtra("ACTION", ACTION_UNREGISTERED);
		sendBroadcast(intent);
	
	}
	
	public static String clearMessage(Context context)
	{
		
        // Example: with a count of 2 and lines "A" and "B" this returns "A\nB\n"; with a count of
        // 0 it returns "" and leaves the notification and preferences as they are. The MessageLine
        // entries are not removed, but since the count restarts at zero, later messages overwrite
        // them from index 0.
        String ret = "";
        final SharedPreferences savedPreference = getSavedPreference(context);
        int numberOfMessages = savedPreference.getInt(NUM_MISSED_MESSAGE, 0);
        
        if (numberOfMessages > 0)
        {
        	String pluralStr = "";
        	if (numberOfMessages >1) pluralStr = "s";
        	if (Constants.keepLog) Log.i("onResume", "missed " + numberOfMessages + " message" + pluralStr);
        	
            String messageLine = "";
            // Indices 0 to count-1 match the keys onMessage wrote; a missing key reads back as "".
            for (int i=0; i<numberOfMessages; i++)
            {
            	messageLine = savedPreference.getString("MessageLine" + i, "");
            	ret += messageLine + "\n";
            }
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_NUMBER);
            
            // reset the missed message count
            SharedPreferences.Editor editor = savedPreference.edit();
            editor.putInt(NUM_MISSED_MESSAGE, 0);
            editor.commit();
        }
        
		return ret;
	}

	/**
	 * Method called on receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Reads the current count n, copies the known extras into a PushMessage, stores the
		// message text under MessageLine + n and commits n + 1. Example: with two unread, a new
		// message lands in MessageLine2, the count becomes 3 and postNotification is given 3.
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Received message ");
		
		final SharedPreferences savedPreference = getSavedPreference(context);
		SharedPreferences.Editor editor = savedPreference.edit();
		
		Bundle extras = intent.getExtras();
	
		PushMessage notification = null;
		
	
		int numberOfMessages = savedPreference.getInt(NUM_MISSED_MESSAGE, 0);
		
		notification = new PushMessage();

		// Keys are compared lower-cased, so "Subject" and "SUBJECT" both fill the subject; any
		// other key is only logged. If the payload has no "message" key, nothing is stored at
		// index n, yet the count still rises, so that index reads back as "".
		for (String key : extras.keySet())
		{
			
			String value = String.format("%s=%s", key, extras.getString(key));
			
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] notification " + value);
			
			if (key.toLowerCase().equals("subject"))
			{
				notification.setSubject(extras.getString(key));
			}
			else if (key.toLowerCase().equals("multiple_subject"))
			{
				notification.setMultipleSubject(extras.getString(key));
			}
			else if (key.toLowerCase().equals("message"))
			{
				notification.setMessage(extras.getString(key));
				editor.putString("MessageLine" + numberOfMessages, extras.getString(key));
			}
			else if (key.toLowerCase().equals("uri"))
			{
				notification.setURI(extras.getString(key));
			}
			else if (key.toLowerCase().equals("sound"))
			{
				notification.setSoundURL(extras.getString(key));
			}
			else if (key.toLowerCase().equals("image"))
			{
				notification.setImageURL(extras.getString(key));
			}
			
		}
	
		// The count goes up once per received push, whatever extras it carried.
		editor.putInt(NUM_MISSED_MESSAGE, numberOfMessages + 1);
		editor.commit();

		
		// The line and count are committed before this check, so a message that arrives while
		// isReceivePush is false gets no notification but is still returned later by clearMessage.
		Env.init(context);
		
		if (Env.isReceivePush)
		{
			Intent notificationIntent = null;
			if (Constants.USE_BOOK_STORE_LIST_V2)
				notificationIntent = new Intent(this, BookStoreListV2.class);
			else
				notificationIntent = new Intent(this, BookStoreList.class);
			
			// CLEAR_TOP with SINGLE_TOP reuses a list activity that is already running instead of
			// stacking a new one; the tapped message's URI travels in the NOTIFICATION_URI extra.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("NOTIFICATION_URI", notification.getURI());
			
			postNotification(notificationIntent, context, numberOfMessages + 1, notification);
		}
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		// Only logs; the missed-message count is not changed for messages GCM dropped.
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Received deleted messages notification ");
		
		
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Received error: " + errorId);
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": [Push] Received recoverable error: " + errorId);
		
		// Delegating keeps the base class's decision on whether to retry.
		return super.onRecoverableError(context, errorId);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected static void postNotification(Intent notificationIntent, Context context, int unreadCount, PushMessage pushMessageObj) {

		final SharedPreferences savedPreference = getSavedPreference(context);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT updates the extras of the existing
		// PendingIntent, so tapping opens with the latest message's URI.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,	notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// get String resources
		String moreNotificationString = context.getString(R.string.push_more_unread_msg);
		// "xxx" is replaced by a count: the first string gets unreadCount, the second unreadCount
		// - 5, so 8 unread gives 8 and 3.
		String moreUnreadMsgStr = context.getString(R.string.push_num_msg).replace("xxx", String.valueOf(unreadCount));
		String moreUnreadMsgStr2 = moreNotificationString.replace("xxx", String.valueOf(unreadCount - 5));
		
		// Default title: push_from_msg with xxx set to the count and yyy set to the app name.
		String oneMsgTitleStr = context.getString(R.string.push_from_msg).replace("xxx", String.valueOf(unreadCount)).replace("yyy", context.getText(R.string.app_name));
		String subject = oneMsgTitleStr;

		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		int lineCount = unreadCount;

		
		int i = 0;
		// At most the first five stored lines are added; with 8 unread, MessageLine0 to
		// MessageLine4 are added and then "...".
		if (lineCount > 5) lineCount = 5;	// at most 5 lines
		for ( ; i < lineCount; i ++)
		{
			inboxStyle.addLine(savedPreference.getString("MessageLine" + i, ""));
		}
		if (unreadCount > 5)
		{
			inboxStyle.addLine("...");
			inboxStyle.setBigContentTitle(moreUnreadMsgStr2);

		}
		else
		{
			inboxStyle.setBigContentTitle(moreUnreadMsgStr);
		}
		
		// A single unread message uses the payload's subject, several use multiple_subject; either
		// may hold the xxx and yyy placeholders, and a null or empty value keeps the default
		// title. Example: multiple_subject "xxx new in yyy" with 3 unread becomes "3 new in " plus
		// the app name.
		if (unreadCount == 1)
		{
			if (pushMessageObj.getSubject() != null && pushMessageObj.getSubject().length() > 0)
				subject  = pushMessageObj.getSubject().replace("xxx", String.valueOf(unreadCount)).replace("yyy", context.getText(R.string.app_name));
		} else {
			if (pushMessageObj.getMultipleSubject() != null && pushMessageObj.getMultipleSubject().length() > 0)
				subject  = pushMessageObj.getMultipleSubject().replace("xxx", String.valueOf(unreadCount)).replace("yyy", context.getText(R.string.app_name));
		}
		
		inboxStyle.setBigContentTitle(subject);
	
		
		// Below Jelly Bean the compat builder shows the subject and message as plain content text;
		// from Jelly Bean on, the platform builder adds max priority, the count through setNumber,
		// a large icon and a BigTextStyle holding the full message, which are API 16 calls.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(subject)
			.setContentText(pushMessageObj.getMessage())
			.setContentIntent(contentIntent)
			.setTicker(context.getString(R.string.push_short_new_msg))
			.setDefaults(Notification.DEFAULT_ALL);
			
			 notificationManager.notify(NOTIFICATION_NUMBER, builder.build());
		} else
		{
		
			Notification notification = new Notification.Builder(context)
				.setContentTitle(subject)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(context.getString(R.string.push_short_new_msg))
				.setPriority(Notification.PRIORITY_MAX)
				.setNumber(unreadCount)
				.setContentIntent(contentIntent)
				.setOngoing(false)
				.setStyle(new Notification.BigTextStyle().bigText(pushMessageObj.getMessage()))
				.build();
			
			notificationManager.notify(NOTIFICATION_NUMBER, notification);
		}

	}

	/**
	 * Builds a plain notification titled with the app name that opens Constants.loadingClass, is
	 * cancelled when tapped and adds sound and vibration; it is posted under id 0, apart from
	 * NOTIFICATION_NUMBER.
	 */
	private static void generateNotification(Context context, String message) {
	    int icon = R.drawable.ic_launcher;
	    long when = System.currentTimeMillis();
	    
	    NotificationManager notificationManager = (NotificationManager) context
	            .getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    String title = context.getString(R.string.app_name);
	    Intent notificationIntent = new Intent(context, Constants.loadingClass);
	 
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    PendingIntent intent =
	            PendingIntent.getActivity(context, 0, notificationIntent, 0);
	  
	    
	    Notification notification = new Notification.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setContentText(message)
		.setContentIntent(intent)
		.build();
	    
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;

	 
	    notificationManager.notify(0, notification);     
	 
	}
	
	

}
