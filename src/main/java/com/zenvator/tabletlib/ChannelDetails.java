/*
 * Shows one channel taken from Env.channel: its cover, name, status and description, a sliding
 * drawer of categories, a paged grid of books, and the flow to buy a subscription. Background
 * threads fetch channel info, categories and book pages, write the shared fields categoryID, page,
 * loadPage, bookCnt and bookLists, and post numbered messages to the updateUI handler, which
 * applies results to the views. A purchase runs purchaseChannel, then a terms dialog, then
 * purchaseChannelStart, which fetches subscription options and asks BillingManager to buy one. The
 * billing callbacks then clear the PurchaseSecurity record and reload. onCreate must run before
 * onStart, because it looks up the views and adapters that onStart and every loader use.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.BookGridAdapter;
import com.zenvator.tabletlib.adapter.CategoryListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.Channel;
import com.zenvator.unit.Device;
import com.zenvator.unit.SubscriptionDetail;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Receives billing results through finishBilling, updateUI and paymentError, and region switches
 * through regionChanged. Both callbacks are registered at the end of onCreate, and the billing one
 * is removed in onDestroy.
 */
public class ChannelDetails extends BaseActivity implements BillingManager.BillingMgrCallback, RegionSelector.RegionSelectorCallback {

	private static final String classTag = "ChannelDetails";

	/**
	 * Carries a latch, a channel ID, an output list and a result object into a worker thread. It
	 * has no run body of its own, so purchaseChannelStart subclasses it anonymously and counts the
	 * latch down once the fetch ends, letting the waiting caller read sList and apiResult.
	 */
	private static class GetSubscriptionListThread extends Thread {
		CountDownLatch latch = null;
		int channelID;
		List<SubscriptionDetail> sList = null;
		APIResult apiResult = null;

		public GetSubscriptionListThread(CountDownLatch latch, int channelID, List<SubscriptionDetail> sList, APIResult apiResult) {
			this.latch = latch;
			this.channelID = channelID;
			this.sList = sList;
			this.apiResult = apiResult;
		}
	}

	//Global Variables
	Channel channel = null;
	/**
	 * Category used for book requests until the user picks one in the drawer.
	 */
	String categoryID = "0";
	/**
	 * Last page merged into bookLists; loadNextPage sets it only after a page arrives.
	 */
	int page = 1;
	/**
	 * Page most recently requested. onScroll compares it with totalItemCount / perPage to tell
	 * whether that page has arrived.
	 */
	int loadPage = 1;
	/**
	 * Page size for every book request and for the paging arithmetic in onScroll.
	 */
	int perPage = 100;
	List<Book> bookLists = new ArrayList<Book>();
	/**
	 * Total books in the current category, first from the channel's category count and then from
	 * the server's listCnt; onScroll stops paging once the grid holds this many.
	 */
	int bookCnt = 0;
    List<SubscriptionDetail> sList = null;

	//UI definition
	TextView showDetails;
	TextView description;
	LinearLayout descriptionLayout;
	ImageView cover;
	TextView title, info, price;
	Button purchaseBtn;
	GridView bookList;
	ListView categoryList;
	BookGridAdapter bookAdapter;
	CategoryListAdapter categoryAdapter;
	SlidingDrawer selector;
	ImageView selector_handle;

	
	// handler
	Handler updateUI = new Handler() {
		// Codes: 1001 channel info loaded, 2001 categories loaded, 3001 first book page loaded,
		// 3002 a further page appended. 4001 and 4002 are channel or category load errors, shown
		// on the button as well. 5001 and 5002 are book list errors, shown as a toast only.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					channel.loadCoverAuto(cover);
					title.setText(channel.name);
					info.setText(channel.status_desc);
					description.setText(channel.description);
					// Status "0" or "4" makes the button purchasable; any other value shows it as
					// paid and not clickable. The same test appears in case 3001 and in
					// purchaseChannelStart, so all three must change together.
					if (channel.status.equals("0") || channel.status.equals("4")) {
						purchaseBtn.setText(R.string.channeldetails_purchase);
						purchaseBtn.setBackgroundResource(R.drawable.details_button2);
						purchaseBtn.setClickable(true);
					} else {
						purchaseBtn.setText(R.string.channeldetails_paid);
						purchaseBtn.setBackgroundResource(R.drawable.details_button1);
						purchaseBtn.setClickable(false);
					}
					// Recomputed from the freshly loaded channel, so the paging limit matches the
					// current category until a book request returns listCnt.
					bookCnt = channel.getCategoryCnt(categoryID);
					break;
				case 2001:
					categoryAdapter.notifyDataSetChanged();
					break;
				case 3001:
					if (channel.status.equals("0") || channel.status.equals("4")) {
						purchaseBtn.setText(R.string.channeldetails_purchase);
						purchaseBtn.setBackgroundResource(R.drawable.details_button2);
						purchaseBtn.setClickable(true);
					} else {
						purchaseBtn.setText(R.string.channeldetails_paid);
						purchaseBtn.setBackgroundResource(R.drawable.details_button1);
						purchaseBtn.setClickable(false);
					}
					// loadBookList hid the grid while loading. Setting the adapter again makes the
					// grid rebuild from the refilled list.
					bookList.setVisibility(View.VISIBLE);
					bookList.setAdapter(bookAdapter);
					break;
				case 3002:
					bookAdapter.notifyDataSetChanged();
					break;
				case 4001:
					Toast.makeText(ChannelDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
					purchaseBtn.setText(R.string.error_network);
					purchaseBtn.setBackgroundResource(R.drawable.details_button1);
					break;
				case 4002:
					Toast.makeText(ChannelDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
					purchaseBtn.setText(R.string.error_general);
					purchaseBtn.setBackgroundResource(R.drawable.details_button1);
					break;
				case 5001:
					Toast.makeText(ChannelDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
				case 5002:
					Toast.makeText(ChannelDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	
	Handler updateSize = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is a percentage from 0 to 100 of the full height that showDetail stored in
			// the tag. For example, a full height of 300 at step 50 gives 150. The tag must
			// already hold an Integer, so only showDetail should send these messages.
			description.setLayoutParams(new LinearLayout.LayoutParams(Device.getWidth(), (Integer) description.getTag() * msg.what / 100));
			switch (msg.what) {
				// Step 0 is fully collapsed and hides the text, and step 1 is the first step of
				// growth and makes it visible. Step 100 is fully open and switches the toggle to
				// its close label.
				case 0:
					showDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.controller_open, 0, 0, 0);
					showDetails.setText(R.string.channeldetails_open);
					description.setVisibility(View.GONE);
					descriptionLayout.setVisibility(View.GONE);
					bookList.setSelection(0);
					break;
				case 1:
					description.setVisibility(View.VISIBLE);
					descriptionLayout.setVisibility(View.VISIBLE);
					break;
				case 100:
					showDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.controller_close, 0, 0, 0);
					showDetails.setText(R.string.channeldetails_close);
					bookList.setSelection(0);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Must run before updateSize reads Device.getWidth.
		Device.init(this, false);

		// Without a channel there is nothing to show, so the activity finishes and nothing below
		// runs.
		if (Env.channel == null) {
			Log.e(Constants.logTag, classTag +"- ERROR - Env.channel = null");
			Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: onCreate() - "+Env.channel.channelID);
		// Builds the activity's own Channel from Env.channel; all later loads and purchases use
		// this instance.
		channel = new Channel(Env.channel);
		setContentView(R.layout.channeldetails);

		// get UI
		showDetails = (TextView) findViewById(R.id.channeldetails_showDetails);
		description = (TextView) findViewById(R.id.channeldetails_desc);
		description.setMovementMethod(new ScrollingMovementMethod());
		descriptionLayout = (LinearLayout) findViewById(R.id.channeldetails_descBar);
		title = (TextView) findViewById(R.id.channeldetails_title);
		info = (TextView) findViewById(R.id.channeldetails_info);
		price = (TextView) findViewById(R.id.channeldetails_price);
		cover = (ImageView) findViewById(R.id.channeldetails_cover);
		purchaseBtn = (Button) findViewById(R.id.channeldetails_purchase);
		bookList = (GridView) findViewById(R.id.channeldetails_bookList);
		categoryList = (ListView) findViewById(R.id.channeldetails_cateList);
		selector = (SlidingDrawer) findViewById(R.id.channeldetails_sel_slide);
		selector_handle = (ImageView) findViewById(R.id.channeldetails_sel_handle);

		// set list adapter
		bookList.setAdapter(bookAdapter = new BookGridAdapter(this, bookLists));
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// Hands the tapped book over through Env.book, then opens BookDetailsV3 and logs
				// the view.
				Env.book = bookLists.get(pos);
				Log.e(Constants.logTag, "> " + pos);
				Log.e(Constants.logTag, "> " + Env.book.title);
				Intent _intent = new Intent(ChannelDetails.this, BookDetailsV3.class);
				startActivity(_intent);
				ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CHANNEL, ChannelDetails.this);
			};
		});
		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Three conditions must hold: the view is within 5 items of the end, the last
				// requested page has arrived, and the grid holds fewer than bookCnt items. With
				// perPage 100 and one page loaded, 100 / 100 = 1 equals loadPage, so loadNextPage
				// raises loadPage to 2. Later scroll events see 1 != 2 and make no new request
				// until page 2 brings the total to 200.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount - 5) && (totalItemCount / perPage == loadPage) && (totalItemCount - 1 < bookCnt)) {
					loadNextPage();
				}
			};
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll collapses the open description and closes the category drawer.
				if (description.getVisibility() == View.VISIBLE) {
					showDetail(null);
				}
				if (selector.isOpened()) {
					selector.animateClose();
				}
			};
		});
		categoryList.setAdapter(categoryAdapter = new CategoryListAdapter(this, channel.getCategoryList()));
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// A new category restarts paging from page 1 and replaces the whole list.
				categoryID = ((Category) channel.getCategoryList().get(pos)).categoryID;
				page = 1;
				loadBookList();
			};
		});
		selector.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				// With no categories the drawer closes as soon as it opens.
				if (channel.getCategoryList().size() == 0) selector.close();
				selector_handle.setImageResource(R.drawable.bookstore_sel_close);
			}
		});
		selector.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				selector_handle.setImageResource(R.drawable.bookstore_sel_open);
			}
		});

		RegionSelector.addRegionSelector(this);
        BillingManager.getInstance().registerCallback(this);
	}

	public void onStart() {
		super.onStart();
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: onStart()");

		// At beginning, must be notavailable
		purchaseBtn.setText(R.string.details_loading);
		purchaseBtn.setBackgroundResource(R.drawable.details_button1);
		purchaseBtn.setClickable(false);

		// Load API list
		loadChannelList(false);
		loadChannelCategoryList();
		// Books load only when the list is empty, so returning to the activity keeps the grid it
		// already has.
		if (bookLists.size() == 0) loadBookList();
	}

    public void onDestroy() {
        super.onDestroy();

        BillingManager.getInstance().unregisterCallback(this);
    }

	public void onResume() {
		super.onResume();
		BillingManager.getInstance().resume();
	}
	
	public void loadChannelList(final boolean forced) {
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: loadChannelList()");

		new Thread() {
			public void run() {
				// The forced flag goes to Env.initChannel. Only Success refreshes the channel and
				// posts 1001; other results post an error code.
				switch (Env.initChannel(forced)) {
					case Success:
						channel.loadFromList();
						updateUI.sendEmptyMessage(1001);
						break;

					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;

					default:
						updateUI.sendEmptyMessage(4002);
						break;
				}
			};
		}.start();
	}
	
	public void loadChannelCategoryList() {
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: loadChannelCategoryList()");

		// Categories are fetched only while channel.cate is empty. regionChanged clears it to
		// force a fresh fetch.
		if (channel.cate.size() == 0) new Thread() {
			public void run() {
				switch (channel.getCategory()) {
					case Success:
						updateUI.sendEmptyMessage(2001);
						break;

					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;

					default:
						updateUI.sendEmptyMessage(4002);
						break;
				}
			};
		}.start();
	}
	
	public void loadBookList() {
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: loadBookList()");

		// At beginning, must be notavailable
		purchaseBtn.setText(R.string.details_loading);
		purchaseBtn.setClickable(false);
		bookList.setVisibility(View.GONE);

		// Gives onScroll a limit from the channel's category count before the server reports
		// listCnt.
		bookCnt = channel.getCategoryCnt(categoryID);

		new Thread(){
			public void run(){
				APIResult result = new APIResult();
				// Records the category at the start of the request so the Success branch can tell
				// if the user switched since.
				String currentCategory = categoryID;
				// Results go into this local list and reach the shared list only after the
				// category check passes.
				ArrayList<Book> bookLists = new ArrayList<Book>();
				switch (API.getBookList("2", channel.channelID, categoryID, 1, perPage, bookLists, null, result, false)) {
					case Success:
						// Drop the result if the category was changed meanwhile
						if (!currentCategory.equals(categoryID)) return;
						bookCnt = result.listCnt;
						// The shared list is emptied and refilled rather than replaced, because
						// bookAdapter was built on this same list object.
						ChannelDetails.this.bookLists.clear();
						ChannelDetails.this.bookLists.addAll(bookLists);
						// Both counters return to 1 so the onScroll check restarts from the first
						// page.
						page = 1;
						loadPage = 1;
						updateUI.sendEmptyMessage(3001);
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(5001);
						break;
					default:
						updateUI.sendEmptyMessage(5002);
						break;}
			}
		}.start();
	}
	
	public void loadNextPage() {
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: loadNextPage()");

		// Raised before the request starts, so the onScroll page check fails, and no second
		// request for this page is made, while this one is in flight.
		loadPage++;
		Toast.makeText(ChannelDetails.this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();
		new Thread(){
			public void run(){
				APIResult result = new APIResult();
				ArrayList<Book> bookLists = new ArrayList<Book>();

				if (API.getBookList("2", channel.channelID, categoryID, loadPage, perPage, bookLists, null, result, false)==Enumeration.Status.Success) {
					bookCnt = result.listCnt;
					page = loadPage;
					ChannelDetails.this.bookLists.addAll(bookLists);
					updateUI.sendEmptyMessage(3002);
				} else {
					// Steps back so the page check in onScroll requests the same page again.
					loadPage--;
					Log.e(Constants.logTag, "Network failed");
				}
			}
		}.start();
	}


    public void purchaseChannelStart(){
        if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: purchaseChannel");

        // Runs only for the statuses that case 1001 treats as purchasable; others do nothing.
        if(channel.status.equals("0") || channel.status.equals("4")) {
            try {
                APIResult result = new APIResult();
                sList = new ArrayList<SubscriptionDetail>();
                CountDownLatch requestChannelCountDownLatch = new CountDownLatch(
                        1);
                // Parses channelID as an int. A non-numeric ID throws, which the outer catch only
                // logs.
                GetSubscriptionListThread subscriptiondetailsListthread = new GetSubscriptionListThread(requestChannelCountDownLatch, Integer.parseInt(channel.channelID), sList, result) {
                    public void run() {
                        try {
                            API.getChannelSubscriptionDetails(Integer.parseInt(channel.channelID), sList, apiResult);

                        } catch (Exception ex) {
                            Log.e(Constants.logTag, ex.getMessage(), ex);
                        } finally {
                            // Counted down in finally, so the await below returns even when the
                            // fetch throws.
                            latch.countDown();
                        }
                    }
                };
                subscriptiondetailsListthread.start();
                try {
                    // Blocks the calling thread until the worker has filled sList and result.
                    requestChannelCountDownLatch.await();
                } catch (InterruptedException e) {
                    Log.e(Constants.logTag, e.getMessage(), e);
                }
                // Builds the options dialog only when resultID is "2000"; any other value shows a
                // network error toast.
                if (result.resultID.equals("2000")){
                    LinearLayout buttonLayout = new LinearLayout(this);
                    buttonLayout.setOrientation(LinearLayout.VERTICAL);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.channel_subscription_days_choose_title);
                    builder.setView(buttonLayout);
                    builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });

                    // The dialog is shown before its buttons exist. They go into buttonLayout,
                    // which is already the dialog's view, and each carries the dialog in its tag
                    // so its click can dismiss it.
                    AlertDialog dialog = builder.show();

                    for(SubscriptionDetail subscriptionDetail: sList){
                        Button button = new Button(this);
                        // Zero subscription days gets the one-off label; otherwise the label shows
                        // the day count. Both show currency and price.
                        if(subscriptionDetail.getSubscriptionDays() == 0){
                            button.setText(getString(R.string.channel_subscription_once) + " " + getString(R.string.channel_subscription_price) + " "
                                    + subscriptionDetail.getCurrency() + subscriptionDetail.getPrice());
                        }else{
                            button.setText(getString(R.string.channel_subscription_days) + subscriptionDetail.getSubscriptionDays() + " "
                                    + getString(R.string.channel_subscription_price) + " " + subscriptionDetail.getCurrency() + subscriptionDetail.getPrice());
                        }
                        HashMap tag = new HashMap();
                        tag.put("DETAIL", subscriptionDetail);
                        tag.put("DIALOG", dialog);

                        button.setTag(tag);
                        buttonLayout.addView(button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HashMap data = (HashMap)v.getTag();
                                SubscriptionDetail subscriptionDetail = (SubscriptionDetail) data.get("DETAIL");

                                String ID = subscriptionDetail.getProductKey();
								// Records the chosen duration on the channel before the purchase
								// request starts.
								channel.subscribingDays = subscriptionDetail.getSubscriptionDays();
                                AlertDialog dialog = (AlertDialog) data.get("DIALOG");

                                purchaseBtn.setText(R.string.purchase_purchasing);
                                purchaseBtn.setBackgroundResource(R.drawable.details_button1);
                                purchaseBtn.setClickable(false);

                                // Stops before any purchase request when billing is unsupported.
                                if (!BillingManager.getInstance().checkBillingSupported()) {
                                    Toast.makeText(ChannelDetails.this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                if (User.getUsername() != null && (User.getUsername().equals("85200000001") || User.getUsername().equals("85200000002"))) {
                                    // For test
                                    ID = "android.test.purchased";
                                }

                                if (Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails : " + new StringBuilder("billing ID: ").append(ID).append(", channel ID: ").append(channel.channelID).toString());
                                // The second argument joins channel ID and user ID with a comma.
                                // On success PurchaseSecurity marks the channel as in progress,
                                // which purchaseChannel checks on the next tap.
                                if (!BillingManager.getInstance().requestPurchase(ID, channel.channelID + "," + User.getUserID())) {
                                    Log.e(Constants.logTag, "DIALOG_BILLING_NOT_SUPPORTED_ID");
                                } else {
                                    PurchaseSecurity.getInstance().pruchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
                                }

                                dialog.dismiss();
                            }
                        });
                    }
                } else
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, "ChannelDetails [ERROR] " + ex.getMessage());
            }
        }
    }
	public void purchaseChannel(View view) {
		// With a purchase already recorded, Continue clears every record and calls purchaseChannel
		// again, which then passes this check; Wait just closes the dialog.
		if (PurchaseSecurity.getInstance().isPurchasing(PurchaseSecurity.TYPE_CHANNEL, channel.channelID)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_header);
			// Replaces the placeholder "xxx" in the message with the number of recorded purchases.
			builder.setMessage(getString(R.string.purchase_processing_forcepay).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
			builder.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PurchaseSecurity.getInstance().finishAllPurchase();
					dialog.dismiss();
					purchaseChannel(null);
				}
			});
			builder.setNegativeButton(getString(R.string.button_wait), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			return;
		}

		PurchaseSecurity.getInstance().logClickPurchaseChannel(channel.channelID);

		// Shows the terms in a scrollable dialog; only Agree goes on to purchaseChannelStart.
		ScrollView s = new ScrollView(this);
		TextView t = new TextView(this);
		t.setText(R.string.CHANNEL_SUBSCRIPTION_T_and_C_CONTENT);
		s.addView(t);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.CHANNEL_T_and_C_TITLE);
		b.setView(s);
		b.setNegativeButton(R.string.button_cancel, null);
		b.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseChannelStart();
			}
		});
		b.create().show();


	}

    @Override
	public void finishBilling() {
        // Clears the in-progress record, force-reloads the channel, reloads the activity and
        // clears cached data.
        PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);
		loadChannelList(true);
		forceReloadActivity();
		Env.clearAllCache();

	}

	@Override
	public void updateUI() {
		loadChannelList(true);
	}

    @Override
    public void paymentError(boolean alreadyPaid) {
        // Clears the in-progress record so the next tap on purchase does not show the waiting
        // dialog.
        PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_CHANNEL, channel.channelID);

    }

    public void showDetail(View view) {
		// Stores the full height once, on the first call, while the description is still at that
		// height; updateSize scales every step from it.
		if (description.getTag() == null) description.setTag(description.getHeight());
		new Thread () {
			public void run ()	{
				// Direction is chosen once: a hidden description grows from 0 to 100, a visible
				// one shrinks from 100 to 0, in 101 messages about 3 ms apart.
				boolean show=description.getVisibility()==View.GONE;
				for (int i=0;i<=100;i++) {
					if (show) updateSize.sendEmptyMessage(i); else updateSize.sendEmptyMessage(100-i);
					try {sleep(3);} catch(InterruptedException e){}}
			}
		}.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if(Constants.keepLog) Log.v(Constants.logTag, "ChannelDetails: onOptionsItemSelected @ "+item.getItemId());
		int itemId = item.getItemId();
		// Refresh reloads the channel and the books; categories reload only if none are held yet.
		if (itemId == R.id.menu_refresh) {
			loadChannelList(true);
			loadChannelCategoryList();
			loadBookList();
		} else if (itemId == R.id.menu_exit) {
			// Sends the user to the home screen without finishing this activity.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void regionChanged(String region) {
		// Acts only when BaseActivity.getCurrentActivity() returns this instance.
		if (BaseActivity.getCurrentActivity() == this) {
			// Emptying the categories lets loadChannelCategoryList fetch them again for the new
			// region.
			channel.cate.clear();
			loadChannelList(true);
			loadChannelCategoryList();
			loadBookList();
		}
	}
}
