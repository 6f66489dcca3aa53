/*
 * Each Purchase is built from one purchase JSON string and its signature. The sku and token are
 * read from that JSON, and the exact text is kept for signature checks.
 */
package com.zenvator.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase as the store signed it: the purchase JSON (with developerPayload) and its signature. */
public class Purchase {
    String mItemType;
    /**
     * The exact text is kept, because the signature covers these bytes.
     */
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mToken;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws only if the text is not a JSON object. A missing productId or purchaseToken
        // becomes an empty string.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
