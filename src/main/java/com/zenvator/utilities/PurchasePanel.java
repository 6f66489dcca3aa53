/*
 * Shows a modal purchase popup built from the purchase_popup layout, listing the subscription
 * periods of the given channel payments and, optionally, a single-book purchase. The constructor
 * only stores the context, payment list, book payment and callback. showPurchasePanel does all the
 * view work and creates a new dialog each time it is called. Picking a period or the single-book
 * button hands the chosen payment to the callback and then closes the dialog; the close button
 * just dismisses it.
 */
package com.zenvator.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.ChannelPayment;

import java.util.ArrayList;
import java.util.List;

public class PurchasePanel {

    private Context context = null;
    private List<ChannelPayment> paymentList = new ArrayList<ChannelPayment>();
    private BookPayment bookPayment = new BookPayment();
    /**
     * May be null; clicks then only dismiss the dialog.
     */
    private PurchasePanelCallback callback = null;

    /**
     * Implemented by the caller to receive the user's choice; either method runs on the click,
     * before the dialog is dismissed.
     */
    public interface PurchasePanelCallback {
        void purchaseChannelDidClicked(ChannelPayment payment, ChannelPayment.ChannelPaymentPeriod period);
        void purchaseSingleDidClicked(BookPayment payment);
    }

    /**
     * Replaces the default empty list and payment object with the given ones, which may be null;
     * showPurchasePanel checks for null before using them.
     */
    public PurchasePanel(Context theContext,
                         List<ChannelPayment> revisedPaymentList,
                         BookPayment theBookPayment,
                         PurchasePanelCallback purchasePanelCallback) {
        context = theContext;
        paymentList = revisedPaymentList;
        bookPayment = theBookPayment;
        callback = purchasePanelCallback;
    }

    public void showPurchasePanel() {
        final Dialog purchaseDialog = new Dialog(context);
        purchaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchaseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        purchaseDialog.setContentView(R.layout.purchase_popup);
        // Not cancelable, so back press or a touch outside won't close it; only the close button
        // or a purchase click dismisses it.
        purchaseDialog.setCancelable(false);
        // Shown before its views are filled; the contents are set right after.
        purchaseDialog.show();

        ImageView closeBtn = (ImageView) purchaseDialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                purchaseDialog.dismiss();
            }
        });

        // Set purchase channel panel
        if (paymentList != null && paymentList.size() > 0) {
            LinearLayout channelPurchasePanel1 = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase1);
            LinearLayout channelPurchasePanel2 = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase2);
            LinearLayout channelPurchasePanel3 = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase3);
            // All three period slots start hidden; each period handled below makes one slot
            // visible, so slots with no period stay gone.
            channelPurchasePanel1.setVisibility(View.GONE);
            channelPurchasePanel2.setVisibility(View.GONE);
            channelPurchasePanel3.setVisibility(View.GONE);
            // The layout has one name view, one description view and three period slots shared by
            // every channel. Each channel processed rewrites them and starts its periods again at
            // slot one. The loop ends after the channel whose ID is "1", or at the end of the
            // list.
            for (final ChannelPayment channelPayment : paymentList) {
                TextView channelName = (TextView) purchaseDialog.findViewById(R.id.channel_name);
                channelName.setText(channelPayment.name);
                TextView channelDescription = (TextView) purchaseDialog.findViewById(R.id.channel_description);
                channelDescription.setText(channelPayment.description);

                // Set section
                int count = 0;
                // count picks the slot: 0 gives the first, 1 the second, and anything higher the
                // third, so a fourth period reuses the third slot.
                for (final ChannelPayment.ChannelPaymentPeriod period : channelPayment.periodList) {
                    LinearLayout channelPurchasePanel = null;
                    TextView channelPurchasePeriod = null;
                    TextView channelPurchaseCurrency = null;
                    TextView channelPurchasePrice = null;
                    if (count == 0) {
                        channelPurchasePanel = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase1);
                        channelPurchasePeriod = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_period1);
                        channelPurchaseCurrency = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_currency1);
                        channelPurchasePrice = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_price1);
                    } else if (count == 1) {
                        channelPurchasePanel = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase2);
                        channelPurchasePeriod = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_period2);
                        channelPurchaseCurrency = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_currency2);
                        channelPurchasePrice = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_price2);
                    } else {
                        channelPurchasePanel = (LinearLayout) purchaseDialog.findViewById(R.id.channel_purchase3);
                        channelPurchasePeriod = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_period3);
                        channelPurchaseCurrency = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_currency3);
                        channelPurchasePrice = (TextView) purchaseDialog.findViewById(R.id.channel_purchase_price3);
                    }
                    channelPurchasePanel.setVisibility(View.VISIBLE);
                    // The listener captures this channel and period; a later channel that fills
                    // the same slot replaces it.
                    channelPurchasePanel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.purchaseChannelDidClicked(channelPayment, period);
                            }
                            purchaseDialog.dismiss();
                        }
                    });

                    // With validDays 0, the period line shows the currency, a space and the price
                    // instead of the period description; for example, currency "X" and price "10"
                    // give "X 10".
                    if (period.validDays == 0) {
                        channelPurchasePeriod.setText(period.currency + " " + period.price);
                    } else {
                        channelPurchasePeriod.setText(period.periodDesc);
                    }
                    channelPurchaseCurrency.setText(period.currency);
                    channelPurchasePrice.setText(period.price);

                    count++;
                }


                // Stop once the channel with ID "1" has been shown
                if (channelPayment.channelID.equals("1")) {
                    break;
                }
            }
        } else {
            // With a null or empty payment list, the whole channel section is hidden.
            LinearLayout channelPanel = (LinearLayout) purchaseDialog.findViewById(R.id.channel_panel);
            channelPanel.setVisibility(View.GONE);
        }



        // Set single purchase panel
        if (bookPayment != null && bookPayment.name != null &&
                !Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL)) {
            // Reached only when bookPayment and its name are non-null and the deploy-app constant
            // is not the basic-channel value.
            TextView singlePurchaseName = (TextView) purchaseDialog.findViewById(R.id.single_purchase_name);
            singlePurchaseName.setText(bookPayment.name);
            TextView singlePurchaseDescription = (TextView) purchaseDialog.findViewById(R.id.single_purchase_description);
            singlePurchaseDescription.setText(bookPayment.description);
            TextView singlePurchaseCurrency = (TextView) purchaseDialog.findViewById(R.id.single_purchase_currency);
            singlePurchaseCurrency.setText(bookPayment.currency);
            TextView singlePurchasePrice = (TextView) purchaseDialog.findViewById(R.id.single_purchase_price);
            singlePurchasePrice.setText(bookPayment.price);

            LinearLayout singlePurchaseBtn = (LinearLayout) purchaseDialog.findViewById(R.id.single_purchase_btn);
            singlePurchaseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (callback != null) {
                        callback.purchaseSingleDidClicked(bookPayment);
                    }
                    purchaseDialog.dismiss();
                }
            });
        } else {
            // In every other case the single-purchase panel is hidden.
            LinearLayout singlePurchasePanel = (LinearLayout) purchaseDialog.findViewById(R.id.single_purchase_panel);
            singlePurchasePanel .setVisibility(View.GONE);
        }

    }

}
