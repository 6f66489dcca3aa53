package com.zenvator.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BookStoreList;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;

import java.io.IOException;

/**
 * Registers for push on first launch and keeps a count of unread messages in preferences. All
 * unread messages are shown as one notification.
 */
public class MessageReceivingService extends Service {
	private static final String classTag = MessageReceivingService.class.getName();
	private static final String PUSH_PREFERENCE = "PUSH_PREFERENCE";
	private static final String NUM_MISSED_MESSAGE = "num_of_missed_messages";
	private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	private static final String REGISTRATION_TOKEN = "REGISTRATION_TOKEN";
	/**
	 * Every push notification uses this ID, so each new one replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_NUMBER = 1337;
	public static SharedPreferences savedValues;
	private GoogleCloudMessaging gcm;
	AsyncTask<Void, Void, Void> mRegisterTask;
	public static String token = "";

	/**
	 * Creates the preferences handle once and reuses it afterwards. MODE_MULTI_PROCESS is
	 * requested only above API 9.
	 */
	public static void initSavedPreference(Context context) {
		if (savedValues == null) {
			if (Build.VERSION.SDK_INT > 9) {
				savedValues = context.getSharedPreferences(PUSH_PREFERENCE, Activity.MODE_MULTI_PROCESS);
			} else {
				savedValues = context.getSharedPreferences(PUSH_PREFERENCE, Activity.MODE_PRIVATE);
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		initSavedPreference(this);
		gcm = GoogleCloudMessaging.getInstance(getBaseContext());
		SharedPreferences savedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean firstlaunch = savedPref.getBoolean(FIRST_LAUNCH, true);
		// The first-launch flag is cleared only after registration succeeds, so a failed
		// registration is retried on the next onCreate.
		if (firstlaunch) {
			register();
		} else {

			// It has been launched before, do not register again
			token = savedPref.getString(REGISTRATION_TOKEN, "");
			if (Constants.keepLog) {
				Log.v(Constants.logTag, "Push Notification Reg ID : " + token);
			}
			// 2000: send the device token
			registrationHandler.sendEmptyMessage(2000);

		}

	}

	/**
	 * Returns every saved line, each ending in "\n", then cancels the notification and resets the
	 * count to 0. Returns "" when the count is 0 or less. Stored lines are left in place and get
	 * overwritten from index 0.
	 */
	public static String clearMessage(Context mContext) {
		initSavedPreference(mContext);
		int num = savedValues.getInt(NUM_MISSED_MESSAGE, 0); // get number of saved message
		String toPrint = "";
		if ((num > 0)) {
			// We have some messages - get all of them
			String plural = "s";
			if (num == 1) {
				plural = "";
			}
			if (Constants.keepLog) {
				Log.i("onResume", "missed " + num + " message" + plural);
			}
			for (int inc = 0; inc < num; inc++) {
				toPrint += savedValues.getString("MessageLine" + inc, "") + "\n";
			}

			// clear number of missed message and notifications
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_NUMBER);

			SharedPreferences.Editor ed = savedValues.edit();
			ed.putInt(NUM_MISSED_MESSAGE, 0);
			ed.commit();
		}
		return toPrint;
	}

	// This method gets triggered in the ExternalReceiver, once we receive a new message
	// We then save it to the preferences before posting it to notification manager
	protected static void saveToLog(Bundle bundle, Context context) {
		// The current count is used as the line index, so lines land at MessageLine0, 1, 2… until
		// clearMessage resets it.
		initSavedPreference(context);
		SharedPreferences.Editor ed = savedValues.edit();
		int num = savedValues.getInt(NUM_MISSED_MESSAGE, 0);

		// create a push notification object for the current pushnotification
		com.zenvator.push.PushMessage message = new com.zenvator.push.PushMessage();
		for (String key : bundle.keySet()) {
			String msg = String.format("%s=%s", key, bundle.getString(key));

			// Keys are matched case-insensitively and unknown keys are ignored. Only "message" is
			// stored as a line, so a bundle without it still raises the count but leaves that
			// index unset.
			if (key.toLowerCase().equals("subject")) {
				message.setSubject(bundle.getString(key));
			} else if (key.toLowerCase().equals("multiple_subject")) {
				message.setMultipleSubject(bundle.getString(key));
			} else if (key.toLowerCase().equals("message")) {
				message.setMessage(bundle.getString(key));
				ed.putString("MessageLine" + num, bundle.getString(key));
			} else if (key.toLowerCase().equals("uri")) {
				message.setURI(bundle.getString(key));
			} else if (key.toLowerCase().equals("sound")) {
				message.setSoundURL(bundle.getString(key));
			} else if (key.toLowerCase().equals("image")) {
				message.setImageURL(bundle.getString(key));
			}
		} // save the new number of missed messages
		// The count rises even when Env.isReceivePush is false. Those messages are kept for
		// clearMessage but no notification is posted.
		ed.putInt(NUM_MISSED_MESSAGE, ++num);
		ed.commit();

		Env.init(context);
		if (Env.isReceivePush) {
			Intent notificationIntent;
			if (Constants.USE_BOOK_STORE_LIST_V2) {
				notificationIntent = new Intent(context, BookStoreListV2.class);
			} else {
				notificationIntent = new Intent(context, BookStoreList.class);
			}
			// With CLEAR_TOP plus SINGLE_TOP, a running list screen is reused and gets the URI
			// through onNewIntent.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("NOTIFICATION_URI", message.getURI());
			postNotification(notificationIntent, context, num, message);
		}
	}

	/**
	 * Rebuilds the single notification from the stored lines. Request code 0 with
	 * FLAG_UPDATE_CURRENT gives one shared PendingIntent, and its URI extra is replaced by the
	 * latest message's.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected static void postNotification(final Intent notificationIntent, Context context, int num,
				com.zenvator.push.PushMessage message) {

		// Function is used to update num of notifications posted
		NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

		// This is the intent, which the service sends the user to, upon clicking the notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		int inboxstylenum = num;
		// The inbox lists at most the first five stored lines. With 8 messages it shows five
		// lines, then "...", and the summary "3 more...".
		if (num > 5) {
			inboxstylenum = 5;
		}
		for (int inc = 0; inc < inboxstylenum; inc++) {
			inboxStyle.addLine(savedValues.getString("MessageLine" + inc, ""));
		}
		if (num > 5) {
			inboxStyle.addLine("...");
			inboxStyle.setSummaryText((num - 5) + " more...");
		} else {
			inboxStyle.setSummaryText(num + " messages");
		}

		inboxStyle.setBigContentTitle(num + " News from " + context.getText(R.string.app_name));

		// Below API 16 the notification has no content intent, inbox style or number.
		if (Build.VERSION.SDK_INT < 16) {
			// For Gingerbread OS Builder
			Notification notification = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(num + " News from " + context.getText(R.string.app_name))
						.setContentText(message.getMessage()).build();
			notificationManager.notify(NOTIFICATION_NUMBER, notification);

		} else { // For JellyBean OS builder

			Notification notification = new NotificationCompat.Builder(context)
						.setContentTitle(num + " News from " + context.getText(R.string.app_name))
						.setContentText(message.getMessage()).setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.welcome_logo)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
						.setDefaults(Notification.DEFAULT_ALL).setTicker("New Message Alert!")
						.setPriority(Notification.PRIORITY_MAX).setStyle(inboxStyle).setNumber(num)
						.setContentIntent(contentIntent).setOngoing(false).build();
			// Update all the new notifications received
			notificationManager.notify(NOTIFICATION_NUMBER, notification);
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Unregisters first so a fresh token is requested. On IOException the old token and the
	 * first-launch flag stay as they were.
	 */
	private void register() {
		// Register for a registration ID
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... args) {
				try {
					gcm.unregister();
					token = gcm.register(Constants.PUSH_NOTIFICATION_PROJECT_ID);

					// 1000: store the new token, then send it
					registrationHandler.sendEmptyMessage(1000);
				} catch (IOException ex) {

					Log.i("Registration Error", ex.getMessage());

				}
				return true;
			}
		};
		task.execute(null, null, null);
	}

	public static void sendToApp(Bundle bundle, Context context) {
	}

	/**
	 * Bound to the thread that constructs the service, the main thread, so the 1000 message sent
	 * from the background task is handled there. 1000 stores the token and then sends 2000; 2000
	 * tries to send it.
	 */
	Handler registrationHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1000) {
				// this is only triggered the first time the application is launched
				SharedPreferences savedPref = PreferenceManager.getDefaultSharedPreferences(MessageReceivingService.this); 
				SharedPreferences.Editor editor = savedPref.edit();
				editor.putBoolean(FIRST_LAUNCH, false);
				editor.putString(REGISTRATION_TOKEN, token);
				editor.commit();
				if (Constants.keepLog) {
					Log.v(Constants.logTag, "Push Notification Reg ID : " + token);
				}
				
				//then pass the message to the handler again to send the token
				registrationHandler.sendEmptyMessage(2000);
			} else if(msg.what == 2000) {
				// Send the device token every time the service is created
				Thread t = new Thread() {
					public void run() {
						// Runs on its own thread, off the handler's main thread. Sending happens
						// only after a login attempt and only if the token was not yet sent.
						if (!User.hasSentDeviceToken() && User.hasTriedLogin()) {
							//if the device token hasn't been sent, and
							// user has tried to log in, then try to send device token
							User.login();
						}
					}					
				};
				t.start();
			}
		};
	};
}
