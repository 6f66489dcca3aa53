package com.zenvator.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BaseActivity;

/**
 * Receives push broadcasts. Only plain messages are stored and notified; send errors, deletions
 * and unknown types are only logged.
 */
public class ExternalReceiver extends BroadcastReceiver {
	private static final String classTag = ExternalReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();

			// Get your GoogleCloudMessaging object
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

			// You can have multiple types of messages: gcm, send_error and
			// deleted
			String messageType = gcm.getMessageType(intent);
			if (Constants.keepLog) {
				Log.v(Constants.logTag, classTag + " notification size : " + bundle.size());
			}
			// isEmpty() forces the extras to be unparcelled before the type checks and the key
			// loop read them.
			if (!bundle.isEmpty()) { // has effect of unparcelling Bundle

				// If push send error, it will contain an error message
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					if (Constants.keepLog) {
						Log.v(Constants.logTag, classTag + " notification error : " + bundle.toString());
					}
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) { // If push deleted on server
					if (Constants.keepLog) {
						Log.v(Constants.logTag, classTag + " notification deleted on server : " + bundle.toString());
					}
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // If it was a normal
																							// message
					if (!BaseActivity.inBackground) {
						MessageReceivingService.saveToLog(bundle, context);
					} else {
						MessageReceivingService.saveToLog(bundle, context); // save message and post notification
					}
				} else {
					if (Constants.keepLog) {
						Log.v(Constants.logTag, classTag + " notification unknown type : " + messageType);
					}
				}
				// Every key is logged, whatever the message type. Values are read with getString,
				// so a non-string extra logs as null.
				for (String key : bundle.keySet()) {
					String msg = String.format("%s=%s", key, bundle.getString(key));
					if (Constants.keepLog) {
						Log.v(Constants.logTag, "notification :" + msg);
					}
				}
			} else {
				if (Constants.keepLog) {
					Log.v(Constants.logTag, classTag + " notification empty : " + bundle.toString());
				}
			}
			// The result code is set only when an intent arrived; a null intent leaves it
			// untouched.
			setResultCode(Activity.RESULT_OK);
		}

	}
}
