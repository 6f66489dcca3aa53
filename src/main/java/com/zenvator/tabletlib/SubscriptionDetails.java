/*
 * Shows the details of one subscription channel and runs its purchase. A background thread loads
 * the channel list through Env.initChannel and picks a channel. It keeps the one with the same ID
 * as before, else Env.channel, else the first in the list. It then posts a code to the UpdateUI
 * handler, which fills the views and sets the purchase button. A purchase goes through several
 * steps: the pending-purchase warning or the terms dialog, then either SubscriptionWebview or a
 * blocking payment-list fetch and PurchasePanel, and finally doPurchaseChannelProcess, which
 * launches in-app billing and records a pending purchase in PurchaseSecurity. The billing
 * callbacks clear that record and reload. The `channel` field is written on loader threads and
 * read on the main thread.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.Channel;
import com.zenvator.unit.ChannelPayment;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.PurchasePanel;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SubscriptionDetails extends BaseActivity implements BillingManager.BillingMgrCallback, RegionSelector.RegionSelectorCallback, PurchasePanel.PurchasePanelCallback {

    private static final String classTag = "ChannelListDetails";
    
    ImageView channelImgView;
    TextView purchaseBtn;
    TextView channelTitleView;
    TextView channelSubsDate;
    TextView channelDescription;
    /**
     * Null until the first load finishes; each load replaces it with a fresh object from the list,
     * so code holding an older reference sees stale data.
     */
    Channel channel = null;

    UpdateUI updateUI;

    /**
     * Created in onCreate on the main thread, so messages sent from loader threads are handled on
     * the main thread. Code 999 means loaded, 4001/4002 mean load failures that leave the button
     * disabled, and 5001/5002 only show a toast.
     */
    private class UpdateUI extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    List<Channel> list = Env.getChannelList();
                    // An empty list leaves the views as they are, and the button keeps the
                    // disabled loading state set in onStart.
                    if (list.size() > 0) {
                        if (channel == null) channel = list.get(0);
                        channel.loadCoverAuto(channelImgView);
                        channelTitleView.setText(channel.name);
                        
                        channelSubsDate.setText(channel.status_desc);
                        channelDescription.setText(channel.description);

                        // Statuses "0" and "4" are the only ones treated as purchasable, the same
                        // test purchaseChannelStart uses; any other status shows the paid label
                        // and disables the button.
                        if ( channel.status.equals("0") || channel.status.equals("4")) {
                            purchaseBtn.setText(R.string.channeldetails_purchase);
                            purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_subscribe);
                            purchaseBtn.setClickable(true);
                            
                            // Passing a null View opens the purchase dialogs right away, so every
                            // load of a purchasable channel (onStart, refresh, region change,
                            // after billing) shows them again.
                            purchaseChannel(null);
                        }
                        else {
                            purchaseBtn.setText(R.string.channeldetails_paid);
                            purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
                            purchaseBtn.setClickable(false);
                        }
                    }
                    break;
                // 4001 comes from a connection error; 4002 comes from any other non-success result
                // of Env.initChannel.
                case 4001:
                    Toast.makeText(SubscriptionDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    purchaseBtn.setText(R.string.error_network);
                    purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
                    break;
                case 4002:
                    Toast.makeText(SubscriptionDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    purchaseBtn.setText(R.string.error_general);
                    purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
                    break;
                case 5001:
                    Toast.makeText(SubscriptionDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 5002:
                    Toast.makeText(SubscriptionDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

    MyActionButton actionBtn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate() ");

        updateUI = new UpdateUI();

        setContentView(R.layout.subscription_details);

        channelTitleView = (TextView) findViewById(R.id.channeldetails_title);
        channelImgView = (ImageView) findViewById(R.id.channeldetails_img);
        channelSubsDate = (TextView) findViewById(R.id.channeldetails_date);
        purchaseBtn = (TextView) findViewById(R.id.channeldetails_purchase);
        channelDescription = (TextView) findViewById(R.id.channeldetails_description);

        RegionSelector.addRegionSelector(this);
        
        // Pairs with the unregister call in onDestroy; finishBilling, paymentError and updateUI
        // reach this activity through this registration.
        BillingManager.getInstance().registerCallback(this);

        initTopMenuBar(false, true, false, false, false, false, false);
        setSelectedMenuItem(R.id.menu_channels);


        actionBtn = (MyActionButton)findViewById(R.id.action_btn);
        actionBtn.init(this);
        
        // The subscription date line is hidden entirely when the config flag is off.
        if (!Constants.SHOW_SUBSCRIPTION_PERIOD_IN_SUBSCRIPTION_PAGE){
        	channelSubsDate.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");

        // Each time the activity becomes visible, the button stays disabled with loading text
        // until message 999 sets its final state.
        purchaseBtn.setText(R.string.details_loading);
        purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
        purchaseBtn.setClickable(false);

        // Passes false; refresh, region change, billing callbacks and onReload pass true instead.
        loadChannelList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingManager.getInstance().unregisterCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BillingManager.getInstance().resume();
        actionBtn.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        actionBtn.refresh();
    }

    /**
     * Each call starts its own thread, so calls can overlap. Results reach the views only through
     * updateUI messages, never directly.
     */
    public void loadChannelList(final boolean reload) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadChannelList()");

        new Thread() {
            @Override
            public void run(){
                switch (Env.initChannel(reload)) {
                    case Success:
                        if (Env.getChannelList().size() > 0) {
                            boolean updated = false;
                            // Matching on channelID keeps the same channel selected across reloads
                            // while swapping in the fresh object.
                            if (channel != null) {
                                for (Channel c : Env.getChannelList()) {
                                    if (c.channelID.equals(channel.channelID)) {
                                        channel = c;
                                        updated = true;
                                        break;
                                    }
                                }
                            }
                            if (!updated) {
                                // Env.channel wins over the first list item when the previous
                                // channel is absent or no longer listed.
                                if ( Env.channel != null ) {
                                    //Can open a channel detail page even it is not listed
                                    channel = Env.channel;
                                } else {
                                    channel = Env.getChannelList().get(0);
                                }
                            }
                            // Skipped for an empty list, yet 999 is still sent; the handler then
                            // does nothing.
                            channel.loadFromList();
                        }
                        updateUI.sendEmptyMessage(999);
                        break;
                    case Connection_Error:
                        updateUI.sendEmptyMessage(4001);
                        break;
                    default:
                        updateUI.sendEmptyMessage(4002);
                        break;
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread from the terms dialog and blocks it on the latch until the
     * payment-list call returns. It does nothing unless the status is purchasable.
     */
    public void purchaseChannelStart() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": purchaseChannel");
        if (!channel.status.equals("0") && !channel.status.equals("4") ) {
            return;
        }
        try{
            // Both objects are filled by the worker thread; the latch's countDown/await pair makes
            // those writes visible here after await returns.
            final APIResult ar = new APIResult() ;
        	final List<ChannelPayment> paymentList = new ArrayList<ChannelPayment>();

        	// Fetch the payment list on a worker thread and wait for it
        	CountDownLatch latch = new CountDownLatch(1);
			// Integer.parseInt throws for a non-numeric channel ID; the outer catch only logs, so
			// no panel appears. The anonymous run uses the string ID, not the parsed field.
			GetSubscriptionListThread gslt = new GetSubscriptionListThread(latch,Integer.parseInt(channel.channelID),paymentList,ar) {
				@Override
				public void run() {
					try {
						API.getPaymentList(channel.channelID, new BookPayment(), paymentList, apiResult, true);
					} catch (Exception e) {
						Log.e(Constants.logTag, e.getMessage(), e);
					} finally {
						// Counting down in finally lets await return even when the API call
						// throws.
						latch.countDown();
					}
				}
			};
			gslt.start();
			try {
				latch.await();
			} catch (InterruptedException e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}
        	
            // Only result code "2000" opens the panel; any other code shows a network-error toast.
            if(ar.resultID.equals("2000"))
            {
        		// Choosing a period in the panel comes back through purchaseChannelDidClicked.
        		PurchasePanel pp = new PurchasePanel(this, paymentList,new BookPayment(), this);
        		pp.showPurchasePanel();
            }
            else
            {
            	Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();

            }
        }
        catch(Exception e) {
        	if (Constants.keepLog) Log.v(Constants.logTag, classTag + " [ERROR] " + e.getMessage());
        }
    }
    
    /**
     * Holds the latch, the list and the result for the worker; its behaviour comes entirely from
     * the run method supplied in purchaseChannelStart.
     */
    private static class GetSubscriptionListThread extends Thread {
    	CountDownLatch latch;
    	int channelID;
    	List<ChannelPayment> paymentList;
    	APIResult apiResult;

    	public GetSubscriptionListThread(CountDownLatch latch, int channelID, List<ChannelPayment> paymentList, APIResult apiResult) {
    		this.latch = latch;
    		this.channelID = channelID;
    		this.paymentList = paymentList;
    		this.apiResult = apiResult;
    	}
    }


	@Override
	public void purchaseChannelDidClicked(ChannelPayment cp, ChannelPayment.ChannelPaymentPeriod cpp) {
		// Only the chosen period's billing ID and valid days are used; the ChannelPayment argument
		// is ignored.
		doPurchaseChannelProcess(cpp.billingID,  cpp.validDays);
	}

	@Override
	public void purchaseSingleDidClicked(BookPayment bp) {
	}

	@Override
	public void menuDisappear() {
	}
	
    /**
     * Needs a non-null channel. The payload passed to billing is "channelID,userID", for example
     * "12,345", with request code 1001.
     */
    public void doPurchaseChannelProcess(String billingID, int days){
        channel.subscribingDays = days;
        purchaseBtn.setText(R.string.purchase_purchasing);
        purchaseBtn.setBackgroundResource(R.drawable.channeldetail_btn_disable);
        purchaseBtn.setClickable(false);
        
        // For the two listed usernames, the billing ID is replaced by the fixed test product ID
        // before the flow starts.
        if (User.getUsername() != null && ( User.getUsername().equals("85200000001") || User.getUsername().equals("85200000002"))){
        	billingID = "android.test.purchased";
        }
        
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + " : billing ID: " + billingID + ", channel ID: " + channel.channelID);

        try{
        	// IDs containing either substring, in any case, go through the subscription flow; all
        	// others use the one-off purchase flow.
        	if ( billingID.toLowerCase().contains(".autosubscription") || billingID.toLowerCase().contains(".subsciption")) {
        		iabHelper.launchSubscriptionPurchaseFlow(this, billingID, 1001, mPurchaseFinishedListener, channel.channelID + "," + User.getUserID());
        	}
        	else {
        		iabHelper.launchPurchaseFlow(this, billingID, 1001, mPurchaseFinishedListener, channel.channelID + "," + User.getUserID());
        	}
        }catch(Exception e){
        	// Returning here skips the PurchaseSecurity records below, so a failed launch leaves
        	// no pending purchase.
        	Toast.makeText(SubscriptionDetails.this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
        	return;
        }
        // Recorded only after a successful launch; purchaseChannel checks this pending record, and
        // the billing callbacks clear it.
        PurchaseSecurity.getInstance().logPurchaseChannel(channel.channelID,billingID);
        PurchaseSecurity.getInstance().pruchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
    }


    @Override
    public void updateUI() {
        loadChannelList(true);
    }
    

    public void purchaseChannel(View v) {
        // A pending purchase for this channel triggers a warning with the pending count. Continue
        // clears all pending records and re-enters this method, which then takes the terms branch.
        if(PurchaseSecurity.getInstance().isPurchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID)){
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.error_header);
            // The literal "xxx" in the message is replaced by the count, e.g. 2 gives "...2...".
            adb.setMessage(getString(R.string.purchase_processing_forcepay).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
            adb.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseSecurity.getInstance().finishAllPurchase();
                    dialog.dismiss();
                    purchaseChannel(null);
                }
            });
            adb.setNegativeButton(getString(R.string.button_wait),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            } );
            adb.show();
        } else {
            PurchaseSecurity.getInstance().logClickPurchaseChannel(channel.channelID);
            ScrollView sv = new ScrollView(this);
            TextView tv = new TextView(this);
            tv.setText(R.string.CHANNEL_SUBSCRIPTION_T_and_C_CONTENT);
            sv.addView(tv);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.CHANNEL_T_and_C_TITLE);
            builder.setView(sv);
            builder.setNegativeButton(R.string.button_cancel, null);

            builder.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A non-empty web link opens SubscriptionWebview in its default subscription
                    // mode, and the in-app flow is skipped.
                    if ( Constants.WEBVIEW_SUBSCRIPTION_LINK != null && Constants.WEBVIEW_SUBSCRIPTION_LINK.length() > 0 ) {
    					Intent i = new Intent(SubscriptionDetails.this, SubscriptionWebview.class);
    					startActivity(i);
                    } else {
                        purchaseChannelStart();
                    }
                }
            });
            builder.create().show();
        }
    }

	@Override
	public void finishBilling() {
		PurchaseSecurity.getInstance().finishPurchase( PurchaseSecurity.TYPE_BOOK, channel.channelID);
		loadChannelList(true);
		// After billing completes, the list reloads with fresh data, other activities are told to
		// reload, and the Env caches are cleared.
		BaseActivity.forceReloadActivity();
		Env.clearAllCache();
	}

    @Override
	public void paymentError(boolean isCancelled) {
		// Cancellation and errors are handled the same way: the pending record is cleared so the
		// next attempt skips the warning.
		PurchaseSecurity.getInstance().finishPurchase( PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
	}

    @Override
    public void onReload(boolean refresh) {
        super.onReload(refresh);
        // Only a refresh request reloads the list; otherwise only the base class handles it.
        if (refresh) {
            loadChannelList(true);
        }
    }
    
    //Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu, menu);
		return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId() );
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            loadChannelList(true);
        } else if (itemId == R.id.menu_exit) {
            // Exit sends the user to the home screen without finishing this activity; both menu
            // branches still fall through to super.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void regionChanged(String region) {
        // Only the foreground instance reacts. The channel's categories are cleared before the
        // reload because they depend on the region.
        if (BaseActivity.getCurrentActivity() == this) {
            //Because it is connected with region, need to recheck all channel
            if (channel != null) channel.cate.clear();
            
            loadChannelList(true);
        }
    }
    
    public void showDetail(View v){
        
    }
}
