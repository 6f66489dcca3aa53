package com.android.vending.billing;

/** Test code's switch of the billing stand-in: sells and owns one in-app purchase, or nothing (unpaid). */
public class PaidStore {
    public static void sell(String purchaseJson, String signature) {
        StandInBillingService.paidPurchase = new String[] {purchaseJson, signature};
    }

    public static void unpaid() {
        StandInBillingService.paidPurchase = null;
    }
}
