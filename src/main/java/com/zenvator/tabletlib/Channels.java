/*
 * Displays the shared channel list held by Env and opens a details screen for the tapped channel.
 * The list is filled on a background thread through Env.initChannel, whose outcome is posted as a
 * message code to the updateUI handler, which swaps the adapter between its loaded, loading and
 * error states. The selected channel is passed on through the static Env.channel field. The
 * activity registers as a region-selector callback in onCreate and unregisters in onDestroy, and
 * it reloads the list when the region changes while it is the current activity.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.ChannelListAdapter;
import com.zenvator.unit.Channel;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;

public class Channels extends BaseActivity implements RegionSelector.RegionSelectorCallback {
	private static final String classTag = "Channels";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onCreate()");


        setContentView(R.layout.channels);
        channelList = (ListView) findViewById(R.id.channels_channelList);
        // The adapter starts with whatever Env already holds, which may be empty, and onStart then
        // loads it if needed.
        channelAdapter = new ChannelListAdapter(this, Env.getChannelList());
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // While loading or after an error the list shows a placeholder row, but Env's list
                // is empty, so this check keeps a tap from indexing into an empty list.
                if (Env.getChannelList().size()>0) {
                    // The selection is stored in shared static state rather than in the intent,
                    // and the log call below also reads it.
                    Env.channel = (Channel) Env.getChannelList().get(position);
                    Intent intent;
                    // The Constants flag picks the destination screen, either subscription details
                    // or the channel's detail list.
                    if (Constants.ONLY_ONE_CHANNEL)
                        intent = new Intent(Channels.this, SubscriptionDetails.class);
                    else
                        intent = new Intent(Channels.this, ChannelListDetails.class);
                    startActivity(intent);
                    ActionLogger.logGetChannelDetail(Env.channel.channelID, ActionLogger.Source.CHANNEL, Channels.this);
                }
            }
        });

        RegionSelector.addRegionSelector(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate so that region changes no longer call back
        // into a destroyed activity.
        RegionSelector.removeRegionSelector(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled, and its ACTION and KEYWORD extras are
        // echoed in a toast.
        if (requestCode == 0) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                String act = data.getStringExtra("ACTION");
                String keyword = data.getStringExtra("KEYWORD");
                Toast.makeText(getApplicationContext(), act + " : " + keyword, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
        // A non-forced load reuses the cached list. For example, with 5 channels already in Env,
        // returning to this screen starts no thread.
        loadChannelList(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This redraws the rows from the adapter's current data without reloading anything.
        channelAdapter.notifyDataSetChanged();
    }

    public void loadChannelList(final boolean forced) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadChannelList()");
        // A load runs when the cache is empty or when forced is true, as it is after a refresh or
        // a region change.
        if (Env.getChannelList().size() == 0 || forced) {
            // setLoading puts the adapter into its loading state and returns it, and it is
            // reattached so the list shows that state at once.
            channelList.setAdapter(channelAdapter.setLoading());
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // 1001 = loaded, 2001 = network error, 2002 = other error
                    switch (Env.initChannel(forced)) {
                        case Success:
                            updateUI.sendEmptyMessage(1001);
                            break;
                        case Connection_Error:
                            updateUI.sendEmptyMessage(2001);
                            break;
                        // Every result other than Success and Connection_Error becomes the general
                        // error code.
                        default:
                            updateUI.sendEmptyMessage(2002);
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * The handler is created during field initialisation on the main thread, so it is bound to
     * that looper, and the worker thread's messages change views only on the UI thread.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // The adapter is refilled from the list Env just loaded and reattached, which
                    // replaces any loading or error row.
                    channelAdapter.updateList(Env.getChannelList());
                    channelList.setAdapter(channelAdapter);
                    break;
                case 2001:
                    // The network and general error codes differ only in which string resource the
                    // adapter displays.
                    channelList.setAdapter(channelAdapter.setError(getString(R.string.error_network)));
                    break;
                case 2002:
                    channelList.setAdapter(channelAdapter.setError(getString(R.string.error_general)));
            }
        }
    };

    /**
     * Display mode button click
     */
    public void displayMode(View view) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": displayMode");
        Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void navMenu(View view) {
        // Each branch is chosen by the clicked view's id, and the channels item only logs because
        // this screen is already showing it.
        int viewId = view.getId();
        if (viewId == R.id.menu_bookstore) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - bookstore");
                if (Constants.USE_BOOK_STORE_LIST_V2)
                    startActivity(new Intent(this, BookStoreListV2.class));
                else
                    startActivity(new Intent(this, BookStoreList.class));
        } else if (viewId == R.id.menu_mybooks) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - mybooks");
                startActivity(new Intent(this, MyBooksNew.class));
        } else if (viewId == R.id.menu_channels) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - channels");
        } else if (viewId == R.id.menu_settings) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - settings");
                startActivity(new Intent(this, Settings.class));
        } else if (viewId == R.id.menu_bookregion) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - bookregion");
                // The popup reports a new region back through regionChanged on the registered
                // callbacks.
                RegionSelector.popupRegionSelector(this, ActionLogger.Source.UNKNOWN);
        } else if (viewId == R.id.menu_bookindex) {
                if (Constants.keepLog)
                    Log.v(Constants.logTag, classTag + ": menu - bookindex");
                startActivity(new Intent(this, LandingPage.class));
        }
    }

    // ///////////////////////////////////////////////////////
    //  Menu
    // ///////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, "Channels: onOptionsItemSelected @ " + item.getItemId());
        int actionId = item.getItemId();
        if (actionId == R.id.menu_refresh) {
            // Reload cache
            loadChannelList(true);
        } else if (actionId == R.id.menu_exit) {
            // The home intent sends the app to the background without finishing this activity.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
        // Handled items still return the superclass's result rather than true.
        return super.onOptionsItemSelected(item);
    }

    ListView channelList;

    ChannelListAdapter channelAdapter;

    @Override
    public void regionChanged(String bookRegion) {
        // Only when this activity is the one getCurrentActivity returns does a region change force
        // a reload.
        if (getCurrentActivity() == this) {
            loadChannelList(true);
        }
    }
}
