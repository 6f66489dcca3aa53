/*
 * Callers must call startSetup and wait for its listener before anything else: launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync throw until setup has succeeded, and they and startSetup
 * throw once dispose has run. A purchase flow spans two calls. launchPurchaseFlow records the
 * request code, item type and listener, and the activity's result must then be passed to
 * handleActivityResult, which clears that record and reports exactly once. Inventory and consume
 * work run on new threads against the service captured at call time. They post results through a
 * main-looper Handler, which drops them if the helper was disposed meanwhile.
 */
package com.zenvator.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zenvator.config.Constants;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3). It binds the service, checks that in-app items and
 * subscriptions are supported, lists owned purchases, runs purchase flows and consumes items. Every purchase the store
 * returns is checked against the app's base64 public key (SHA1withRSA over the purchase JSON): a purchase that fails
 * the check, or cannot be checked because the key is malformed, is left out of the inventory and fails its purchase
 * flow. Results of the asynchronous calls come back on the main thread.
 */
public class IabHelper {
    /**
     * Prefix for this class's log messages, which go under the app-wide Constants.logTag.
     */
    private static final String classTag = IabHelper.class.getSimpleName();

    /**
     * 0 and 3 are store response codes, and 3 is also used here when no billing service can be
     * bound. The negative codes are made by this helper for local failures. All of them reach
     * listeners through IabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types sent to the service; each Purchase keeps the one it was bought or listed under.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    private static final int API_VERSION = 3;
    /**
     * Intent action used to find the store's billing service.
     */
    private static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Bundle and Intent keys under which the service returns its answers.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Application context; dispose sets it to null.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog;
    /**
     * Gates checked by checkSetupDone and checkNotDisposed.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * Set during setup. While false, subscription flows are refused and subscriptions are not
     * queried.
     */
    boolean mSubscriptionsSupported = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Posts worker-thread results back to the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // the purchase flow waiting for the store's activity result
    int mRequestCode;
    /**
     * The store's result does not carry the item type, so the Purchase built in
     * handleActivityResult takes it from here.
     */
    String mPurchasingItemType;
    /**
     * Null means no purchase flow is waiting for a result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** debugLog is the starting value of enableDebugLogging. */
    public IabHelper(Context ctx, String base64PublicKey, boolean debugLog) {
        // The application context is kept rather than the caller's context, so the helper holds no
        // activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mDebugLog = debugLog;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service; the listener hears whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A second call throws even if the first has not finished.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        Intent intent = new Intent(SERVICE_ACTION);
        List<ResolveInfo> found = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        // The first matching service is used. It is bound through an explicit component, because
        // recent Android versions reject implicit service intents.
        ServiceInfo store = found.get(0).serviceInfo;
        intent.setComponent(new ComponentName(store.packageName, store.name));
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and its listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result = checkBillingSupported();
                // Setup counts as done only if in-app billing is supported. Unsupported
                // subscriptions do not fail it.
                mSetupDone = result.isSuccess();
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect clears only the service reference; mSetupDone is left as it is.
                mService = null;
            }
        };
        // When bindService returns false, no connection callback will come, so the listener is
        // told here.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            String packageName = mContext.getPackageName();
            // In-app support is checked first, and any non-zero code is returned as is, e.g. 3.
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            // The subscription check only sets the flag; its failure still yields "Setup
            // successful."
            mSubscriptionsSupported =
                    mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // unbindService needs the context, so it runs before mContext is set to null. A second
        // dispose finds mServiceConn null and skips it.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // Pending connection callbacks and posted results check this flag and drop their work.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the store for the item's purchase screen and starts it for the result that handleActivityResult takes.
     * extraData travels with the purchase as its developerPayload.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Refused before the service is contacted.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
                    extraData);
            // A missing RESPONSE_CODE counts as 0, so the buy intent is used.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Recorded before the screen starts so that handleActivityResult can match its result.
            // A new launch replaces any earlier flow's record.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with this request code is not taken as this flow's.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the store's answer to a purchase flow: returns false if the result is not for the flow in progress,
     * otherwise checks the purchase's signature and tells the flow's listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle results that belong to something else; true means
        // the result was used here.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so each flow reports once and a repeated call returns false.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Without extras, getResponseCode gives -1002, so a RESULT_OK without extras is reported
        // as "Problem purchasing item." with -1002.
        int response = getResponseCode(data.getExtras());
        // For example, request code 10001 with RESULT_OK and no RESPONSE_CODE extra gives response
        // 0, so the purchase data is read and verified.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so that a failure message can name the sku.
                // Unparsable JSON is reported as a bad response.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
                        null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Lists the owned in-app items and subscriptions on a worker thread; the listener runs on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Captured before the thread starts, so a dispose during the query does not null what the
        // thread uses.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, packageName, inventory, ITEM_TYPE_INAPP);
                    // Subscriptions are queried only after the in-app query succeeds, and the
                    // reported result is that of the last query run. If the subscription query
                    // fails, the inventory still holds the in-app purchases.
                    if (result.isSuccess() && mSubscriptionsSupported) {
                        result = queryPurchases(service, packageName, inventory, ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after dispose are dropped, and the listener is not
                        // called.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inventory,
            String itemType) throws RemoteException {
        Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The two lists are parallel by index, so any size mismatch fails the whole query.
        if (purchases == null || signatures == null || purchases.size() != signatures.size()) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned-items response from getPurchases().");
        }
        for (int i = 0; i < purchases.size(); i++) {
            // An unverified purchase is skipped with a warning, and the query can still succeed.
            if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                Log.w(Constants.logTag, classTag + ": Purchase signature verification FAILED, not adding item.");
                continue;
            }
            try {
                inventory.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
            } catch (JSONException e) {
                // A parse error ends this query, and purchases already added stay in the
                // inventory.
                return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Consumes an owned in-app item on a worker thread, so it can be bought again; the listener runs on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchaseToken field of the purchase JSON.
                    int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    /** True only if signature is a valid SHA1withRSA signature of purchaseData under the app's public key. */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded from mSignatureBase64 on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The signature covers the exact JSON text the store sent, so the UTF-8 bytes of that
            // string are checked.
            check.update(purchaseData.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // a malformed key or signature cannot verify anything
            Log.w(Constants.logTag, classTag + ": Signature verification failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle gives -1002 and a missing code gives 0. Any Number, e.g. an Integer or
        // Long 7, gives its int value, and any other type gives -1002.
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Writes only while debug logging is on.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(Constants.logTag, classTag + ": " + msg);
        }
    }
}
