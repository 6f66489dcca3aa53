// Stand-in for the store's in-app billing service (version 3), which this host does not have. The app's manifest
// declares it for the store's bind action, so it is bound as the store is. It answers as the store answers a user
// who has paid for nothing: billing is supported, nothing is owned, and a purchase ends with "item unavailable".
// Its paid mode (one in-app item sold and owned) is package-private and is turned on only by code among the tests.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StandInBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Paid mode, set only from the tests: {purchase JSON, its signature} of the in-app item sold; null = unpaid. */
    static String[] paidPurchase;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (paidPurchase == null) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return answer;
            }
            // the store's purchase screen, which answers the purchase flow with paidPurchase
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(StandInBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> purchases = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            String[] owned = paidPurchase;
            if (owned != null && "inapp".equals(type)) {
                purchases.add(owned[0]);
                signatures.add(owned[1]);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return paidPurchase == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
