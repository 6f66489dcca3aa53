/*
 * Coordinates in-app purchases as one shared instance: it binds a BillingService when needed,
 * forwards support checks and purchase requests to it, and serves as that service's callback. When
 * signed purchase data arrives, verifyPurchase sends it to the server API on a worker thread. It
 * can show a result dialog through the main-thread dialogMsg handler, then confirms the
 * notification IDs with the billing service. Half a second later it tells every registered
 * BillingMgrCallback that billing finished. setActivity should come first, because the stored
 * activity is the context for each new BillingService and for its toasts.
 */
package com.zenvator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.utilities.PurchaseSecurity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class BillingManager implements BillingService.BillingCallback {

	private static final String classTag = BillingManager.class.getSimpleName();
	private static BillingManager instance;
	/**
	 * Set once, when the class is first loaded, so every nonce and verification call in this
	 * process uses the same timestamp.
	 */
	static long time = (new Date()).getTime();
	
	
	// Context
	private Activity activity = null;
	BillingService mBillingService;
	
	/**
	 * Set by requestPurchase, then overwritten on the verification thread with the
	 * developerPayload read from the signed data.
	 */
	private String currentPayload = "";
	
	/**
	 * Created on the first call and reused afterwards, so listeners and service state persist
	 * across activities.
	 */
	public static BillingManager getInstance() {
		
		if(instance==null)
			instance = new BillingManager();
		
		return instance;
	}
	
	/**
	 * Stores the new context, then tears down any current service connection so that later calls
	 * bind again.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		destroy();
	}
	
	/**
	 * Errors from unbinding or stopping are only logged, so teardown never throws to the caller.
	 */
	public void destroy() {
		
		if(mBillingService != null)
		{
			try {
				mBillingService.unbindMarketService();
				mBillingService.stopSelf();
			} catch(Exception e) {
				Log.e(Constants.logTag,"BillingManager"+"[ERROR] " + e.getMessage());
			}
		}
	}
	
	/**
	 * BillingService keeps its callback in a static field, which another instance may have
	 * replaced, so this puts this manager back as the receiver.
	 */
	public void resume() {
		
		if(mBillingService!=null)
			mBillingService.registerCallback(this);
	}
	
	List<BillingMgrCallback> callbackList = new ArrayList<BillingMgrCallback>();
	
	/**
	 * Message 1000 is sent, with a 500 ms delay, at the end of each verification. The handler is
	 * tied to the looper of the thread that creates the singleton, so listeners are called there
	 * and not on the worker thread.
	 */
	Handler finishBillingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 1000) {
				for(BillingMgrCallback bcb : callbackList) {
					bcb.finishBilling();
				}
			}
		}
	};
	
	public void registerCallback(BillingMgrCallback callback) {
		callbackList.add(callback);
	}
	
	public void unregisterCallback(BillingMgrCallback callback) {
		callbackList.remove(callback);
	}
	
	/**
	 * If there is no service or it reports unbound, a new one is created and bound. On a bind
	 * failure this shows a toast and returns false without asking the service.
	 */
	public boolean checkBillingSupported() {
		
		if (mBillingService == null || !mBillingService.isBinded())
		{
			mBillingService = new BillingService(activity, this);

			if (!mBillingService.bindMarketService()){
				Log.e(Constants.logTag,"BillingManager: CANNOT BIND MARKET");
				Toast.makeText(activity, "Cannot Bind Google Play", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		return mBillingService.checkBillingSupported();
	}
	
	/**
	 * Uses the same bind-if-needed step as checkBillingSupported, and records the payload before
	 * the request is sent.
	 */
	public boolean requestPurchase(String itemId, String payload) {

		if (mBillingService == null
				|| !mBillingService.isBinded()) {
			mBillingService = new BillingService(activity, this);

			if (!mBillingService.bindMarketService()){
				Log.e(Constants.logTag,"BillingManager: CANNOT BIND MARKET");
				Toast.makeText(activity, "Cannot Bind Google Play", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		currentPayload = payload;
		
		return mBillingService.requestPurchase(itemId, payload);
	}
	
	/**
	 * showPopup decides whether the success or failure dialog is posted. The broadcast path in
	 * BillingService always passes false.
	 */
	@Override
	public String[] verifyPurchase(final String signedData, final String signature, final boolean showPopup) {

		if(Constants.keepLog)
			Log.i(Constants.logTag,"BillingManager: signedData = " + signedData);
		if(Constants.keepLog)
			Log.i(Constants.logTag,"BillingManager: signature = " + signature);

		final List<String> notificationIDs = new ArrayList<String>();

		Thread thread = new Thread() {
			@Override
			public void run() {
				APIResult apiResult = new APIResult();

				try {
					JSONObject jsonObj = new JSONObject(signedData);
					// Reads developerPayload and turns each "%2C" back into a comma. If the JSON
					// cannot be parsed, the payload from the last requestPurchase is sent instead.
					currentPayload = jsonObj.getString("developerPayload").replace("%2C",",");
					
				} catch (Exception e) {
					Log.e(Constants.logTag, "Exception: "+e.getMessage());
				}
				
				// The outcome is read afterwards from apiResult.resultID, apiResult.resultMsg and
				// the notificationIDs list passed in here.
				API.verifyGooglePayment(signedData, signature, time, notificationIDs, currentPayload, apiResult);
				String[] notificationIDsArr = notificationIDs.toArray(new String[notificationIDs.size()]);

				// Any resultID other than "2000" takes the failure branch (dialog code 1001). Only
				// "2000" posts code 1002 and calls finishAllPurchase.
				if (!apiResult.resultID.equals("2000")) {
					Bundle b = new Bundle();
					Message m = new Message();

					// Verify Fail
					b.putString("Message",apiResult.resultMsg);   
					m.setData(b);
					m.what = 1001;   
                    
					if(showPopup)
                		dialogMsg.sendMessage(m);
				}
				else {
					Bundle b = new Bundle();
					Message m = new Message();
					b.putString("Message",apiResult.resultMsg);  
					m.setData(b);
					m.what = 1002;   
                    
					if(showPopup)
						dialogMsg.sendMessage(m);
					
					PurchaseSecurity.getInstance().finishAllPurchase();
				}
				
				// Notifications are confirmed in both the success and failure branches, using the
				// IDs collected by the API call.
				if(mBillingService!=null)
					mBillingService.confirmNotification(notificationIDsArr);
				
				// The finish signal follows the dialog message, so listeners learn of completion
				// after the result dialog is queued.
				finishBillingHandler.sendEmptyMessageDelayed(1000, 500);
			}
		};
		
		thread.start();

		return notificationIDs.toArray(new String[notificationIDs.size()]);
	}
	
	@Override
	public long getNonce() {
		// Example: if time were 123456 and seed1 × seed2 were 1000, the nonce would be 456.
		// Because time never changes, the nonce is the same on every call.
		return time % (Long.valueOf(Constants.seed1) * Long.valueOf(Constants.seed2));
	}

	/**
	 * Passes the service's UI refresh to every registered listener, in the order they registered.
	 */
	@Override
	public void updateUI() {
		for(BillingMgrCallback cb : callbackList) {
			cb.updateUI();
		}
	}

	/**
	 * Shows the error dialog only when showDialog is true and there is a current activity.
	 * Listeners always receive the same flag, so they can decide for themselves.
	 */
	@Override
	public void paymentError(boolean showDialog) {
		
		Activity activity = BaseActivity.getCurrentActivity();
		if(activity != null && showDialog) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			// set title
			alertDialogBuilder.setTitle(R.string.error_header);

			// set dialog message
			alertDialogBuilder
			.setMessage(R.string.purchase_error)
			.setPositiveButton(activity.getString(R.string.button_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		
		for(BillingMgrCallback cb : callbackList) {
			cb.paymentError(showDialog);
		}
	}
	
	/**
	 * Prefers the current activity, but falls back to the stored one when the current one is
	 * missing, finishing or the task root. It shows nothing if neither can host a dialog. Code
	 * 1001 gets the error title and 1002 the success title.
	 */
	Handler dialogMsg = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			Activity activity = BaseActivity.getCurrentActivity();
	    	if(activity==null || activity.isFinishing() || activity.isTaskRoot())
	    		activity = BillingManager.this.activity;
	    	
	    	if(activity==null || activity.isFinishing())
	    		return;
	    	
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			// set title
			if(msg.what==1001)
				alertDialogBuilder.setTitle(R.string.error_header);
			else if(msg.what==1002)
				alertDialogBuilder.setTitle(R.string.purchase_success);

			// set dialog message
			alertDialogBuilder
			.setMessage(msg.getData().getString("Message"))
			.setPositiveButton(activity.getString(R.string.button_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});

			// create alert dialog
			
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

	};
	
	private static class VerifyPurchaseThread extends Thread {
		
        CountDownLatch latch;
        
        String signedData;
        String signature;
        APIResult apiResult;
        List<String> notificationIDs;
        
        
        public VerifyPurchaseThread(CountDownLatch latch, String signedData, String signature
        		, APIResult apiResult, List<String> notificationIDs) {
        	
        	this.latch = latch;
        	this.signedData = signedData;
			this.signature = signature;
			this.apiResult = apiResult;
			this.notificationIDs = notificationIDs;
        }
	}
	
	/**
	 * Listener contract for screens. finishBilling arrives through finishBillingHandler after each
	 * verification, whatever its outcome.
	 */
	public interface BillingMgrCallback {

		/**
		 * update display UI according to data been updated.
		 * */
		 public void updateUI();
		
		/**
		 * Handle errors caused by Android Market requests.
		 *
		 */
		public void paymentError(boolean showDialog);
		
		/**
		 * Handle finish payment.
		 *
		 */
		public void finishBilling();
		
	}
}
