/*
 * Checks in-app billing against PaidStore and the stub server. Four cases are covered: a purchase
 * from the details screen fails while PaidStore is unpaid; a purchase signed with a throwaway RSA
 * key fails the app's key check; the same purchase passes when IabHelper is given that key; and an
 * owned item found when the store opens is checked with the server only once its signature holds.
 * bookDetails starts the app and opens the details of book 1002, and buyThroughPurchasePanel taps
 * through the purchase panel. PaidStore.unpaid resets the store after every test so one test's
 * sale does not carry into the next.
 */
package com.zenvator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.zenvator.Tap;
import com.zenvator.billing.v3.IabHelper;
import com.zenvator.billing.v3.IabResult;
import com.zenvator.billing.v3.Purchase;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.utilities.Env;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a control sized by its text has its real size
public class BillingTest {
    /**
     * productId and developerPayload match the book_1002 and "1002,7" passed to
     * launchPurchaseFlow. This exact string is both signed and sent as INAPP_PURCHASE_DATA, so the
     * signature covers the same bytes.
     */
    static final String PURCHASE = "{\"orderId\":\"1\",\"productId\":\"book_1002\",\"purchaseToken\":\"t1\","
            + "\"developerPayload\":\"1002,7\"}";

    @After
    public void unpaid() {
        PaidStore.unpaid();
    }

    /**
     * Set by bookDetails or by the store-open test. JUnit creates a new instance for each test, so
     * it is not shared between tests.
     */
    private AndroidHost host;

    /** The launcher is started as Android starts it; the store home then opens a book's details as a tap would. */
    private BookDetailsV3 bookDetails() throws Exception {
        AndroidHost.startServer();
        host = new AndroidHost();
        host.launch();
        Activity store = host.runUntil(BookStoreListV2.class, 60000);
        // Set before the intent, which carries no extras, so the details screen gets its book from
        // this static.
        Env.book = new Book("1002", "Harbour Tales 2");
        store.startActivity(new Intent(store, BookDetailsV3.class));
        BookDetailsV3 details = (BookDetailsV3) host.runUntil(BookDetailsV3.class, 60000);
        // Ten steps let the details screen load before the caller taps anything.
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        return details;
    }

    private static String sign(KeyPair key, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, encoded as Base64 without line breaks, gives the
        // signature sent with INAPP_DATA_SIGNATURE.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Taps the details' purchase button and, in the purchase panel filled from lists/get_payment_list, the book. */
    private void buyThroughPurchasePanel(BookDetailsV3 details) throws Exception {
        // Kept so that a dialog opened by the tap below can be told apart from one that was
        // already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        // Steps up to 50 times until the purchase button is shown, because it may appear only
        // after the details have loaded.
        for (int i = 0; i < 50 && !details.findViewById(R.id.details_purchase).isShown(); i++) host.step();
        Tap.tap(details.findViewById(R.id.details_purchase));
        Dialog guard = ShadowDialog.getLatestDialog();
        if (guard != before && guard instanceof AlertDialog) { // an earlier purchase of the book is still pending: go on
            Tap.tap(((AlertDialog) guard).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        Dialog panel = null;
        // Steps up to 20 times, looking for a showing dialog that has the single-purchase name
        // field. If none appears, panel stays null and the next line fails.
        for (int i = 0; i < 20 && panel == null; i++) {
            host.step();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.single_purchase_name) != null) {
                    panel = d;
                }
            }
        }
        assertEquals("Harbour Tales 2", ((TextView) panel.findViewById(R.id.single_purchase_name)).getText().toString());
        // The price shown is the one sent by the server's payment list.
        assertEquals("12.00", ((TextView) panel.findViewById(R.id.single_purchase_price)).getText().toString());
        Tap.tap(panel.findViewById(R.id.single_purchase_btn));
        assertFalse(panel.isShowing());
    }

    @Test
    public void purchaseFromBookDetailsEndsUnpaid() throws Exception {
        BookDetailsV3 details = bookDetails();
        buyThroughPurchasePanel(details);
        // PaidStore is unpaid, so no store purchase screen is requested, and the app shows an
        // "Error purchasing" toast.
        assertNull(shadowOf(details).getLastIntentSenderRequest());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
    }

    @Test
    public void paidPurchaseSignedWithAnotherKeyFailsTheAppKeyCheck() throws Exception {
        KeyPair testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String signature = sign(testKey, PURCHASE);
        PaidStore.sell(PURCHASE, signature);
        BookDetailsV3 details = bookDetails();
        buyThroughPurchasePanel(details);
        // After a sale, the purchase screen is requested through an IntentSender.
        assertNotNull(shadowOf(details).getLastIntentSenderRequest());
        // the store's purchase screen answers with the paid purchase
        details.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature));
        // The details screen checks the signature with the app's own key, not with testKey, so the
        // purchase is refused.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Signature verification failed"));
    }

    @Test
    public void paidPurchasePassesTheCheckWithTheKeyThatSignedIt() throws Exception {
        KeyPair testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String signature = sign(testKey, PURCHASE);
        PaidStore.sell(PURCHASE, signature);
        // A plain Activity runs IabHelper on its own, without the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 holds the latest IabResult and slot 1 the Purchase, because the lambdas cannot
        // assign to local variables.
        final Object[] outcome = new Object[2];
        // The public key is given in its encoded form as Base64, so the helper checks signatures
        // with the same key that signed PURCHASE.
        IabHelper helper = new IabHelper(activity, Base64.encodeToString(testKey.getPublic().getEncoded(), 0), false);
        helper.startSetup(result -> outcome[0] = result);
        // Idling the main looper runs the setup callback before outcome[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IabResult) outcome[0]).isSuccess());
        helper.launchPurchaseFlow(activity, "book_1002", 1001, (result, purchase) -> {
            outcome[0] = result;
            outcome[1] = purchase;
        }, "1002,7");
        // Request code 1001 must match the one passed to launchPurchaseFlow, or the result is not
        // treated as this purchase.
        helper.handleActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature));
        assertTrue(((IabResult) outcome[0]).isSuccess());
        // The parsed purchase keeps the exact JSON that was signed.
        assertEquals(PURCHASE, ((Purchase) outcome[1]).getOriginalJson());
    }

    @Test
    public void ownedPurchaseAtStoreOpenIsVerifiedWithTheServerOnlyWhenItsSignatureHolds() throws Exception {
        KeyPair testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PaidStore.sell(PURCHASE, sign(testKey, PURCHASE));
        AndroidHost.startServer();
        host = new AndroidHost();
        host.launch();
        BookStoreListV2 store = (BookStoreListV2) host.runUntil(BookStoreListV2.class, 60000);
        host.steps(10);
        // the store's open queried the owned items: one not signed with the app's key is dropped, never verified
        assertTrue(AndroidHost.server.paymentChecks().isEmpty());
        // test code only: the store's billing helper takes the key the purchase was signed with, then the store opens again
        IabHelper helper = new IabHelper(store, Base64.encodeToString(testKey.getPublic().getEncoded(), 0), false);
        helper.startSetup(result -> { });
        host.steps(2);
        // iabHelper is private to BaseActivity, so reflection swaps in the helper that holds
        // testKey.
        Field field = BaseActivity.class.getDeclaredField("iabHelper");
        field.setAccessible(true);
        field.set(store, helper);
        // Calling the setup-success handler again repeats the owned-items query with the swapped
        // helper.
        store.iabSetupSuccess();
        host.steps(10);
        // Exactly one payment check arrives, and it carries the original purchase JSON.
        assertEquals(java.util.Collections.singletonList(PURCHASE), AndroidHost.server.paymentChecks());
    }
}
