/*
 * Routes app link strings to screens. handleURI first swaps a web URL for an app URI when the
 * share manager returns one, logs a banner click when a banner id arrives as an argument or a
 * query parameter, and then picks a branch. URIs that carry the message prefix are split into a
 * key/value map and passed to onSelectedIndex. The "browser", "bookdetail" and "noresponse" hosts
 * are handled in place. onSelectedIndex dispatches on the "action" key and fills shared static
 * state (Env.book, Env.channel, BookSearch.getBookListParameter, InnerCommentPage.targetComment)
 * before it starts the target activity. It then logs the visit with the static fromSource and
 * notifies the optional callback.
 */
package com.zenvator.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.sharing.ShareManager;
import com.zenvator.tabletlib.AccountDetails;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookCollection;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.ChannelListDetails;
import com.zenvator.tabletlib.CloudBooks;
import com.zenvator.tabletlib.InnerCommentPage;
import com.zenvator.tabletlib.LandingBannerList;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.NewsDetail;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.SubscriptionDetails;
import com.zenvator.unit.Book;
import com.zenvator.unit.Channel;
import com.zenvator.unit.Comment;
import com.zenvator.unit.DB;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class URIHandler {
    private static final String classTag = "URIHandler";
    /**
     * Source attached to the detail, search, news and collection logs written by onSelectedIndex.
     * Being static, it holds whatever setFromSource last stored, for every caller, until it is
     * replaced.
     */
    private static ActionLogger.Source fromSource;

    /**
     * Optional listener that onSelectedIndex notifies after it starts the matching activity. Each
     * method gets the id or keyword taken from the parsed parameters; the search keyword arrives
     * already URL-decoded.
     */
    public interface URIHandlerCallback {
        void displayCollectionList(String collectionID);

        void displayChannelDetail(String channelID);

        void displayBookDetail(String bookID);

        void displayNewsDetail(String newsID);

        void displaySearchBookList(String keyword);

        void displayMyBook();

        void displayCloudBook();
    }

    /**
     * The configured scheme followed by "://message?". Both handleURI and getURIDictionary cut
     * exactly this many characters off the front before they split the remaining text into
     * parameters.
     */
    public static String getUriPrefix() {
        return Constants.URI_PREFIX + "://message?";
    }

    public static boolean handleURI(String uriString, Activity activity) {
        return handleURI(uriString, activity, null);
    }

    public static boolean handleURI(String uriString, Activity activity, URIHandlerCallback callback) {
        return handleURI(uriString, activity, callback, null);
    }

    /**
     * Returns true when the URI was consumed: it opened something or was deliberately ignored, as
     * with "noresponse". Returns false for a null or empty string, for a browser URI without a url
     * parameter, and for any other host.
     */
    public static boolean handleURI(String uriString, Activity activity, URIHandlerCallback callback, String bannerId) {
        if (uriString == null || uriString.length() == 0)
            return false;

        // changeWebURLToAppURI is called twice, once to test for a non-empty result and once to
        // take it. An empty result leaves the original string in place.
        if (ShareManager.shareMgrImpl != null && ShareManager.shareMgrImpl.changeWebURLToAppURI(uriString).length() > 0) {
            uriString = ShareManager.shareMgrImpl.changeWebURLToAppURI(uriString);
        }
        Uri _uri = Uri.parse(uriString);
        // A non-empty banner_id query parameter overrides the bannerId argument. Either source
        // triggers exactly one banner-click log before any routing happens.
        if (_uri.getQueryParameter("banner_id") != null && _uri.getQueryParameter("banner_id").length() > 0) {
            bannerId = _uri.getQueryParameter("banner_id");
        }
        if (bannerId != null && bannerId.length() > 0) {
            ActionLogger.logLandingBannerClick(bannerId, activity);
        }
        // After the prefix, "action=goto_mybooks&x=1" yields {action=goto_mybooks, x=1}. A piece
        // that does not split into exactly two parts is dropped, so "flag", "a=" and "a=b=c" are
        // lost. Values are not URL-decoded here, and a repeated key keeps its last value.
        if (uriString.contains(getUriPrefix())) {
            Map<String, String> getBookListParameter = new HashMap<String, String>();
            String[] params = uriString.substring(getUriPrefix().length()).split("\\&");
            if (params != null && params.length > 0) {
                for (String param : params) {
                    String[] eachParam = param.split("=");
                    if (eachParam.length == 2) {
                        getBookListParameter.put(eachParam[0], eachParam[1]);
                    }
                }
            }
            URIHandler.onSelectedIndex(getBookListParameter, activity, callback);
            return true;
        } else if ("browser".equalsIgnoreCase(_uri.getHost())) {
            String url = _uri.getQueryParameter("url");
            if (url == null)
                return false;
            if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = "http://" + url;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if ("bookdetail".equalsIgnoreCase(_uri.getHost())) {
            // Accepts either bookID or book_id. The intent carries no extras, so the book reaches
            // the detail screen only through Env.book. The screen is not opened when the id equals
            // Constants.LOADING, yet true is still returned.
            String bookID = _uri.getQueryParameter("bookID");
            if (bookID == null)
                bookID = _uri.getQueryParameter("book_id");
            Env.book = new Book(bookID, activity.getString(R.string.details_title));
            if (!Env.book.bookID.equals(Constants.LOADING)) {
                Intent intent = new Intent(activity, BookDetailsV3.class);
                activity.startActivity(intent);
            }
            return true;
        } else if ("noresponse".equalsIgnoreCase(_uri.getHost())) {
            // Consumed with no action, so callers treat it as handled.
            return true;
        }

        if (uriString == null || uriString.length() == 0)
            return true;

        return false;
    }

    public static void onSelectedIndex(Map<String, String> getBookListParameter, Activity activity) {
        onSelectedIndex(getBookListParameter, activity, null);
    }

    /**
     * Each branch compares the action value against a literal with equals, so a missing or unknown
     * action falls through to the final else, which treats the whole map as a book-list query.
     */
    public static void onSelectedIndex(Map<String, String> getBookListParameter, Activity activity, URIHandlerCallback callback) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onSelectedIndex");
        if ("get_channel_detail".equals(getBookListParameter.get("action"))) {
            String channelID = getBookListParameter.get("channel_id");
            // Starts from a bare Channel built from the id. If the channel list holds the same id,
            // that full object replaces it.
            Env.channel = new Channel(channelID);
            for (Channel channel : Env.getChannelList()) {
                if (channel.channelID.equals(channelID)) {
                    Env.channel = channel;
                    break;
                }
            }
            Intent channelListDetailIntent;
            // ONLY_ONE_CHANNEL selects SubscriptionDetails instead of ChannelListDetails. Both get
            // LOAD_CHANNEL=true, and the channel itself travels only through Env.channel.
            if (Constants.ONLY_ONE_CHANNEL) {
                channelListDetailIntent = new Intent(activity, SubscriptionDetails.class);
            } else {
                channelListDetailIntent = new Intent(activity, ChannelListDetails.class);
            }
            channelListDetailIntent.putExtra("LOAD_CHANNEL", true);
            activity.startActivity(channelListDetailIntent);
            ActionLogger.logGetChannelDetail(channelID, fromSource, activity);
            if (callback != null) {
                callback.displayChannelDetail(channelID);
            }
        } else if ("get_book_detail".equals(getBookListParameter.get("action"))) {
            // Uses the same LOADING guard as the bookdetail host. The log entry is written only
            // when the screen opens, but the callback runs either way.
            Env.book = new Book(getBookListParameter.get("book_id"), activity.getString(R.string.details_title));
            if (!Env.book.bookID.equals(Constants.LOADING)) {
                Intent intent = new Intent(activity, BookDetailsV3.class);
                activity.startActivity(intent);
                ActionLogger.logGetBookDetail(Env.book.bookID, fromSource, activity);
            }
            if (callback != null) {
                callback.displayBookDetail(getBookListParameter.get("book_id"));
            }
        } else if ("search_book_list".equals(getBookListParameter.get("action"))) {
            try {
                // keyword is the only parameter decoded here. A missing keyword makes decode
                // throw, and the catch below logs it, so nothing opens and nothing is called back.
                String keyword = URLDecoder.decode(getBookListParameter.get("keyword"), "UTF-8");
                String titleText = getBookListParameter.get("TITLE_TEXT");
                Intent intent = new Intent(activity, BookSearch.class);
                intent.putExtra("Search", keyword);
                intent.putExtra("IS_SEARCH", true);
                // BookSearch.getBookListParameter is static and shared, so it is cleared first.
                // TITLE_TEXT and book_type are copied in only when a non-empty title is given.
                BookSearch.getBookListParameter.clear();
                if (titleText != null && titleText.length() > 0) {
                    BookSearch.getBookListParameter.put("TITLE_TEXT", titleText);
                    BookSearch.getBookListParameter.put("book_type", getBookListParameter.get("book_type"));
                }
                activity.startActivity(intent);
                // Base64 output contains no comma, and removing newlines keeps the payload on one
                // line of the saved log. The bytes use the platform's default charset.
                ActionLogger.logSearchKeyword(Base64.encodeBytes(keyword.getBytes()).replace("\n", ""), fromSource, activity);
                if (callback != null) {
                    callback.displaySearchBookList(keyword);
                }
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
            }
        } else if ("goto_cloudbooks".equals(getBookListParameter.get("action"))) {
            Intent intent = new Intent(activity, CloudBooks.class);
            activity.startActivity(intent);
            if (callback != null) {
                callback.displayCloudBook();
            }
        } else if ("goto_mybooks".equals(getBookListParameter.get("action"))) {
            Intent intent = new Intent(activity, MyBooksNew.class);
            activity.startActivity(intent);
            if (callback != null) {
                callback.displayMyBook();
            }
        } else if ("get_news_detail".equals(getBookListParameter.get("action"))) {
            // A news_id that is missing or not an integer ends the call with nothing opened,
            // logged or called back. For example, "12" opens news 12, while "x" only writes an
            // error log.
            int newsID;
            try {
                newsID = Integer.parseInt(getBookListParameter.get("news_id"));
            } catch (NumberFormatException e) {
                Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
                return;
            }
            Intent intent = new Intent(activity, NewsDetail.class);
            intent.putExtra("LOAD_FROM_NETWORK_KEY", true);
            intent.putExtra("NEWS_ID_KEY", newsID);
            activity.startActivity(intent);
            ActionLogger.logGetNewsDetail(getBookListParameter.get("news_id"), fromSource, activity);
            if (callback != null) {
                callback.displayNewsDetail(getBookListParameter.get("news_id"));
            }
        } else if ("get_collection_detail".equals(getBookListParameter.get("action"))) {
            // The collection id travels on an otherwise empty Book stored in Env.book. This
            // replaces any book set there earlier.
            Env.book = new Book("", "");
            Env.book.collectionID = getBookListParameter.get("collection_id");
            Intent intent = new Intent(activity, BookCollection.class);
            activity.startActivity(intent);
            ActionLogger.logGetCollectionList(getBookListParameter.get("collection_id"), fromSource, activity);
            if (callback != null) {
                callback.displayCollectionList(getBookListParameter.get("collection_id"));
            }
        } else if ("open_book".equals(getBookListParameter.get("action"))) {
            // open_book with a missing or empty book_id does nothing at all. Env.openBook is set
            // before the database lookup. A book found in DB is opened directly; any other book
            // falls back to the detail screen.
            if (getBookListParameter.get("book_id") != null && getBookListParameter.get("book_id").length() > 0) {
                Env.openBook = true;
                Env.book = new Book(getBookListParameter.get("book_id"), activity.getString(R.string.details_title));
                if (DB.getBook(activity, Env.book.bookID) != null) {
                    // -1 means no page was requested. An absent or non-numeric page also gives -1,
                    // so page=12 gives 12 and page=abc gives -1.
                    int pageIndexInBook = -1;
                    if (getBookListParameter.get("page") != null && getBookListParameter.get("page").length() > 0) {
                        try {
                            pageIndexInBook = Integer.parseInt(getBookListParameter.get("page"));
                        } catch (NumberFormatException e) {
                            pageIndexInBook = -1;
                        }
                    }
                    // Reading needs a BaseActivity. From any other activity, a book found in DB is
                    // not opened and no detail screen is shown either.
                    if(activity instanceof BaseActivity) {
                        OpenBookManager.getInstance().readBook((BaseActivity)activity, Env.book, pageIndexInBook);
                    }
                } else {
                    Intent intent = new Intent(activity, BookDetailsV3.class);
                    activity.startActivity(intent);
                    ActionLogger.logGetBookDetail(getBookListParameter.get("book_id"), fromSource, activity);
                }
            }
        } else if ("process_redeem_by_id".equals(getBookListParameter.get("action"))) {
            // Redeeming also needs a BaseActivity; otherwise the action is ignored. redeem_code is
            // passed as found, so it may be null.
            if(activity instanceof BaseActivity) {
                String rCode = getBookListParameter.get("redeem_code");
                ((BaseActivity)activity).redeem(rCode);
            }
        } else if ("get_block_list".equals(getBookListParameter.get("action"))) {
            String blockID = getBookListParameter.get("block_id");
            Intent i = new Intent(activity, LandingBannerList.class);
            i.putExtra("block_id", blockID);
            activity.startActivity(i);
        } else if ("get_user_profile".equals(getBookListParameter.get("action"))) {
            String uid = getBookListParameter.get("user_id");
            // Only the exact lowercase "true" counts. The profile is skipped only when that flag
            // is set and current_user_id equals user_id. A missing current_user_id becomes "",
            // which cannot equal a missing user_id.
            boolean ignoreCurrentUser = (getBookListParameter.get("ignore_current_user") != null && getBookListParameter.get("ignore_current_user").equals("true"));
            String currentUserID = (getBookListParameter.get("current_user_id") == null) ? "" : getBookListParameter.get("current_user_id");
            if (ignoreCurrentUser && currentUserID.equals(uid)) {
                // ignore to open account details if current loged-in user is same with the opening user
            } else {
                Intent i = new Intent(activity, AccountDetails.class);
                i.putExtra("USER_ID", uid);
                activity.startActivity(i);
            }
        } else if ("get_comment_detail".equals(getBookListParameter.get("action"))) {
            String commentID = getBookListParameter.get("comment_id");
            // The comment reaches InnerCommentPage only through its static targetComment, with
            // just the id set. no_update=true starts the page for a result with request code 9991,
            // so the calling activity gets onActivityResult when the page closes.
            boolean noUpdate = (getBookListParameter.get("no_update") != null && getBookListParameter.get("no_update").equals("true"));
            InnerCommentPage.targetComment = new Comment();
            InnerCommentPage.targetComment.setCommentID(commentID);
            if (noUpdate) {
                activity.startActivityForResult(new Intent(activity, InnerCommentPage.class), 9991);
            } else {
                activity.startActivity(new Intent(activity, InnerCommentPage.class));
            }
        } else {
            // Fallback: the caller's map itself, not a copy, becomes
            // BookSearch.getBookListParameter, with IS_SEARCH=false. Later changes the caller
            // makes to that map show up there.
            Intent intent = new Intent(activity, BookSearch.class);
            intent.putExtra("IS_SEARCH", false);
            BookSearch.getBookListParameter = getBookListParameter;
            activity.startActivity(intent);
        }
    }

    /**
     * Replaces the source used by every later onSelectedIndex log until it is called again.
     */
    public static void setFromSource(ActionLogger.Source fromSource) {
        URIHandler.fromSource = fromSource;
    }

    /**
     * Same parsing as handleURI, without the rewriting, logging or routing. A string that lacks
     * the prefix yields an empty map.
     */
    public static Map<String, String> getURIDictionary(String uriString) {
        Map<String, String> getBookListParameter = new HashMap<String, String>();
        if (uriString.contains(getUriPrefix())) {
            String[] params = uriString.substring(getUriPrefix().length()).split("\\&");
            if (params != null && params.length > 0) {
                for (String param : params) {
                    String[] eachParam = param.split("=");
                    if (eachParam.length == 2) {
                        getBookListParameter.put(eachParam[0], eachParam[1]);
                    }
                }
            }
        }
        return getBookListParameter;
    }
}
