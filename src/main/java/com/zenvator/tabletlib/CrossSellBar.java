/*
 * A bar that rotates cross-sell messages, changing every two seconds, and opens the screen a
 * message points to when the user taps it. The message list, current index, ticker flag, last
 * update time and text view are all static. Every bar in the process therefore shares one list and
 * one ticker, and the ticker writes to the text view of the bar constructed last. Construction
 * calls getCrossSellMessage, which fetches the list on a worker thread and, through handler
 * message 1000, installs it and starts the ticker. The ticker posts 1001 messages; for each one
 * the handler advances the index and records the shown entry in CrosssellHistory.historyList.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Channel;
import com.zenvator.unit.CrossSellEntity;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrossSellBar extends LinearLayout {

    private static final String classTag = CrossSellBar.class.getSimpleName();
    Context ctx;
    /**
     * Static, so each new bar replaces the view that the shared ticker updates.
     */
    static TextView mainTextView;
    static List<CrossSellEntity> csList = new ArrayList<CrossSellEntity>();
    static Date recentUpdateTime = null;
    static boolean started = false;
    /**
     * -1 means no message has been shown yet; the first 1001 message moves it to 0.
     */
    static int currentIndex = -1;
    final int NUM_SEC_CHANGE = 2;
    /**
     * Keeps the keyword of the last tapped channel_detail entry so the channel-loading thread can
     * read it.
     */
    String channelID = "";

    public CrossSellBar(Context context, AttributeSet attrs) {
        super(context);
        ctx = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout directly into this bar, with attachToRoot set to true.
        inflater.inflate(R.layout.crosssell_bar, this, true);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setBackgroundColor(context.getResources().getColor(R.color.black70));
        mainTextView = (TextView) this.findViewById(R.id.main_textmessage);
        mainTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing shown yet
                if (currentIndex < 0 || currentIndex >= csList.size()) {
                    return;
                }
                CrossSellEntity crosssellEntity = csList.get(currentIndex);

                // Dispatches on the entry's action string and uses its keyword as a book ID,
                // channel ID or search text; collection_list, collection_detail and any other
                // action do nothing.
                if (crosssellEntity.getCrossSellAction().equals("book_detail")) {
                    String bookID = crosssellEntity.getCrossSellKeyword();
                    // The book is built from its ID and a generic title string, then passed to
                    // BookDetailsV3 through Env.book.
                    Env.book = new Book(bookID, ctx.getString(R.string.details_title));
                    ctx.startActivity(new Intent(ctx, BookDetailsV3.class));
                    ActionLogger.logGetBookDetail(Env.book.bookID, com.zenvator.utilities.actionlogger.ActionLogger.Source.HOTTAG, ctx);
                } else if (crosssellEntity.getCrossSellAction().equals("channel_detail")) {
                    channelID = crosssellEntity.getCrossSellKeyword();
                    // If channels are not loaded yet, they are loaded first on a worker thread,
                    // and goToChannel runs from that thread only on Success; any other result
                    // leaves the tap with no effect.
                    if (Env.getChannelList() == null || Env.getChannelList().size() == 0) {
                        //init channel list
                        new Thread() {
                            @Override
                            public void run() {
                                switch (Env.initChannel(true)) {
                                    case Success:
                                        goToChannel(channelID);
                                        break;
                                    case Connection_Error:
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }.start();
                    } else {
                        goToChannel(channelID);
                    }
                } else if (crosssellEntity.getCrossSellAction().equals("channel_list")) {
                    ctx.startActivity(new Intent(ctx, Channels.class));
                } else if (crosssellEntity.getCrossSellAction().equals("search")) {
                    // Passes the search to the store list screen through Env;
                    // Constants.USE_BOOK_STORE_LIST_V2 picks which list screen opens.
                    Env.searchBook = true;
                    Env.searchKey = crosssellEntity.getCrossSellKeyword();

                    if (Constants.USE_BOOK_STORE_LIST_V2)
                        ctx.startActivity(new Intent(ctx, BookStoreListV2.class));
                    else
                        ctx.startActivity(new Intent(ctx, BookStoreList.class));

                } else if (crosssellEntity.getCrossSellAction().equals("collection_list")) {
                    // not handled here
                } else if (crosssellEntity.getCrossSellAction().equals("collection_detail")) {
                    // not handled here
                }
            }
        });
        getCrossSellMessage();
    }

    public static void showHistory(View view, Activity activity) {
        // The result from CrosssellHistory carries the chosen entry's ACTION and KEYWORD extras;
        // the request code is 0.
        Intent intent = new Intent(activity, CrosssellHistory.class);
        activity.startActivityForResult(intent, 0);
    }

    public void getCrossSellMessage() {
        // Fetches again when nothing has been fetched yet or the last update is more than
        // 86,400,000 ms (24 hours) old; otherwise it reuses csList and only starts the ticker.
        if (recentUpdateTime == null ||
                new Date().getTime() - recentUpdateTime.getTime() > 86400000L) {
            new Thread() {
                public void run() {
                    APIResult ar = new APIResult();
                    // Fetched into a list of this thread's own; handler 1000 puts it into csList on
                    // the main thread, where the ticker's messages read csList. If the fetch fails,
                    // csList stays as it was and this call starts no ticker.
                    List<CrossSellEntity> list = new ArrayList<CrossSellEntity>();
                    switch (API.getCrossSellingList(list, ar)) {
                        case Success:
                            updateUI.obtainMessage(1000, list).sendToTarget();
                            break;
                        case Connection_Error:
                            break;
                        default:
                            break;
                    }
                }
            }.start();
        } else {
            startCrossSellingMessage();
        }
    }

    /**
     * This is the Function to start the CrossSale ticker .
     */
    public void startCrossSellingMessage() {
        // The static started flag lets only one ticker run at a time; it is cleared only when the
        // ticker thread is interrupted.
        if (!started) {
            new Thread() {
                public void run() {
                    boolean run = true;
                    for (CrossSellEntity crosssellEntity : csList) {
                        if (Constants.keepLog) {
                            Log.v(Constants.logTag, classTag + ": action - " + crosssellEntity.getCrossSellAction() + ", keyword - " + crosssellEntity.getCrossSellKeyword());
                        }
                    }
                    while (run) {
                        // Posts one advance every NUM_SEC_CHANGE * 1000 = 2000 ms; the loop ends
                        // only on interruption, and other exceptions from the sleep are ignored.
                        updateUI.sendEmptyMessage(1001);
                        try {
                            Thread.sleep(NUM_SEC_CHANGE * 1000);
                        } catch (InterruptedException iex) {
                            run = false;
                            started = false;
                        } catch (Exception ex) {
                        }
                    }
                }
            }.start();
            started = true;
        }
    }

    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    csList.clear();
                    csList.addAll((List<CrossSellEntity>) msg.obj);
                    // Does nothing more if a ticker is already running; that ticker shows the new
                    // entries on its next message.
                    startCrossSellingMessage();
                    break;
                case 1001:
                    // Advances and wraps the index: with 3 entries it goes -1, 0, 1, 2, and then 3
                    // wraps to 0. With an empty list it goes from -1 to 0 and shows nothing. Each
                    // entry shown is also appended to the history.
                    if (currentIndex < csList.size()) {
                        currentIndex++;
                        if (currentIndex >= csList.size()) {
                            currentIndex = 0;
                        }

                        if (csList.size() > 0) {
                            CrosssellHistory.historyList.add(csList.get(currentIndex));
                            mainTextView.setText(csList.get(currentIndex).getCrossSellMessage());
                        }
                    }
                    break;
            }
        }
    };


    public void goToChannel(String channelID) {
        // Scans Env.getChannelList() in order; the first channel whose ID matches is stored in
        // Env.channel and opened, and if none matches nothing opens.
        for (Channel channel : Env.getChannelList()) {
            if (channel.channelID.equals(channelID)) {
                Env.channel = channel;
                Intent intent;
                // Constants.ONLY_ONE_CHANNEL picks between the two detail screens; either one
                // receives LOAD_CHANNEL set to true, and the view is logged with the BANNER
                // source.
                if (Constants.ONLY_ONE_CHANNEL)
                    intent = new Intent(ctx, SubscriptionDetails.class);
                else
                    intent = new Intent(ctx, ChannelListDetails.class);

                intent.putExtra("LOAD_CHANNEL", true);
                ctx.startActivity(intent);
                ActionLogger.logGetChannelDetail(Env.channel.channelID, ActionLogger.Source.BANNER, ctx);
                break;
            }
        }
    }
}
