/*
 * Wraps the Android Market in-app billing binder. Each request is a Bundle from makeRequestBundle
 * carrying the method name, API version 1 and package name, sent synchronously through mService,
 * and it succeeds only if the response code equals RESULT_OK's ordinal. The system creates
 * instances when BillingReceiver starts the service, and BillingManager creates them directly with
 * an activity as context. All instances share the static binder and the static callback.
 * handleCommand sends receiver commands to a purchase-information request, to
 * callback.verifyPurchase, or to the UI-refresh and error callbacks.
 */
package com.zenvator.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;

/**
 * This class is the base of In-app Billing service.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * Used when the system starts the service for commands from BillingReceiver.
	 */
	public BillingService() { }
	
	/**
	 * attachBaseContext gives bindService, getPackageName and startIntentSender a working context,
	 * because the system never sets one up for this directly built instance.
	 */
	public BillingService(Context ctx, BillingCallback cb) {
	    callback = cb;
	    attachBaseContext(ctx);
	} 
	
	/**
	 * The field is static, so this replaces the callback for every instance, including those the
	 * system starts.
	 */
	public void registerCallback(BillingCallback cb) {
		callback = cb;
	}
	
    public interface BillingCallback {
    	
    	/**
    	 * update display UI according to data been updated.
    	 * */
    	 public void updateUI();
    	
       /**
         * Verify the signed purchase data and return the notification IDs.
         *
         */
        public String[] verifyPurchase(final String signedData,
                final String signature, final boolean check);

        /**
         * Handle errors caused by Android Market requests.
         *
         */
        public void paymentError(boolean showDialog);
        
        /**
         * Get nonce for requests.
         *
         */
        public long getNonce();
    }
    
	/**
	 * The Android Market in-app billing service.
	 */
	private static IMarketBillingService mService;
	
	String logTag = "reader24";
	String classTag = BillingService.class.getSimpleName();
	/**
	 * Per instance, and set only from bindService's return value. isBinded() also requires the
	 * shared binder.
	 */
	private boolean isBinded = false;
	
	/** Callback shared by all service instances. */
	static BillingCallback callback;
	
	/**
	 * On a RemoteException or any other failure, the binder is cleared. isBinded() then returns
	 * false, and BillingManager creates and binds a new service on its next call.
	 */
	public boolean checkBillingSupported() {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		
		try {
            Bundle response = mService.sendBillingRequest(request);
            
            if(response.getInt(Constants.BILLING_RESPONSE_RESPONSE_CODE) == Enumeration.BillingResponseCode.RESULT_OK.ordinal())
                return true;
            else
                return false;
        }
        catch (RemoteException e) {
            Log.e(logTag, classTag+": remote billing service crashed");
            mService = null;
        }
		catch(Exception e) {
			Log.e(logTag, classTag+": billing service crashed");
            mService = null;
		}
		
        return false;
	}
	
	/**
	 * If no PendingIntent comes back, this returns false without showing any UI. Otherwise the
	 * checkout UI is launched before the response code is checked, so it can appear even when
	 * false is returned.
	 */
	public boolean requestPurchase(String itemId, String payload) {
	
    	Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString(Constants.BILLING_REQUEST_ITEM_ID, itemId);
        request.putString(Constants.BILLING_REQUEST_DEVELOPER_PAYLOAD, payload);
        
        try {
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = (PendingIntent) response.getParcelable(Constants.BILLING_RESPONSE_PURCHASE_INTENT);
            if(pendingIntent == null) {
                Log.e(logTag, classTag+": Error with requestPurchase");
                return false;
            }
            
            long requestId = response.getLong(Constants.BILLING_RESPONSE_REQUEST_ID, Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
            if(Constants.keepLog)
                Log.v(logTag, classTag+": requestPurchase("+itemId+") - " + requestId);
            
            startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
            
            if(response.getInt(Constants.BILLING_RESPONSE_RESPONSE_CODE) == Enumeration.BillingResponseCode.RESULT_OK.ordinal()) {
                return true;
            }
            else
                return false;
        } catch (Exception e) {
            Log.e(logTag, classTag+": Error starting activity ", e);
        }
        
        return false;
    }
    
    /**
     * Needs a non-null callback for the nonce, which handleCommand checks before dispatching. Only
     * the one given notification ID is sent.
     */
    public boolean getPurchaseInformation(String notifyID) {
        
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong(Constants.BILLING_REQUEST_NONCE, callback.getNonce());
        request.putStringArray(Constants.BILLING_REQUEST_NOTIFY_IDS, new String[] { notifyID });
        
        try {
            Bundle response = mService.sendBillingRequest(request);
            long requestId = response.getLong(Constants.BILLING_RESPONSE_REQUEST_ID, Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
            if(Constants.keepLog)
                Log.v(logTag, classTag+": getPurchaseInformation - " + requestId);
            
            if(response.getInt(Constants.BILLING_RESPONSE_RESPONSE_CODE) == Enumeration.BillingResponseCode.RESULT_OK.ordinal())
                return true;
            else
                return false;
        } catch (Exception e) {
            Log.e(logTag, classTag+": Error starting activity ", e);
        }
        
        return false;
    }
    
    /**
     * The array is sent as given, so an empty array sends a request with no IDs.
     */
    public boolean confirmNotification(String[] notifyID) {
        
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray(Constants.BILLING_REQUEST_NOTIFY_IDS, notifyID);
        
        try {
            Bundle response = mService.sendBillingRequest(request);
            
            long requestId = response.getLong(Constants.BILLING_RESPONSE_REQUEST_ID, Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
            if(Constants.keepLog)
            	Log.v(logTag, classTag+": confirmNotification - " + requestId);
            
            
            if(response.getInt(Constants.BILLING_RESPONSE_RESPONSE_CODE) == Enumeration.BillingResponseCode.RESULT_OK.ordinal())
                return true;
            else
                return false;
        } catch (Exception e) {
            Log.e(logTag, classTag+": Error starting activity ", e);
        }
        
        return false;
    }
    
    protected Bundle makeRequestBundle(String method) {

        Bundle request = new Bundle();
        request.putString(Constants.BILLING_REQUEST_METHOD, method);
        request.putInt(Constants.BILLING_REQUEST_API_VERSION, 1);
        request.putString(Constants.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
        
        return request;
    }
	
	/**
	 * A null intent is ignored, so restarts with no command do nothing.
	 */
	@Override
    public void onStart(Intent intent, int startId) {
        if(intent != null)
            handleCommand(intent, startId);
    }
    
    /***
     * Handles the commands forwarded by BillingReceiver.
     * 
     * Request Type:
     * - ACTION_GET_PURCHASE_INFORMATION
     * - ACTION_VERIFY_PURCHASE
     * - ACTION_UPDATE_UI
     * @param intent
     * @param startId
     */
    public void handleCommand(Intent intent, int startId) {

        String action = intent.getAction();
        
    	// Without a callback the command is dropped, because verification and UI handling both go
    	// through it.
    	if(callback == null || intent == null || action == null)
    	{
            return;
        }
        
        if(Constants.keepLog)
            Log.i(logTag, classTag+"BillingReceiver - handleCommand "+ action);
            
        if(action.equals(Constants.ACTION_GET_PURCHASE_INFORMATION)) {
            getPurchaseInformation(intent.getStringExtra(Constants.NOTIFICATION_ID));
        }
        else if(action.equals(Constants.ACTION_VERIFY_PURCHASE)) {
            final String mSignedData = intent.getStringExtra(Constants.INAPP_SIGNED_DATA);
            final String mSignature = intent.getStringExtra(Constants.INAPP_SIGNATURE);
            
            // Passing false means purchases verified from broadcasts show no result dialog.
            // Listeners still get finishBilling.
            callback.verifyPurchase(mSignedData, mSignature, false);
        }
        else if(action.equals(Constants.ACTION_UPDATE_UI)) {

            long requestId = intent.getLongExtra(Constants.INAPP_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(Constants.INAPP_RESPONSE_CODE,
                    Enumeration.BillingResponseCode.RESULT_ERROR.ordinal());
            
            if(Constants.keepLog)
                Log.v(logTag, classTag+": RequestID = " + requestId
                        + ", Response Code = " + responseCode + ", " + Enumeration.BillingResponseCode.valueOf(responseCode));
            
            // RESULT_OK needs nothing here, because the purchase arrives later through a
            // purchase-state broadcast. Any other code refreshes the UI and reports an error, with
            // the dialog suppressed only for a user cancel.
            if(responseCode != Enumeration.BillingResponseCode.RESULT_OK.ordinal()) {
                callback.updateUI();
                if(responseCode == Enumeration.BillingResponseCode.RESULT_USER_CANCELED.ordinal())
                    callback.paymentError(false);
                else
                    callback.paymentError(true);
            }
        }
	}
    
	/**
	 * Binds to the MarketBillingService and returns true if the bind
	 * succeeded.
	 *
	 * @return true if the bind succeeded; false otherwise
	 */
	public boolean bindMarketService(){
		try {
		    // A true result only means the bind was started. mService is filled later in
		    // onServiceConnected, and until then isBinded() stays false.
		    isBinded = bindService(new Intent(Constants.MARKET_BILLING_SERVICE_ACTION), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
		    Log.e(logTag, classTag+": Security exception: " + e);
		    isBinded = false;
		}
		
		return isBinded;
	}
	
    /**
     * Unbinds from the MarketBillingService. Call this once you are done with
     * the service.
     *
     */
	public void unbindMarketService() {
        // unbindService throws IllegalArgumentException when this instance is not bound; ignoring
        // it lets destroy run at any time.
        try {
        	unbindService(this);
        } catch (IllegalArgumentException e) {
        	
        }
    }
	
    /**
     * Keeps the Market billing interface while connected and drops it on
     * disconnect.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
    
    public boolean isBinded() {
        // Both the bind flag and the shared binder must be present, so a connection dropped by the
        // system counts as unbound.
        return isBinded==true && mService!=null;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service; it works only through start
		// commands.
		return null;
	}
}
