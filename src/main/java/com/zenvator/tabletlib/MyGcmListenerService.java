/*
 * Handles incoming push messages. Each message body is stored in shared preferences under the key
 * "MessageLine" plus an index, and a counter records how many are stored. All messages are shown
 * in one notification that is updated in place. The flow runs from onMessageReceived to onMessage,
 * which copies the bundle into a PushMessage and stores the line, and then to postNotification,
 * which builds an inbox view from the stored lines. clearMessage reads the stored lines back,
 * cancels the notification and resets the counter.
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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenvator.config.Constants;
import com.zenvator.push.PushMessage;
import com.zenvator.utilities.Env;

public class MyGcmListenerService extends GcmListenerService {
    private static final String classTag = MyGcmListenerService.class.getCanonicalName();
    /**
     * A fixed ID, so each new post replaces the previous notification instead of adding another
     * one.
     */
    public final static int NOTIFICATION_NUMBER = 1337;
    private static final String PUSH_PREFERENCE = "PUSH_PREFERENCE";
    private static final String NUM_MISSED_MESSAGE = "num_of_missed_messages";

    /**
     * Opens the preference file in mode 0 (private). Above SDK 9 it reopens the file with
     * MODE_MULTI_PROCESS so that other processes see changes. MyInstanceIDListenerService opens
     * the same file name.
     */
    public static SharedPreferences getSavedPreference(Context ctx) {
        int mode = Context.MODE_PRIVATE;
        SharedPreferences pref = ctx.getSharedPreferences(PUSH_PREFERENCE, 0);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            mode = Context.MODE_MULTI_PROCESS;
            pref = ctx.getSharedPreferences(PUSH_PREFERENCE, mode);
        }
        return pref;
    }

    public static String clearMessage(Context context) {
        String str="";
        SharedPreferences pref = getSavedPreference(context);
        int num_of_messages = pref.getInt(NUM_MISSED_MESSAGE, 0);
        if (num_of_messages > 0) {

            String s = "";
            if (num_of_messages > 1)
                s = "s";

            if (Constants.keepLog) {
                Log.i("onResume", "missed " + num_of_messages + " message" + s);
            }
            for (int i = 0; i < num_of_messages; i++) {
                str = str+pref.getString("MessageLine" + i, "")+"\n";
            }
            //clear missed message, missed message is stored by using Shared preference
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_NUMBER);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putInt(NUM_MISSED_MESSAGE, 0);
            prefEditor.commit();

            return str;
        }
        return "";
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Read here only for logging; onMessage parses the full bundle.
        String message = data.getString("message");

        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag+" - From: " + from);

        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag+" - Message: " + message);
        }

        if (from.startsWith("/topics/")) {
        }

        onMessage(getApplicationContext(), data);
    }

    protected void onMessage(Context context, Bundle intent) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": [Push] Received message ");
        }
        SharedPreferences pref = getSavedPreference(context);
        SharedPreferences.Editor prefEditor = pref.edit();

        // The current count is the index for this message's line, so the first message goes to
        // MessageLine0 and the counter then becomes 1.
        int num_of_messages = pref.getInt(NUM_MISSED_MESSAGE, 0);

        PushMessage pushMessage = new PushMessage();

        for (String key : intent.keySet()) {

            String value = String.format("%s=%s", key,intent.getString(key));
            if (Constants.keepLog) {
                Log.v(Constants.logTag, classTag + ": [Push] notification "+value);
            }
            // Keys are matched case-insensitively, and unrecognised keys are ignored.
            if (key.toLowerCase().equals("subject")) {
                pushMessage.setSubject(intent.getString(key));
            } else if (key.toLowerCase().equals("multiple_subject")){
                pushMessage.setMultipleSubject(intent.getString(key));
            } else if (key.toLowerCase().equals("message")) {

                pushMessage.setMessage(intent.getString(key));
                // Only the message body is stored for the inbox view. If the bundle has no message
                // key, the counter still goes up and that index has no stored line, so it shows as
                // "".
                prefEditor.putString("MessageLine" + num_of_messages, intent.getString(key));
            } else if (key.toLowerCase().equals("uri")){
                pushMessage.setURI(intent.getString(key));
            } else if (key.toLowerCase().equals("sound")) {
                pushMessage.setSoundURL(intent.getString(key));
            } else if (key.toLowerCase().equals("image")) {
                pushMessage.setImageURL(intent.getString(key));
            }

        }

        num_of_messages++;

        prefEditor.putInt(NUM_MISSED_MESSAGE, num_of_messages);
        // commit writes synchronously, so postNotification reads the new line and count from the
        // same preferences.
        prefEditor.commit();

        // Env is initialised before isReceivePush is read. Messages are counted and stored even
        // when no notification is shown.
        Env.init(context);
        if (Env.isReceivePush) {
            Intent notificationIntent = null;
            if (Constants.USE_BOOK_STORE_LIST_V2) {
                notificationIntent = new Intent(this, BookStoreListV2.class);
            } else {
                notificationIntent = new Intent(this, BookStoreList.class);
            }
            // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the list screen to
            // the front instead of stacking a new one. NOTIFICATION_URI is null when the push had
            // no uri key.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("NOTIFICATION_URI", pushMessage.getURI());
            postNotification(notificationIntent, context, num_of_messages, pushMessage);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected static void postNotification(Intent notificationIntent, Context context, int num_of_messages, PushMessage pushMessage) {


        SharedPreferences pref = getSavedPreference(context);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap carries the URI of the latest message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        int num_of_show_message=5;
        if (num_of_messages>num_of_show_message) {

        } else {
            num_of_show_message = num_of_messages;
        }

        for (int i=0;i<num_of_show_message;i++) {
            inboxStyle.addLine(pref.getString("MessageLine"+i, ""));
        }

        String message_title="";
        if (num_of_messages>num_of_show_message) {
            inboxStyle.addLine("...");
            // With 7 messages and 5 shown, "xxx" becomes "2".
            message_title=context.getString(R.string.push_more_unread_msg).replace("xxx", String.valueOf(num_of_messages-num_of_show_message));
        } else {
            message_title=context.getString(R.string.push_num_msg).replace("xxx", String.valueOf(num_of_messages));
        }

        // Sets the title to push_from_msg, with xxx as the total count and yyy as the app name. A
        // non-empty subject from the push replaces it below.
        message_title = context.getString(R.string.push_from_msg).replace("xxx", String.valueOf(num_of_messages)).replace("yyy", context.getText(R.string.app_name));

        // A single message uses subject and several use multiple_subject, both with the same
        // xxx/yyy placeholders.
        if (num_of_messages==1) {
            if (pushMessage.getSubject() != null && pushMessage.getSubject().length() > 0)
                message_title = pushMessage.getSubject().replace("xxx", String.valueOf(num_of_messages)).replace("yyy", context.getText(R.string.app_name));
        } else {
            if (pushMessage.getMultipleSubject() != null && pushMessage.getMultipleSubject().length() > 0)
                message_title = pushMessage.getMultipleSubject().replace("xxx", String.valueOf(num_of_messages)).replace("yyy", context.getText(R.string.app_name));
        }

        inboxStyle.setBigContentTitle(message_title);

        Notification notification = null;
        // Below API 16 the notification shows only the latest message text. From API 16 it uses
        // the inbox style with a count badge and maximum priority.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context);
            b.setSmallIcon(R.drawable.ic_launcher);
            b.setContentTitle(message_title);
            b.setContentText(pushMessage.getMessage());
            b.setContentIntent(resultPendingIntent);
            b.setTicker(context.getString(R.string.push_short_new_msg));
            b.setDefaults(Notification.DEFAULT_ALL);
            notification = b.build();
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context);
            b.setContentTitle(message_title);
            b.setWhen(System.currentTimeMillis());
            b.setSmallIcon(R.drawable.ic_launcher);
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            b.setDefaults(Notification.DEFAULT_ALL);
            b.setTicker(context.getString(R.string.push_short_new_msg));
            b.setPriority(Notification.PRIORITY_MAX);
            b.setNumber(num_of_messages);
            b.setContentIntent(resultPendingIntent);
            b.setOngoing(false);
            b.setStyle(inboxStyle);

            notification = b.build();
        }
        nm.notify(NOTIFICATION_NUMBER, notification);
    }

    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, String message) {
            int icon = R.drawable.ic_launcher;
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.app_name);

            Intent notificationIntent = new Intent(context, Constants.loadingClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // set intent so it does not start a new activity
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            Notification.Builder b = new Notification.Builder(context);
            b.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent);
            Notification notification = b.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(0, notification);
    }


}
