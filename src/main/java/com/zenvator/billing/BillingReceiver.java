/*
 * Turns billing broadcasts into start commands for BillingService. A response-code broadcast
 * becomes ACTION_UPDATE_UI with its request ID and code, a notify broadcast becomes
 * ACTION_GET_PURCHASE_INFORMATION with its notification ID, and a purchase-state change becomes
 * ACTION_VERIFY_PURCHASE with signed data and signature. Unrecognized actions are logged and
 * dropped without starting the service.
 */
package com.zenvator.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;

public class BillingReceiver extends BroadcastReceiver {

    String classTag = BillingReceiver.class.getSimpleName();
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if(Constants.keepLog)
            Log.i("reader24", "BillingReceiver - onReceive: "+action);
        
        Intent intService = new Intent(context, BillingService.class);
        
        if(action.equals(Constants.ACTION_RESPONSE_CODE)) {
            // Read here only for logging. A missing request ID defaults to -1, and a missing code
            // defaults to RESULT_ERROR's ordinal.
            long requestId = intent.getLongExtra(Constants.INAPP_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(Constants.INAPP_RESPONSE_CODE,
                    Enumeration.BillingResponseCode.RESULT_ERROR.ordinal());
            
            if(Constants.keepLog)
                Log.v(Constants.logTag, classTag+": RequestID = " + requestId
                        + ", Response Code = " + responseCode + ", " + Enumeration.BillingResponseCode.valueOf(responseCode));
            
            intService.setAction(Constants.ACTION_UPDATE_UI);
            
            // The extras are read again with the same defaults, so the service receives exactly
            // the values that were logged.
            intService.putExtra(Constants.INAPP_REQUEST_ID, intent.getLongExtra(Constants.INAPP_REQUEST_ID, -1));
            intService.putExtra(Constants.INAPP_RESPONSE_CODE, intent.getIntExtra(Constants.INAPP_RESPONSE_CODE,
                        Enumeration.BillingResponseCode.RESULT_ERROR.ordinal()));
        }
        else if(action.equals(Constants.ACTION_NOTIFY)) {

            intService.setAction(Constants.ACTION_GET_PURCHASE_INFORMATION);
            intService.putExtra(Constants.NOTIFICATION_ID, intent.getStringExtra(Constants.NOTIFICATION_ID));
        }
        else if(action.equals(Constants.ACTION_PURCHASE_STATE_CHANGED)) {
            
            intService.setAction(Constants.ACTION_VERIFY_PURCHASE);
            intService.putExtra(Constants.INAPP_SIGNED_DATA, intent.getStringExtra(Constants.INAPP_SIGNED_DATA));
            intService.putExtra(Constants.INAPP_SIGNATURE, intent.getStringExtra(Constants.INAPP_SIGNATURE));
        }
        else {
            // Unrecognized Action
            if(Constants.keepLog)
                Log.e(Constants.logTag, classTag+": unexpected action: " + action);

            // Returning here keeps an unrecognized broadcast from starting the service with no
            // action set.
            return;
        }
        
        // One service start per recognized broadcast; the service gets it through onStart and
        // handleCommand.
        context.startService(intService);
    }
}
