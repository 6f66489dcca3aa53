/*
 * Keeps user-action records in one shared instance, saves them to an XOR-encoded file and posts
 * them to the action API. Each static log method adds one Action stamped with time, region, user
 * id and network type, then calls sendActionLog. That starts a background thread which builds one
 * batch, removes the sent entries only on success and then saves whatever remains. getInstance
 * reads the saved file on first use, so entries written before a restart are loaded back into
 * actionList. The instance lock guards actionList, and the class lock keeps send threads from
 * running their batches at the same time.
 */
package com.zenvator.utilities.actionlogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Encryptors;
import com.zenvator.utilities.RegionSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ActionLogger {
    private static final String classTag = "ActionLogger";
    /**
     * File name under Device.baseDir(); saveAllToFile overwrites it and loadFromFile reads it.
     */
    private static String ACTION_LOG_NAME = "actionlog.dat";
    /**
     * Key given to Encryptors.xor both when saving and when loading. Changing it makes files
     * already written unreadable as action lines.
     */
    private static String ACTION_LOG_PASS = "ACTION_LOG_PASS_PLACEHOLDER";

    /**
     * 15 * 60 * 1000 = 900000 ms, which is fifteen minutes. Nothing in this class reads it.
     */
    public static long countInterval = 15 * 60 * 1000;

    /**
     * Pending actions, oldest first. New entries are appended at the end, and successful sends
     * remove them from the front. Every access here holds the instance lock.
     */
    public List<Action> actionList = new ArrayList<Action>();
    private static ActionLogger instance;

    /**
     * Each constant carries the string passed to Action as its type. That string, not the constant
     * name, is what gets stored and sent.
     */
    enum ActionType {
        LANDING_BANNER_CLICK("landing_banner_click"),
        LANDING_BANNER_VIEW("landing_banner_view"),
        SHARE_MESSAGE_EMAIL("share_msg_email"),
        SHARE_MESSAGE_FACEBOOK("share_msg_facebook"),
        SHARE_MESSAGE_TWITTER("share_msg_twitter"),
        SHARE_MESSAGE_WEIBO("share_msg_weibo"),
        SHORTCUT_CLICK("shortcut_click"),
        GET_BOOK_DETAIL("get_book_detail"),
        GET_NEWS_DETAIL("get_news_detail"),
        GET_CHANNEL_DETAIL("get_channel_detail"),
        SEARCH_KEYWORD("search_keyword"),
        FULLADV_BANNER_CLICK("fulladv_banner_click"),
        FULLADV_BANNER_VIEW("fulladv_banner_view"),
        FOOTERADV_BANNER_VIEW("footeradv_banner_view"),
        FOOTERADV_BANNER_CLICK("footeradv_banner_click"),
        GET_COLLECTION_LIST("get_colleciton_list"),
        ACTION_BUTTON_CLICK("action_button_click"),
        ACTION_BUTTON_CLICK_BASIC_CHANNEL("action_button_click_basic_channel"),
        ACTION_BUTTON_CLICK_LANGUAGE("action_button_click_language"),
        ACTION_BUTTON_CLICK_REGION("action_button_click_region"),
        ACTION_BUTTON_CLICK_CONTINUOUS_READING("action_button_click_continuous_reading"),
        ACTION_BUTTON_CLICK_TELL_FRIEND("action_button_click_tell_friend"),
        ACTION_BUTTON_CLICK_SUGGEST_BOOK("action_button_click_suggest_book");

        private String actionType;
        private ActionType(String type) {
            this.actionType = type;
        }
        public String getActionType() {
            return this.actionType;
        }
    }

    /**
     * Numeric code appended after a comma to the payload of book, channel, news, collection and
     * search logs. For example, logGetBookDetail("42", SEARCH, ctx) stores "42,4".
     */
    public enum Source {
        UNKNOWN("0"),
        BANNER("1"),
        CATEGORY("2"),
        SHORTCUT("3"),
        SEARCH("4"),
        CHANNEL("5"),
        NEWS("6"),
        PUSH("7"),
        BOOK("8"),
        MYBOOK("9"),
        FULL_ADV("10"),
        HOTTAG("11"),
        CLOUD_BOOK("12"),
        IN_BOOK("13"),
        FOOTER_ADV("14"),
        USER_COMMENT("15"),
        LANDING_PAGE("16"),
        ACTION_BUTTON("17");

        private String source;
        private Source(String s) {
            this.source = s;
        }
        public String getSource() {
            return this.source;
        }
    };

    /**
     * Code placed in the middle field of full-advert payloads. For example,
     * logFullAdvBannerClick("b1", BOOK_OPEN, "7", ctx) stores "b1,3,7".
     */
    public enum FullAdvSituation {
        APP_OPEN("1"),
        APP_RESUME("2"),
        BOOK_OPEN("3"),
        BOOK_DOWNLOAD("4");

        private String situation;
        private FullAdvSituation(String s) {
            this.situation = s;
        }
        public String getSituation() {
            return this.situation;
        }
    }

    private ActionLogger() {

    }

    /**
     * On first use the saved file is read before the instance is returned, so loaded entries sit
     * ahead of any action logged afterwards.
     */
    public static ActionLogger getInstance() {
        if (instance == null) {
            instance = new ActionLogger();
            instance.loadFromFile();
        }
        return instance;
    }

    /**
     * Each log method is a wrapper that picks an ActionType and builds the payload. Every call
     * also starts a send attempt on a new thread.
     */
    public static void logLandingBannerClick(String bannerID, Context context) {
        getInstance().addActionLog(ActionType.LANDING_BANNER_CLICK, bannerID, context);
    }

    public static void logLandingBannerView(String bannerID, Context context) {
        getInstance().addActionLog(ActionType.LANDING_BANNER_VIEW, bannerID, context);
    }

    public static void logShareMessageEmail(String shareContent, Context context) {
        getInstance().addActionLog(ActionType.SHARE_MESSAGE_EMAIL, shareContent, context);
    }

    public static void logShareMessageFacebook(String shareContent, Context context) {
        getInstance().addActionLog(ActionType.SHARE_MESSAGE_FACEBOOK, shareContent, context);
    }

    public static void logShareMessageTwitter(String shareContent, Context context) {
        getInstance().addActionLog(ActionType.SHARE_MESSAGE_TWITTER, shareContent, context);
    }

    public static void logShareMessageWeibo(String shareContent, Context context) {
        getInstance().addActionLog(ActionType.SHARE_MESSAGE_WEIBO, shareContent, context);
    }

    public static void logShortCutClick(String shortcutID, Context context) {
        getInstance().addActionLog(ActionType.SHORTCUT_CLICK, shortcutID, context);
    }

    public static void logGetBookDetail(String bookID, Source fromSource, Context context) {
        getInstance().addActionLog(ActionType.GET_BOOK_DETAIL, bookID + "," + fromSource.getSource(), context);
    }

    public static void logSearchKeyword(String keyword, Source fromSource, Context context) {
        getInstance().addActionLog(ActionType.SEARCH_KEYWORD, keyword + "," + fromSource.getSource(), context);
    }

    public static void logFullAdvBannerClick(String bannerID, FullAdvSituation situation, String id, Context context) {
        getInstance().addActionLog(ActionType.FULLADV_BANNER_CLICK, bannerID + "," + situation.getSituation() + "," + id, context);
    }

    public static void logFullAdvBannerView(String bannerID, FullAdvSituation situation, String id, Context context) {
        getInstance().addActionLog(ActionType.FULLADV_BANNER_VIEW, bannerID + "," + situation.getSituation() + "," + id, context);
    }

    public static void logFooterAdvBannerView(String bannerID, Context context) {
        getInstance().addActionLog(ActionType.FOOTERADV_BANNER_VIEW, bannerID, context);
    }

    public static void logFooterAdvBannerClick(String bannerID, Context context) {
        getInstance().addActionLog(ActionType.FOOTERADV_BANNER_CLICK, bannerID, context);
    }

    public static void logGetChannelDetail(String channelID, Source fromSource, Context context) {
        getInstance().addActionLog(ActionType.GET_CHANNEL_DETAIL, channelID + "," + fromSource.getSource(), context);
    }

    public static void logGetNewsDetail(String newsID, Source fromSource, Context context) {
        getInstance().addActionLog(ActionType.GET_NEWS_DETAIL, newsID + "," + fromSource.getSource(), context);
    }

    public static void logGetCollectionList(String collectionID, Source fromSource, Context context) {
        getInstance().addActionLog(ActionType.GET_COLLECTION_LIST, collectionID + "," + fromSource.getSource(), context);
    }

    /**
     * Payload is the empty string; the action type alone records the event.
     */
    public static void logActionBtnClick(Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK, "", context);
    }

    /**
     * The flag is stored as the text "true" or "false".
     */
    public static void logActionBtnClickBasicChannel(boolean openBook, Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_BASIC_CHANNEL, openBook?"true":"false", context);
    }

    public static void logActionBtnClickLanguage(String lang, Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_LANGUAGE, lang, context);
    }

    public static void logActionBtnClickRegion(String region, Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_REGION, region, context);
    }

    public static void logActionBtnClickContinuousReading(String idList, Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_CONTINUOUS_READING, idList, context);
    }

    public static void logActionBtnClickTellFriend(Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_TELL_FRIEND, "", context);
    }

    public static void logActionBtnClickSuggestBook(String bookID, Context context) {
        getInstance().addActionLog(ActionType.ACTION_BUTTON_CLICK_SUGGEST_BOOK, bookID, context);
    }

    /**
     * connectionType is "WIFI" or "MOBILE", taken from the first connected network of either type
     * in the order getAllNetworkInfo returns. With no such network it stays "". The action is
     * added under the instance lock because send threads read and trim the list at the same time.
     */
    public void addActionLog(ActionType actionType, String logAction, Context context) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + " : addActionLog => " + actionType.actionType);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String connectionType = "";
        for (NetworkInfo netInfo : cm.getAllNetworkInfo())
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
                connectionType = "WIFI";
                break;
            }
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnected()) {
                connectionType = "MOBILE";
                break;
            }

        Action action = new Action(actionType.getActionType(), System.currentTimeMillis(), RegionSelector.getRegionString(), User.getUserID(), connectionType, logAction);
        synchronized (this) {
            actionList.add(action);
        }

        sendActionLog();
    }

    /**
     * The batch string and its size are taken under the instance lock, but the network call runs
     * outside it, so addActionLog is not blocked. Only the first count entries are removed on
     * success. If 3 entries are sent and 2 more arrive during the post, the 2 stay. The file is
     * saved whether or not the send succeeded.
     */
    public void sendActionLog() {
        new Thread() {
            public void run() {
                synchronized (ActionLogger.class) {
                    String str = "";
                    int count;
                    synchronized (ActionLogger.this) {
                        count = actionList.size();
                        for (int i = 0; i < count; i++) {
                            str += actionList.get(i).getSendingString();
                        }
                    }
                    // The second argument is true when Constants.baseAPI contains "development",
                    // in any letter case.
                    if (ActionAPI.sendActionLog(str, Constants.baseAPI.toLowerCase().contains("development"), new APIResult()) == Enumeration.Status.Success) {
                        synchronized (ActionLogger.this) {
                            actionList.subList(0, count).clear();
                        }
                    }
                    // saveAllToFile starts its own thread, so the class lock held here does not
                    // cover the write itself.
                    saveAllToFile();
                }
            }
        }.start();
    }

    public void startBookStatisic(String bookID) {
    }

    /**
     * Runs the network call on the caller's thread and returns true only for Status.Success. The
     * verbose log here is written even when keepLog is off.
     */
    public boolean sendViewCount(String bookID, int viewCount) {
        Log.v(Constants.logTag, "sendViewCount : bookID(" + bookID + ") , count(" + viewCount + ")");
        return API.sendViewCount(bookID, viewCount, new APIResult()) == Enumeration.Status.Success;
    }

    /**
     * Writes one getLogAction line per entry, each ending in "\r\n", then XOR-encodes the text and
     * overwrites the file. It holds the instance lock for the whole write, so the list cannot
     * change part-way through. An IOException is only logged.
     */
    public void saveAllToFile() {
        new Thread() {
            public void run() {
                String content = "";
                synchronized (ActionLogger.this)
                {
                    for (Action log : actionList) {
                        content += log.getLogAction() + "\r\n";
                    }

                    try {
                        content = Encryptors.xor(content.getBytes(), ACTION_LOG_PASS);
                        FileUtils.write(new File(Device.baseDir() + ACTION_LOG_NAME), content);
                    } catch (IOException e) {
                        Log.e(Constants.logTag, e.getMessage(), e);
                    }
                }
            }
        }.start();
    }

    /**
     * Reverses saveAllToFile: it decodes the file, splits it on "\r\n", skips empty lines and
     * builds an Action from each line. actionList is replaced only after the whole file has been
     * read and decoded. A missing file is ignored and leaves the list as it was, which is empty on
     * first use.
     */
    public void loadFromFile() {
        synchronized (this) {
            try {
                String contentString = FileUtils.readFileToString(new File(Device.baseDir() + ACTION_LOG_NAME));
                contentString = Encryptors.xor(contentString.getBytes(), ACTION_LOG_PASS);
                String[] actionArr = contentString.split("\r\n");
                List<Action> actions = new ArrayList<Action>();
                for (int i = 0; i < actionArr.length; i++) {
                    String a = actionArr[i];
                    if (a.length() == 0) continue;
                    Action action = new Action(a);
                    actions.add(action);
                }
                actionList.clear();
                actionList.addAll(actions);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

}
