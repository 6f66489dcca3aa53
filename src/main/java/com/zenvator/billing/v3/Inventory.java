package com.zenvator.billing.v3;

import java.util.ArrayList;
import java.util.List;

/** The purchases the store reports as owned whose signatures passed the check. */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
