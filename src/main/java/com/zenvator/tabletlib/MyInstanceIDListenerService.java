/*
 * Responds to a registration token refresh. It fetches a new push token for the configured project
 * ID and stores it in User, then signals registrationHandler. The handler saves a "registered"
 * flag in the shared push preference file. It then starts a background thread that calls
 * User.login when the token has not been sent and a login was tried earlier. registered() lets
 * other code read that flag.
 */
package com.zenvator.tabletlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.zenvator.config.Constants;
import com.zenvator.unit.User;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String classTag= MyInstanceIDListenerService.class.getCanonicalName();
    private static final String PUSH_PREFERENCE = "PUSH_PREFERENCE";
    private static final String PUSH_REGISTERED = "PUSH_REGISTERED";



    @Override
    public void onTokenRefresh() {
        try {
            String instanceID = InstanceID.getInstance(this).getId();
            if (instanceID != null && instanceID.length() >= 0) {
                // getToken can block or throw. Any exception is logged by the catch below and
                // nothing is marked as registered.
                String token = InstanceID.getInstance(this).getToken(Constants.PUSH_NOTIFICATION_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                if (token != null && token.length() >= 0) {
                    Log.i(Constants.logTag, classTag + " - GCM Registration Token received");

                    User.setDeviceToken(token);
                    // Code 1000 is the only message the handler acts on.
                    registrationHandler.sendEmptyMessage(1000);
                }
            }
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
        }
    }

    public static SharedPreferences getSavedPreference(Context ctx)
    {
        int mode = Context.MODE_PRIVATE;
        // Mode 0 first, then MODE_MULTI_PROCESS above SDK 9. The file is the same one
        // MyGcmListenerService uses.
        SharedPreferences pref = ctx.getSharedPreferences(PUSH_PREFERENCE, 0);
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            mode = Context.MODE_MULTI_PROCESS;
            pref = ctx.getSharedPreferences(PUSH_PREFERENCE, mode);
        }
        return pref;
    }




    /**
     * Returns false until a token has been received and recorded.
     */
    public static boolean registered(Context context) {
        SharedPreferences pref = getSavedPreference(context);
        return pref.getBoolean(PUSH_REGISTERED, false);
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the service.
     */
    Handler registrationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 1000) {
                SharedPreferences pref = getSavedPreference(getApplicationContext());
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putBoolean(PUSH_REGISTERED, true);
                prefEditor.commit();

                // User.login runs on a new thread, not on the handler's thread.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (Constants.keepLog)
                        {
                            Log.v(Constants.logTag, classTag + ": [Push] User.hasSentDeviceToken() - " + User.hasSentDeviceToken() +", User.hasTriedLogin() -"+User.hasTriedLogin());
                        }
                        // Logs in again only when the token is still unsent and a login was tried
                        // earlier.
                        if (!User.hasSentDeviceToken() && User.hasTriedLogin())
                        {
                            User.login();
                        }
                    }
                };

                thread.start();
            }
        }
    };
}
