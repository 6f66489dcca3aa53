/*
 * Wraps each request the app sends to one form-encoded POST endpoint and turns the XML reply into
 * the caller's own objects. Each public method builds a key/value map and hands it to postRequest.
 * postRequest adds the device, version and region fields, URL-encodes the map through
 * generatePostBody and returns the reply stream, unwrapping gzip where needed. A SAX handler then
 * fills the lists or holders the caller passed in. The returned Status is Connection_Error when no
 * stream came back, XML_Error, IO_Error or General_Error from the catch blocks, Success_wError for
 * a result code other than "2000" on methods that check it, and Success otherwise. Some list calls
 * keep raw replies in files that processGetCache replays while young enough, and the static
 * lastErrMsg carries the message of the latest rejected reply.
 */
package com.zenvator.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration.ResourceType;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Banner;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.BannerAdvConfig;
import com.zenvator.unit.Book;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.Category;
import com.zenvator.unit.Channel;
import com.zenvator.unit.ChannelPayment;
import com.zenvator.unit.Collection;
import com.zenvator.unit.CrossSellEntity;
import com.zenvator.unit.DefaultFeatureCategory;
import com.zenvator.unit.Device;
import com.zenvator.unit.DownloadBookmark;
import com.zenvator.unit.Feature;
import com.zenvator.unit.Friend;
import com.zenvator.unit.Index;
import com.zenvator.unit.IndexGroup;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.unit.News;
import com.zenvator.unit.NoticeMsg;
import com.zenvator.unit.OpenBook;
import com.zenvator.unit.QueAns;
import com.zenvator.unit.SNSmsg;
import com.zenvator.unit.SubscriptionDetail;
import com.zenvator.unit.User;
import com.zenvator.unit.User.SocialUserInfo;
import com.zenvator.unit.User.UserInfo;
import com.zenvator.utilities.Base64;
import com.zenvator.utilities.Cryptogram;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.RegionSelector;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class API {
    /**
     * Every call that goes through postRequest posts here, and so does postMultipart;
     * submitDataToMCServer and download take their own URL instead. The field is public and
     * non-final and is read afresh each time a connection is opened, so repointing it takes effect
     * on the next request.
     */
    public static String apiLink = Constants.baseAPI + "ws/";

    private static final String classTag = "API";
    
    /**
     * Maximum age for the getFriendList cache file; processGetCache multiplies it by 1000 to
     * compare with the file's age in milliseconds.
     */
    private static int FRIEND_LIST_BUFFER_SECONDS = 1800; // 1800 = 30min
    /**
     * Maximum age used only by getV3FeatureList for its region-specific feature cache.
     */
    private static int FEATURE_LIST_BUFFER_SECONDS = 1200; // 1200 = 20min
    /**
     * Shared maximum age for the getV3BookList, getFeatureBookList and getBookList cache files, so
     * every page, category and feature ages against the same limit.
     */
    private static int BOOK_LIST_BUFFER_SECONDS = 1800; // 1800 = 30min

    /**
     * Set to the server message when a method sees a result code other than "2000", and by
     * sendRedeemRequest on every parsed reply. Nothing in this class clears it, so after a later
     * Success it still holds the older text; read it only right after a Success_wError.
     */
    public static String lastErrMsg = "";
    /**
     * Prefix for the file in which getCollectionBookList saves its last non-empty reply; the
     * collection id is appended. It is public so other code can rebuild the same path, read the
     * file and pass its text back as rawXML.
     */
    public static String getCollectionBookListCahcePrefix = "getCollectionBookList_";

    // WEB
	public static byte[] loginWeb() {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("identifier", Device.getID());
		postData.put("device_type", "3");
		postData.put("manufacturer", Build.MANUFACTURER);
		postData.put("device_name", Build.MODEL);
		postData.put("sim_country", Device.getSIMCountry());
		postData.put("network_country", Device.getNetworkCountry());
		postData.put("reg_code", Locale.getDefault().getCountry());
		
		// With no stored username the device ID stands in for both credentials, the password being
		// that ID reversed: an ID of abc123 sends username abc123 and password 321cba.
		if (User.getUsername() == null) {
			postData.put("username", Device.getID());
			postData.put("password", 
					new StringBuffer(Device.getID()).reverse().toString());
		} else {
			postData.put("username", User.getUsername());
			postData.put("password", User.getPassword());
		}

		return generatePostBody(postData).getBytes();
    }

    /**
     * Signs in with a username and password or, when username is null, as the device alone, and
     * LoginParser writes the reply into userInfo and result. The password and
     * agree_to_merge_account are sent only together with a username. The returned Status reflects
     * only transport and parsing; whether the server accepted the login has to be read from
     * result.
     */
    public static Status login(String username, String password,
                               String agree_to_merge_account, UserInfo userInfo,
                               String deviceToken, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag,
                    classTag + ": login() @ " + (username == null ? Device.getID() : username));

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "login");
        postData.put("identifier", Device.getID());
        postData.put("device_type", "3");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("device_name", Build.MODEL);
        postData.put("sim_operator", Device.getSIMOperator());
        postData.put("sim_country", Device.getSIMCountry());
        postData.put("network_country", Device.getNetworkCountry());
        postData.put("reg_code", Locale.getDefault().getCountry());

        if (username != null) {
            postData.put("username", username);
            postData.put("password", password);
            postData.put("agree_to_merge_account", agree_to_merge_account);
        }

        // A null or empty token leaves the key out entirely rather than sending an empty value.
        if (deviceToken != null && deviceToken.length() > 0)
            postData.put("device_token", deviceToken);

        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            // postRequest returns null both when Env.isOffline is set and when it caught an
            // exception while sending, so Connection_Error stands for either case.
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;
            // The whole body is read into a string first so it can be logged when keepLog is on
            // before it is parsed. IOUtils.toString without a charset decodes with the platform
            // default.
            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);

            // Xml.parse on a String drives the SAX handler synchronously, so userInfo and result
            // are filled by the time it returns. A malformed reply throws SAXException and maps to
            // XML_Error.
            android.util.Xml.parse(responseStr, new LoginParser(userInfo,
                    result));
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Signs in with any mix of email and Facebook credentials found in userInfo, tagged with a
     * PRIORITY code (1 guest, 2 email, 3 Facebook), and refills userInfo from the reply through
     * SocialLoginParser. The field checks tolerate a null userInfo, but reset is called on it
     * after the request, so callers pass a non-null holder.
     */
    public static Status socialLogin(SocialUserInfo userInfo, PRIORITY priority,
                                     String agree_to_merge_account, String deviceToken,
                                     Date newsLastTime, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag,
                    classTag + ": login() @ "
                            + (userInfo != null && userInfo.emailInfo != null
                            && userInfo.emailInfo.username != null ? userInfo.emailInfo.username
                            : Device.getID()));

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "login");
        postData.put("identifier", Device.getID());
        postData.put("device_type", "3");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("device_name", Build.MODEL);
        postData.put("sim_operator", Device.getSIMOperator());
        postData.put("sim_country", Device.getSIMCountry());
        postData.put("network_country", Device.getNetworkCountry());
        postData.put("reg_code", Locale.getDefault().getCountry());
        // priority is dereferenced here, outside the try, so a null PRIORITY throws to the caller
        // before any request is made.
        postData.put("priority", String.valueOf(priority.getCode()));
        postData.put("agree_to_merge_account", agree_to_merge_account);

        if (deviceToken != null && deviceToken.length() > 0)
            postData.put("device_token", deviceToken);

        // Email credentials are added only for a non-empty username. Each Facebook field is added
        // only when non-empty, and none of them unless fb_id itself is present.
        if (userInfo != null && userInfo.emailInfo != null
                && userInfo.emailInfo.username != null
                && userInfo.emailInfo.username.length() > 0) {
            postData.put("username", userInfo.emailInfo.username);
            postData.put("password", userInfo.emailInfo.password);
        }

        if (userInfo != null
                && userInfo.fbInfo != null
                && userInfo.fbInfo.fbID != null
                && userInfo.fbInfo.fbID.length() > 0) {
            postData.put("fb_id", userInfo.fbInfo.fbID);
            if (userInfo.fbInfo.fbName != null
                    && userInfo.fbInfo.fbName.length() > 0)
                postData.put("fb_name", userInfo.fbInfo.fbName);
            if (userInfo.fbInfo.fbUsername != null
                    && userInfo.fbInfo.fbUsername.length() > 0)

                postData.put("fb_username", userInfo.fbInfo.fbUsername);
            if (userInfo.fbInfo.fbEmail != null
                    && userInfo.fbInfo.fbEmail.length() > 0)
                postData.put("fb_email", userInfo.fbInfo.fbEmail);

        }

        // Only a non-guest login carries the stored user ID, and only when one is already stored.
        // A GUEST priority always starts without user_id, even if an ID exists locally.
        if (priority.getCode() != PRIORITY.GUEST.getCode() 
                && User.getUserIDWithoutAutoGet().length() > 0) {
            postData.put("user_id", User.getUserIDWithoutAutoGet());
        }

        // news_time is sent only for a date after the epoch, so a null Date or one at time 0 sends
        // nothing. The pattern has no zone marker and formats in the default time zone to whole
        // seconds.
        if (newsLastTime != null && newsLastTime.getTime() > 0){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                String formatted = sdf.format(newsLastTime);
                postData.put("news_time", formatted + "");
            } catch (Exception e) {

            }

        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);
            // reset runs only after a reply has arrived, so a failed connection or read returns
            // with userInfo exactly as it was.
            userInfo.reset();
            android.util.Xml.parse(responseStr, new SocialLoginParser(
                    userInfo, result));

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Sends the login action with the priority fixed at EMAIL (code 2) and parses the reply into
     * userInfo with SocialLoginParser. Unlike socialLogin it sends the username whenever it is
     * non-null, even when empty. It sends no agree_to_merge_account, user_id or Facebook fields.
     */
    public static Status checkLogin(SocialUserInfo userInfo,
                                    String deviceToken, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag,
                    classTag + ": login() @ "
                            + (userInfo != null && userInfo.emailInfo != null
                            && userInfo.emailInfo.username != null ? userInfo.emailInfo.username
                            : Device.getID()));
        
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "login");
        postData.put("identifier", Device.getID());
        postData.put("device_type", "3");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("device_name", Build.MODEL);
        postData.put("sim_operator", Device.getSIMOperator());
        postData.put("sim_country", Device.getSIMCountry());
        postData.put("network_country", Device.getNetworkCountry());
        postData.put("reg_code", Locale.getDefault().getCountry());
        postData.put("priority", String.valueOf(PRIORITY.EMAIL.getCode()));

        if (deviceToken != null && deviceToken.length() > 0)
            postData.put("device_token", deviceToken);

        if (userInfo != null && userInfo.emailInfo != null
                && userInfo.emailInfo.username != null) {
            postData.put("username", userInfo.emailInfo.username);
            postData.put("password", userInfo.emailInfo.password);
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);
            userInfo.reset();
            android.util.Xml.parse(responseStr, new SocialLoginParser(
                    userInfo, result));

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": login() @ " + e.toString(),
                    e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Sends the logout action for the current user_id and parses the reply into userInfo with
     * SocialLoginParser. Unlike the login calls it does not reset userInfo before parsing. The
     * device_model computed here is put again, with the same formula, by postRequest.
     */
    public static Status socialLogout(SocialUserInfo userInfo,
                                      APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": logout()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "logout");
        postData.put("user_id", User.getUserID());
        postData.put("identifier", Device.getID());
        postData.put("device_type", "3");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("sim_country", Device.getSIMCountry());
        postData.put("network_country", Device.getNetworkCountry());
        postData.put("reg_code", Locale.getDefault().getCountry());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);
            android.util.Xml.parse(responseStr, new SocialLoginParser(
                    userInfo, result));
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.General_Error;
        }



        return Status.Success;
    }

    /**
     * Sends the same logout request as socialLogout, but LoginParser reads the reply into a
     * UserInfo holder instead.
     */
    public static Status logout(UserInfo userInfo, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": logout()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "logout");
        postData.put("user_id", User.getUserID());
        postData.put("identifier", Device.getID());
        postData.put("device_type", "3");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("sim_country", Device.getSIMCountry());
        postData.put("network_country", Device.getNetworkCountry());
        postData.put("reg_code", Locale.getDefault().getCountry());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);
            android.util.Xml.parse(responseStr, new LoginParser(userInfo,
                    result));
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": logout() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Registers a username and password against the current user_id, and LoginParser fills
     * userInfo and result. As with login, the returned Status does not carry the server's verdict;
     * only result does.
     */
    public static Status register(String username, String password,
                                  UserInfo userInfo, boolean acceptEDM, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": register()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "register");
        postData.put("user_id", User.getUserID());
        postData.put("username", username);
        postData.put("password", password);
        // acceptEDM is always sent, as "1" for true and "0" for false, so the server always
        // receives an explicit choice.
        if (acceptEDM)
            postData.put("accept_edm", "1");
        else {
            postData.put("accept_edm", "0");
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            android.util.Xml.parse(responseStr, new LoginParser(userInfo,
                    result));

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": register() @ " + e.toString(),
                    e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": register() @ " + e.toString(),
                    e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": register() @ " + e.toString(),
                    e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Asks for a password reset for the given address, sent as the username field. The stream is
     * parsed directly as UTF-8 without being buffered into a string first, so nothing of the reply
     * is logged.
     */
    public static Status forgetPW(String email, UserInfo userInfo,
                                  APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": forgetPW()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "forget_password");
        postData.put("user_id", User.getUserID());
        postData.put("username", email);

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            LoginParser parser = new LoginParser(userInfo, result);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, parser);

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": forgetPW() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": forgetPW() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": forgetPW() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fills featureList and defaultFeatureCategory, first from a region-specific cache file
     * younger than FEATURE_LIST_BUFFER_SECONDS and otherwise from the server. A cache hit counts
     * only if it yields at least one feature; an empty or stale cache falls through to the
     * network, which parses into the same list.
     */
    public static Status getV3FeatureList(List<Feature> featureList,
                                          DefaultFeatureCategory defaultFeatureCategory) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getFeatureList()");


        // With region string R the file is the api cache directory followed by getV3FeatureList_R.
        // Switching region therefore reads a separate file rather than another region's features.
        String cacheFileName = Device.cacheDir(ResourceType.api) + "getV3FeatureList_" + RegionSelector.getRegionString();
        Status status = processGetCache(cacheFileName, new FeatureV3Parser(
                featureList, defaultFeatureCategory), FEATURE_LIST_BUFFER_SECONDS);
        // Any status other than CacheNotExist is returned when the list is non-empty. That
        // includes IO_Error or General_Error from a cache parse that failed part way after adding
        // entries.
        if (status != Status.CacheNotExist && featureList.size() > 0){
            if (Constants.keepLog)
                Log.v(Constants.logTag, classTag + ": getV3FeatureList have cache @ " + featureList.size() + ", returnStatus: " + status);
            return status;
        }

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_feature_list");
        postData.put("user_id", User.getUserID());
        postData.put("cate_type", "11");


        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, responseStr);

            android.util.Xml.parse(responseStr, new FeatureV3Parser(
                    featureList, defaultFeatureCategory));

            responseStream.close();
            // The cache is written only after a parse that did not throw, so a malformed reply is
            // never saved. Unlike the book lists, the result code is not checked before writing.
            // Errors from the write itself are logged and do not change the returned Status.
            processWriteCache(cacheFileName, responseStr);
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getV3FeatureList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getV3FeatureList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getV3FeatureList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Sends the get_feature_category_list action and parses the reply with FeatureParser. There is
     * no cache, so every call goes to the server.
     */
    public static Status getFeatureList(List<Feature> featureList,
                                        DefaultFeatureCategory defaultFeatureCategory) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getFeatureList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_feature_category_list");
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

    	try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
			if (responseStream == null)
				return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
				Log.d(Constants.logTag, responseStr);

			android.util.Xml.parse(responseStr, new FeatureParser(
					featureList, defaultFeatureCategory));

            responseStream.close();
            connection.disconnect();
    	} catch (SAXException e) {
    		Log.e(Constants.logTag, classTag + ": getFeatureList() @ " + e.toString());
        	return Status.XML_Error;
    	} catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getFeatureList() @ " + e.toString());
        	return Status.IO_Error;
    	} catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getFeatureList() @ " + e.toString());
    	    return Status.General_Error;
    	}

        return Status.Success;
    }

    /**
     * Loads the channel list into channelList. The return value does not reflect the result code,
     * and the reply is never logged, even with keepLog on.
     */
    public static Status getChannelList(List<Channel> channelList,
                                        APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getChannelList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_channel_list");
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

    	try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
			if (responseStream == null)
				return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
			ChannelParser pareser = new ChannelParser(channelList);
			android.util.Xml.parse(responseStr, pareser);
			// ChannelParser is not given result, so its result ID and message are copied into the
			// caller's holder through its getters.
			result.resultID = pareser.getResultID();
			result.resultMsg = pareser.getResultMsg();

            responseStream.close();
            connection.disconnect();
    	} catch (SAXException e) {
    		Log.e(Constants.logTag, classTag + ": getChannelList() @ " + e.toString());
        	return Status.XML_Error;
    	} catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getChannelList() @ " + e.toString());
        	return Status.IO_Error;
    	} catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getChannelList() @ " + e.toString());
    	    return Status.General_Error;
    	}

        return Status.Success;
    }

    /**
     * Fetches one page of books, plus any adverts, into bookList, advList and result. The page is
     * chosen by feature and category or, when search has entries, by the search map alone. Plain
     * listings are read from and saved to a cache; searches always go to the server and are never
     * cached. search is dereferenced before any null check, so callers pass an empty map for a
     * plain listing.
     */
    public static Status getV3BookList(String featureID, String categoryID,
                                       int page, int per_page, List<Book> bookList,
                                       List<Advertisement> advList, APIResult result, Map<String, String> search) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getV3BookList()  " + featureID + " "
                    + categoryID + " " + page);

        // For feature 7, category 3, page 2 and 20 per page in region R the file name ends
        // getV3BookList_7_3_2_20_R, so each page is cached on its own.
        String cacheFileName = Device.cacheDir(ResourceType.api) + "getV3BookList_"
                + featureID + "_" + categoryID + "_" + page + "_" + per_page +"_" + RegionSelector.getRegionString();

        if (search.isEmpty()){
            Status status = processGetCache(cacheFileName,
                    new BookListParser(bookList, advList, result), BOOK_LIST_BUFFER_SECONDS);
            // A cached page that parses to no books counts as a miss and is refetched, so an empty
            // page is never served from cache.
            if (status != Status.CacheNotExist && bookList.size() > 0){
                return status;
            }
        }

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_book_list");
        postData.put("device_type", "3");
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("user_id", User.getUserID());
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        // With search entries, feature_id and cate_id are left out and the search map alone
        // selects the books. The search keys are put after library and action and could replace
        // them, and postRequest later overwrites the shared fields it adds.
        if (search != null && search.size() > 0){
            postData.putAll(search);
        }else {
            postData.put("feature_id", featureID);
            postData.put("cate_id", categoryID);
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);
            BookListParser parser = new BookListParser(bookList, advList, result);
            android.util.Xml.parse(responseStr, parser);
            responseStream.close();
            // Only a plain listing with a non-empty reply and result code "2000" is cached. An
            // error reply is therefore not replayed for the next BOOK_LIST_BUFFER_SECONDS.
            if (search.isEmpty() && responseStr.length() > 0 && parser.result.resultID.equals("2000"))
                processWriteCache(cacheFileName, responseStr);

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getV3BookList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getV3BookList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getV3BookList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }


    /**
     * Loads a feature's categories into cateList and each category's books into hashMap. It keeps
     * one cache file per feature, region and basicChannelMode. Unlike the other cached lists, any
     * fresh cache that parses is accepted without checking that it produced entries.
     */
    public static Status getFeatureBookList(String featureID,
                                            List<Category> cateList, Map<Category, List<Book>> hashMap,
                                            APIResult result, boolean basicChannelMode) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getFeatureBookList() " + featureID);

        // Feature ID and region string are joined without a separator: feature 12 in region R
        // gives getFeatureBookList_12R. Basic mode appends _basicchannelOnly, so the two modes
        // never share a file.
        String cacheFileName = Device.cacheDir(ResourceType.api) + "getFeatureBookList_"
                + featureID + RegionSelector.getRegionString() + (basicChannelMode? "_basicchannelOnly" : "");
        Status status = processGetCache(cacheFileName,
                new FeatureBookListParser(cateList, hashMap, result), BOOK_LIST_BUFFER_SECONDS);
        if (status != Status.CacheNotExist){
            if (Constants.keepLog)
                Log.v(Constants.logTag, classTag + ": getFeatureBookList() " + featureID + ", loaded cache!");
            return status;
        }

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_feature_book_list");
        postData.put("feature_id", featureID);
        postData.put("user_id", User.getUserID());
        postData.put("cate_type", "11");
        if (basicChannelMode)
            postData.put("basic_channel_mode", "1");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);
            FeatureBookListParser parser = new FeatureBookListParser(cateList, hashMap, result);
            android.util.Xml.parse(responseStr, parser);
            responseStream.close();
            // As with the book lists, only a non-empty reply with result code "2000" is written
            // back to the cache.
            if (responseStr.length() > 0 && parser.result.resultID.equals("2000"))
                processWriteCache(cacheFileName, responseStr);
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getFeatureBookList() @ "
                    + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getFeatureBookList() @ "
                    + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getFeatureBookList() @ "
                    + e.toString(), e);
            return Status.General_Error;
        }
        return Status.Success;
    }


    /**
     * Lists the subscription periods for a channel into detail_list and copies the result ID and
     * message into result. There is no separate SAXException catch, so a malformed reply ends in
     * the general handler and returns General_Error rather than XML_Error.
     */
    public static Status getChannelSubscriptionDetails(int channelID,
                                                       List<SubscriptionDetail> detail_list, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getChannelSubscriptionDetails()");



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_channel_period_list");
        postData.put("channel_id", String.valueOf(channelID));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            ChannelSubscriptionParser scParser = new ChannelSubscriptionParser(detail_list);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, scParser);
            result.resultID = scParser.getResultID();
            result.resultMsg = scParser.getResultMsg();

            // A reply with a code other than "2000" is still fully parsed into detail_list. The
            // method then returns Success_wError and leaves the message in lastErrMsg for the
            // caller to show.
            if (!scParser.getResultID().equals("2000")){
                lastErrMsg = scParser.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();

            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getChannelSubscriptionDetails() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getChannelSubscriptionDetails() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fetches the categories for a cate_type and request_id into cateList. There is no result
     * holder and the result code is not inspected, so any reply that parses returns Success.
     */
    public static Status getCategoryList(String cate_type, String request_id,
                                         List<Category> cateList) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getCategoryList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_category_list");
        postData.put("cate_type", cate_type);
        postData.put("request_id", request_id);
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            CategoryParser cateParser = new CategoryParser(cateList);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, cateParser);
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getCategoryList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getCategoryList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getCategoryList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Convenience overload that passes a fresh empty search map. That both enables caching and
     * meets the non-null requirement of the full version.
     */
    public static Status getBookList(String cate_type, String request_id,
                                     String category_id, int page, int per_page, List<Book> bookList,
                                     List<Advertisement> advList, APIResult result, boolean basicChannelMode) {
        return getBookList(cate_type, request_id, category_id, page,
                per_page, bookList, advList, result, new HashMap<String, String>(), basicChannelMode);
    }

    /**
     * Fetches a page of books and adverts for a category type, request ID and category, optionally
     * narrowed by search. Plain listings use a cache keyed by all of these plus page size, region
     * and basic mode, aging against BOOK_LIST_BUFFER_SECONDS; searches bypass it. search must be
     * non-null because isEmpty is called before the null check further down.
     */
    public static Status getBookList(String cate_type, String request_id,
                                     String category_id, int page, int per_page, List<Book> bookList,
                                     List<Advertisement> advList, APIResult result, Map<String, String> search
                                     , boolean basicChannelMode) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getBookList() " + cate_type + " "
                    + request_id + " " + category_id + " " + page);

        // Type 11, request 5, category 0, page 1 and 30 per page in region R with basic mode on
        // gives getBookList_11_5_0_1_30_R_basicchannelOnly.
        String cacheFileName = Device.cacheDir(ResourceType.api) + "getBookList_"
                + cate_type + "_" + request_id + "_" + category_id + "_"
                + page + "_" + per_page + "_"
                + RegionSelector.getRegionString() + (basicChannelMode? "_basicchannelOnly" : "");
        if (search.isEmpty()){
            Status status = processGetCache(cacheFileName,
                    new BookListParser(bookList, advList, result), BOOK_LIST_BUFFER_SECONDS);
            if (status != Status.CacheNotExist && bookList.size() > 0){
                return status;
            }
        }


        Map<String, String> postData = new HashMap<String, String>();
        postData.put("device_type", "3");
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("user_id", User.getUserID());
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        // Unlike getV3BookList, the category keys are always sent. Search entries are added on top
        // and replace any of them that share a name.
        postData.put("cate_type", cate_type);
        postData.put("request_id", request_id);
        postData.put("cate_id", category_id);
        if (search != null && search.size() > 0){
            postData.putAll(search);
        }
        if (basicChannelMode)
            postData.put("basic_channel_mode", "1");

        // library and action are set after the search entries, so a search map cannot change which
        // service is called.
        postData.put("library", "lists");
        postData.put("action", "get_book_list");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);

            BookListParser parser = new BookListParser(bookList, advList, result);
            android.util.Xml.parse(responseStr, parser);
            responseStream.close();
            if (search.isEmpty() && responseStr.length() > 0 && parser.result.resultID.equals("2000"))
                processWriteCache(cacheFileName, responseStr);
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString(), e);
            return Status.General_Error;
        }
        return Status.Success;
    }

    /**
     * Pages through the user's purchases into bookList. It uses the two-argument BookListParser,
     * so no advert list is filled. Nothing is cached, and the return value does not reflect the
     * result code.
     */
    public static Status getPurchasedBookList(int page, int per_page,
                                              List<Book> bookList, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getPurchasedBookList()");



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_purchase_list");
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        apiLink).openConnection();
                InputStream responseStream = postRequest(connection, postData);
                if (responseStream == null)
                    return Status.Connection_Error;

                BookListParser pareser = new BookListParser(bookList, result);
                android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, pareser);
                responseStream.close();
                connection.disconnect();
            } catch (SAXException e) {
                Log.e(Constants.logTag, classTag + ": getPurchasedBookList() @ " + e.toString());
                return Status.XML_Error;
            } catch (IOException e) {
                Log.e(Constants.logTag, classTag + ": getPurchasedBookList() @ " + e.toString());
                return Status.IO_Error;
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + ": getPurchasedBookList() @ " + e.toString());
                return Status.General_Error;
            }

        return Status.Success;
    }

    /**
     * Overload without extra search fields; it passes null, which the full version checks before
     * use.
     */
    public static Status searchBook(String keyword, int page, int per_page,
                                    List<Book> bookList, boolean basicChannelMode, APIResult result) {
        return searchBook(keyword, page, per_page, bookList,
                basicChannelMode, null, result);
    }

    /**
     * Searches by keyword, with optional extra fields and basic mode, filling bookList and result.
     * Search results are never cached, and the return value does not reflect the result code.
     */
    public static Status searchBook(String keyword, int page, int per_page,
                                    List<Book> bookList, boolean basicChannelMode, Map<String, String> search, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": searchBook() @ " + keyword);

        // The keyword is Base64-encoded from its default-charset bytes, with any newline removed
        // from the encoded text, so a non-ASCII word arrives as one plain token before URL
        // encoding. A null keyword throws here, outside the try, straight to the caller.
        keyword = Base64.encodeBytes(keyword.getBytes()).replace("\n", "");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "search_book_list");
        postData.put("keyword", keyword);
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        if (search != null && search.size() > 0){
            postData.putAll(search);
        }

        if (basicChannelMode)
            postData.put("basic_channel_mode", "1");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            android.util.Xml.parse(responseStr, new BookListParser(bookList, result));
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getBookList() @ " + e.toString());
            return Status.General_Error;
        }
        return Status.Success;
    }

    /**
     * Returns the hot search keywords as one string decoded from a Base64 reply body; unlike the
     * other calls, the reply is not XML. Any failure returns an empty string, including an offline
     * device, an empty body or bad Base64, so callers cannot tell a failure from having no
     * keywords.
     */
    public static String getHotTag() {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getHotTag()");



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_hot_search_keyword_list");
        postData.put("device_type", "3");
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("manufacturer", Build.MANUFACTURER);
        postData.put("user_id", User.getUserID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null) {
                Log.e(Constants.logTag, classTag + ": getHotTag() @ Connection_Error");
                // Unlike the other calls, this path disconnects the connection before returning
                // the empty string for a null stream.
                connection.disconnect();
                return "";
            }
            // read the whole response body
            Scanner s = new Scanner(responseStream).useDelimiter("\\A");
            // With the \A delimiter (start of input) the scanner's only token is the whole body.
            // An empty body makes next throw NoSuchElementException, which the catch turns into an
            // empty result.
            String base64Str = s.next();
            responseStream.close();

            // new String without a charset decodes the Base64-decoded bytes with the platform
            // default charset.
            return new String(Base64.decode(base64Str));
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getHotTag() @ " + e.toString());
        }

        return "";
    }

    /**
     * Loads a book's details into book and snsMsg through BookInfoParser, which also receives the
     * Context. A result code other than "2000" returns Success_wError with the message in
     * lastErrMsg.
     */
    public static Status getBookInfo(Book book, String sns_type, SNSmsg snsMsg, Context context) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getBookInfo() @ " + book.bookID);


        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "get_book_detail");
        // A non-empty bCodeBookID that begins with a minus sign is sent as book_id in place of
        // bookID. Any other bCodeBookID value is ignored.
        if (book.bCodeBookID != null && book.bCodeBookID.length() > 0 && book.bCodeBookID.startsWith("-")) {
            postData.put("book_id", book.bCodeBookID);
        }else {
            postData.put("book_id", book.bookID);
        }
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            BookInfoParser infoParser = new BookInfoParser(book, snsMsg, context);
            android.util.Xml.parse(responseStr, infoParser);
            if (!infoParser.getResultID().equals("2000")){
                lastErrMsg = infoParser.getResultMsg();
                return Status.Success_wError;
            }
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getBookInfo() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getBookInfo() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getBookInfo() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Shorthand that leaves check_platform off.
     */
    public static Status getDownloadInfo(Book book) {
        return getDownloadInfo(book, false);
    }

    /**
     * Requests download details for a book, naming the chosen source platform and the device's
     * format abilities, and DownloadInfoParser fills book from the reply. A result code other than
     * "2000" returns Success_wError with lastErrMsg set.
     */
    public static Status getDownloadInfo(Book book, boolean checkPlatform) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getDownloadInfo() @ " + book.bookID);


        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "book_download_detail");
        postData.put("book_id", book.bookID);
        postData.put("user_id", User.getUserID());
        // getDownloadingSource is used as an index into downloadSourceList, and only an in-range
        // value sends platform. With two sources, index 1 sends the second source's name, while
        // index 2 or -1 sends no platform at all.
        if (book.downloadSourceList.size() > book.getDownloadingSource() && book.getDownloadingSource() >= 0){
            postData.put("platform", book.downloadSourceList.get(book.getDownloadingSource()).sourceName);
        }

        postData.put("identifier", Device.getID());
        if (checkPlatform){
            postData.put("check_platform", "1");
        }
        // Low-end devices send pdf_only. support_pdf is sent only when a PDF key is configured and
        // Env.stopUsingPDF is false, so both flags can go out together.
        if (DevicePerformanceSelector.isLowEndDevice()){
            postData.put("pdf_only", "1");
        }
        if (Constants.PLUG_PDF_KEY != null && Constants.PLUG_PDF_KEY.length() > 0 && !Env.stopUsingPDF)
            postData.put("support_pdf", "1");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            DownloadInfoParser downloadina = new DownloadInfoParser(book);
            android.util.Xml.parse(responseStr, downloadina);
            responseStream.close();
            if (!downloadina.getResultID().equals("2000")){
                lastErrMsg = downloadina.getResultMsg();
                return Status.Success_wError;
            }
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getDownloadInfo() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getDownloadInfo() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getDownloadInfo() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Reports a book as downloaded. The stream returned by postRequest, including a null one, is
     * neither read nor parsed, so Success only means no exception was thrown while sending.
     */
    public static Status updateStatus(Book book) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": updateStatus() @ " + book.bookID);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "set_downloaded_detail");
        postData.put("user_id", User.getUserID());
        // The stored assignID goes through Cryptogram.decrypt_string, and that output is the value
        // the server receives.
        postData.put("assign_id", Cryptogram.decrypt_string(book.assignID));

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            postRequest(connection, postData);
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": updateStatus() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": updateStatus() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Asks whether the user may open a book, copies the parser's result ID and message into
     * result, and copies openMsg, closeMsg and flipMode from the parsed OpenBook into book. These
     * fields are copied whatever the result code, so callers check result before relying on them.
     */
    public static Status checkStatus(Book book, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": checkStatus() @ " + book.bookID);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "check_purchase_detail");
        postData.put("product_type", "book");
        postData.put("product_id", book.bookID);
        postData.put("user_id", User.getUserID());

        postData.put("identifier", Device.getID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            OpenBook openBook = new OpenBook();
            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            OpenBookParser openbook = new OpenBookParser(openBook);
            android.util.Xml.parse(responseStr, openbook);
            responseStream.close();

            result.resultID = openbook.getResultID();
            result.resultMsg = openbook.getResultMsg();

            book.openMsg = openBook.openMsg;
            book.closeMsg = openBook.closeMsg;
            book.flipMode = openBook.flipMode;

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }


    /**
     * Reuses the check_purchase_detail action, adding send_offline_count and view_count to report
     * a view tally; viewCount 4 goes out as view_count=4. Only the result ID and message are kept,
     * and the parsed OpenBook is dropped.
     */
    public static Status sendViewCount(String book_id, int viewCount, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": sendViewCount() @ " + book_id);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "check_purchase_detail");
        postData.put("product_type", "book");
        postData.put("product_id", book_id);
        postData.put("user_id", User.getUserID());

        postData.put("identifier", Device.getID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");
        postData.put("send_offline_count", "true");
        postData.put("view_count", Integer.toString(viewCount));

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            OpenBook openBook = new OpenBook();
            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            OpenBookParser openbook = new OpenBookParser(openBook);
            android.util.Xml.parse(responseStr, openbook);
            responseStream.close();

            result.resultID = openbook.getResultID();
            result.resultMsg = openbook.getResultMsg();

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": checkStatus() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Adds a collection to the user's tracing list. SimpleParser reads only the result code, which
     * gives Success, or Success_wError with lastErrMsg set.
     */
    public static Status addTracing(String collection_id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": addTracing() @ " + collection_id);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "add_tracing_detail");
        postData.put("collections_id", collection_id);
        postData.put("user_id", User.getUserID());

        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);

            if (!simpleParser.getResultID().equals("2000")){
                lastErrMsg = simpleParser.getResultMsg();
                return Status.Success_wError;
            }
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": addTracing() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": addTracing() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": addTracing() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Counterpart of addTracing, sending the remove action with the same result handling.
     */
    public static Status removeTracing(String collection_id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": addTracing() @ " + collection_id);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "remove_tracing_detail");
        postData.put("collections_id", collection_id);
        postData.put("user_id", User.getUserID());

        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);
            if (!simpleParser.getResultID().equals("2000")){
                lastErrMsg = simpleParser.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": removeTracing() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": removeTracing() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": removeTracing() @ " + e.toString());
            return Status.General_Error;
        }
        return Status.Success;
    }

    /**
     * Loads the tracing list into collectionList. There is no result holder, so a code other than
     * "2000" is reported as Success_wError with its message in lastErrMsg.
     */
    public static Status getCollectionList(List<Collection> collectionList) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getCollectionList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_tracing_list");
        postData.put("user_id", User.getUserID());

        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            CollectionListParser collectionParser = new CollectionListParser(collectionList);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, collectionParser);
            if (!collectionParser.getResultID().equals("2000")){
                lastErrMsg = collectionParser.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getCollectionList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getCollectionList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getCollectionList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fills bookList and result for one collection, from rawXML or from the server. On the network
     * path, a non-empty book list saves the raw reply under getCollectionBookListCahcePrefix plus
     * collection_id, the same text a caller can later pass back as rawXML. The file name carries
     * no page, so each newer non-empty page overwrites it.
     */
    public static Status getCollectionBookList(List<Book> bookList, String rawXML, String collection_id, boolean getList, String book_id, int page, int per_page, APIResult result) {// rawXML holds cached content; when given it is parsed instead of calling the server
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getCollectionBookList() @ ");

        // The rawXML path skips the network and the result-code check entirely. Any parse failure
        // there returns General_Error.
        if (rawXML != null && rawXML.length() > 0){
            try {
                CollectionBookListParser parser = new CollectionBookListParser(bookList, result);
                android.util.Xml.parse(rawXML, parser);
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + ": processGetCache() @ " + e.toString());
                return Status.General_Error;
            }
            return Status.Success;
        }

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "get_collection_detail");
        postData.put("collections_id", collection_id);
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData
                .put("lang_code", "zh");
        postData.put("reg_code", "hk");
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        // book_id is sent only when it begins with a minus sign. book_id must be non-null, since
        // startsWith is called outside the try.
        if (book_id.startsWith("-")) {
            postData.put("book_id", book_id);
        }

        // getList requests descriptions with show_desc=1; otherwise the key is left out.
        if (getList){
            postData.put("show_desc", "1");
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            CollectionBookListParser parser = new CollectionBookListParser(bookList, result);
            android.util.Xml.parse(responseStr, parser);

            if (!parser.getResultID().equals("2000")){
                lastErrMsg = parser.getResultMsg();
                return Status.Success_wError;
            }

            // Saving only after a "2000" reply with at least one book keeps an empty or rejected
            // page from replacing the last good copy.
            if (bookList.size() > 0)
                processWriteCache(Device.cacheDir(ResourceType.api)
                        + getCollectionBookListCahcePrefix + collection_id, responseStr);

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getCollectionBookList() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getCollectionBookList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getCollectionBookList() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fetches the share text for a book on snsMsg.snsType into snsMsg. The result ID and message
     * are copied to result before the "2000" check, so result is filled whichever way the check
     * goes.
     */
    public static Status getSNSmessage(Book book, SNSmsg snsMsg, String share_only,
                                       APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getSNSmessage() @ " + book.bookID);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "get_social_network_post_message");
        postData.put("book_id", book.bookID);
        postData.put("sns_type", snsMsg.snsType);
        postData.put("share_only", share_only);
        postData.put("user_id", User.getUserID());

        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SNSmsgParser snsp = new SNSmsgParser(snsMsg);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, snsp);
            result.resultID = snsp.getResultID();
            result.resultMsg = snsp.resultMsg;
            if (!snsp.getResultID().equals("2000")){
                lastErrMsg = snsp.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Reports the local bookmark count. A count of 0 or less returns Success without any request.
     * The reply is neither read nor checked, so Success only says the post did not throw.
     */
    public static Status sendBookmarkStatistics(Context context){

        BookmarkDB bookmarkDB = new BookmarkDB(context);
        int totalNumOfBookmark = bookmarkDB.getTotalNumOfBookmark(context);
        if (totalNumOfBookmark <= 0)
            return Status.Success;



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "send_bookmark_statistics");
        postData.put("user_id", User.getUserID());
        postData.put("lang_code", "zh");
        postData.put("device_type", "3");
        postData.put("total_bookmark_count", String.valueOf(totalNumOfBookmark));

        // Declared outside the try so the finally block can close it. A null stream from
        // postRequest makes close throw there, and the empty catch absorbs that.
        InputStream responseStream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiLink).openConnection();
            responseStream = postRequest(connection, postData);
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString());
            return Status.General_Error;
        }finally {
            try {
                responseStream.close();
            }catch (Exception ex){}
        }
        return Status.Success;
    }
    
    /**
     * Loads the current notice into noticeMsg. A code other than "2000" gives Success_wError with
     * lastErrMsg set.
     */
    public static Status getNoticeMessage(NoticeMsg noticeMsg) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getWelcomemessage()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "get_notice_detail");
        postData.put("user_id", User.getUserID());

        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");
        postData.put("device_type", "3");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            NoticeMsgParser nmp = new NoticeMsgParser(noticeMsg);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, nmp);
            if (!nmp.getResultID().equals("2000")){
                lastErrMsg = nmp.getResultMsg();
                return Status.Success_wError;
            }
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getSNSmessage() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Sends a purchase's signed data and signature for server checking under the
     * android_in_app_billing action. The request map is postDataMap; the List parameter named
     * postData is an output that PaymentParser fills from the reply. The verdict is read from
     * result.resultID after parsing, and anything but "2000" returns Success_wError without
     * setting lastErrMsg.
     */
    public static Status verifyPayment(String product_type,
                                       String product_id, String signed_data, String signature,
                                       Long factor, int validDays, List<String> postData,
                                       APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": verifyPayment() - " + product_type + "." + product_id);

        Map<String, String> postDataMap = new HashMap<String, String>();
        postDataMap.put("library", "payments");
        postDataMap.put("action", "android_in_app_billing");
        postDataMap.put("product_type", product_type);
        postDataMap.put("product_id", product_id);
        postDataMap.put("signed_data", signed_data);
        postDataMap.put("signature", signature);
        // factor is a boxed Long, so String.valueOf sends the text null for a null factor instead
        // of throwing.
        postDataMap.put("valid_days", String.valueOf(validDays));
        postDataMap.put("factor", String.valueOf(factor));
        postDataMap.put("user_id", User.getUserID());
        postDataMap.put("lang_code", "zh");
        postDataMap.put("reg_code", "hk");

        InputStream responseStream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            responseStream = postRequest(connection, postDataMap);
            if (responseStream == null)
                return Status.Connection_Error;

            PaymentParser paymentParser = new PaymentParser(postData, result);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, paymentParser);
            responseStream.close();

            if (!result.resultID.equals("2000")){
                return Status.Success_wError;
            }

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Same verification flow under google_in_app_billing, with a developer payload and no product
     * or valid_days fields. orderID receives the parser's list output, and the raw reply is logged
     * when keepLog is on.
     */
    public static Status verifyGooglePayment(String signed_data, String signature,
                                             Long factor, List<String> orderID, String developerPayload, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": verifyPayment() - " + apiLink);



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "payments");
        postData.put("action", "google_in_app_billing");
        postData.put("signed_data", signed_data);
        postData.put("signature", signature);
        postData.put("developerPayload", developerPayload);
        postData.put("factor", String.valueOf(factor));
        postData.put("user_id", User.getUserID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, "google_in_app_billing response:" + responseStr);

            PaymentParser paymentParser = new PaymentParser(orderID, result);
            android.util.Xml.parse(responseStr, paymentParser);

            responseStream.close();

            if (!result.resultID.equals("2000"))
                return Status.Success_wError;

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": verifyPayment() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }


    /**
     * Loads question and answer entries into faqList, always sending is_web as 0. A code other
     * than "2000" gives Success_wError with lastErrMsg set.
     */
    public static Status getFAQList(List<QueAns> faqList) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getFAQList()");


        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_faq_list");
        postData.put("is_web", "0");
        postData.put("user_id", User.getUserID());
        postData.put("identifier", Device.getID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            FAQParser parser = new FAQParser(faqList);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, parser);
            if (!parser.getResultID().equals("2000")){
                lastErrMsg = parser.getResultMsg();
                return Status.Success_wError;
            }
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getFAQList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getFAQList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getFAQList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Loads shortcut groups into groupList. A code other than "2000" returns Success_wError with
     * the message in lastErrMsg.
     */
    public static Status getShortcutList(List<IndexGroup> groupList) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getShortcutList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_shortcut_list");
        postData.put("user_id", User.getUserID());
        postData.put("identifier", Device.getID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(apiLink).openConnection();
                InputStream responseStream = postRequest(connection, postData);
                if (responseStream == null)
                    return Status.Connection_Error;

                String responseStr = IOUtils.toString(responseStream);
                if (Constants.keepLog)
                    Log.v(Constants.logTag, responseStr);

                ShortcutListParser shortcutList = new ShortcutListParser(groupList);
                android.util.Xml.parse(responseStr, shortcutList);
                if (!shortcutList.getResultID().equals("2000")){
                    lastErrMsg = shortcutList.getResultMsg();
                    return Status.Success_wError;
                }
                responseStream.close();
                connection.disconnect();
            } catch (SAXException e) {
                Log.e(Constants.logTag, classTag + ": getShortcutList() @ " + e.toString());
                return Status.XML_Error;
            } catch (IOException e) {
                Log.e(Constants.logTag, classTag + ": getShortcutList() @ " + e.toString());
                return Status.IO_Error;
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + ": getShortcutList() @ " + e.toString());
                return Status.General_Error;
            }

        return Status.Success;
    }

    /**
     * Loads the entries of the shortcut given by indexID into iList, with the same result handling
     * as getShortcutList.
     */
    public static Status getShortcutDetail(List<Index> iList, int indexID) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getShortcutDetail()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "details");
        postData.put("action", "get_shortcut_detail");
        postData.put("user_id", User.getUserID());
        postData.put("identifier", Device.getID());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");
        postData.put("shortcut_id", String.valueOf(indexID));

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            ShortcutDetailParser shortcutDetail = new ShortcutDetailParser(iList);
            android.util.Xml.parse(responseStr, shortcutDetail);
            if (!shortcutDetail.getResultID().equals("2000")){
                lastErrMsg = shortcutDetail.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getShortcutDetail() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getShortcutDetail() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getShortcutDetail() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Loads the advertisement message list into cList, and the parser fills result. The return
     * value does not reflect the result code.
     */
    public static Status getCrossSellingList(List<CrossSellEntity> cList,
                                             APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getCrossSellingList()");



        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_advertisement_message_list");
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            CrossSellingParser crossselling = new CrossSellingParser(cList, result);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, crossselling);

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getCrossSellingList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getCrossSellingList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getCrossSellingList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Uploads free-text payment log lines. The reply is closed unread, so Success only means the
     * post went through.
     */
    public static Status sendPaymentLog(String log) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": sendPaymentLog()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "logger");
        postData.put("action", "payment_log");
        postData.put("user_id", User.getUserID());
        postData.put("text", log);
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": sendPaymentLog() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": sendPaymentLog() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Redeems a code for the current user. RedeemParser exposes a code and a description rather
     * than result ID and message. The description is copied into lastErrMsg for every parsed
     * reply, so a caller can show it after Success as well as after Success_wError. A malformed
     * reply returns General_Error, since there is no SAXException catch.
     */
    public static Status sendRedeemRequest(String redeemCode) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": sendRedeemRequest()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "redeem");
        postData.put("action", "process_redeem_by_id");
        postData.put("redeem_code", redeemCode);
        postData.put("user_id", User.getUserID());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;
            String responseStr =  IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            RedeemParser redeemParser = new RedeemParser();
            android.util.Xml.parse(responseStr, redeemParser);
            lastErrMsg = redeemParser.getDesc();
            if(!redeemParser.getCode().equals("2000"))
                return Status.Success_wError;

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": sendRedeemRequest() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": sendRedeemRequest() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Loads payment options for a book or, when isChannelEdition is true, for a channel, sending
     * the same ID as book_id or channel_id accordingly. Results go to paymentList, channelPayments
     * and result. A code other than "2000" returns Success_wError without setting lastErrMsg.
     */
    public static Status getPaymentList(String ID, BookPayment paymentList,
                                        List<ChannelPayment> channelPayments, APIResult result,
                                        boolean isChannelEdition) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getPaymentList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_payment_list");
        if (isChannelEdition) {
            postData.put("channel_id", ID);
        } else {
            postData.put("book_id", ID);
        }
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            PaymentListParser plParser = new PaymentListParser(paymentList, channelPayments, result);
            android.util.Xml.parse(responseStr, plParser);

            if (!result.resultID.equals("2000"))
                return Status.Success_wError;

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getPaymentList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getPaymentList() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    // social network lib
    public static Status unlinkFacebook(int priority, String fbID,
                                        APIResult result) {
        // Unlinks a Facebook ID at the given priority code. The code is a raw int rather than a
        // PRIORITY, so any value reaches the server. result receives SimpleParser's ID and
        // message, and a code other than "2000" gives Success_wError.
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": unlinkFacebook()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "unlink");
        postData.put("priority", String.valueOf(priority));
        postData.put("fb_id", fbID);
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStr, simpleParser);

            // SimpleParser's fields are read directly here rather than through its getters, as the
            // other methods do.
            result.resultID = simpleParser.resultID;
            result.resultMsg = simpleParser.resultMsg;

            if (!simpleParser.resultID.equals("2000"))
                return Status.Success_wError;

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": unlinkFacebook() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": unlinkFacebook() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    // social network lib
    public static Status sendFacebookFriendList(String tokenMD5,
                                                String guidMD5, APIResult result) {
        // Sends tokenMD5 as member and guidMD5 as fb_id under set_friend_list, with priority fixed
        // at 3, the code of PRIORITY.FACEBOOK. result carries the reply's ID and message, and a
        // code other than "2000" gives Success_wError.
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": sendFacebookFriendList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "set_friend_list");
        postData.put("member", tokenMD5);
        postData.put("fb_id", guidMD5);
        postData.put("priority", "3");
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStr, simpleParser);

            result.resultID = simpleParser.resultID;
            result.resultMsg = simpleParser.resultMsg;

            if (!result.resultID.equals("2000"))
                return Status.Success_wError;

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": sendFacebookFriendList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": sendFacebookFriendList() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    // social network lib
    public static Status getFriendList(APIResult result, PRIORITY priority,
                                       List<Friend> friendList) {
        // Returns the friend list, from a cache file when one younger than
        // FRIEND_LIST_BUFFER_SECONDS parses to at least one friend, and otherwise from the server.
        // Only a "2000" reply is written back to the cache.
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getFriendList()");

        // check cache first, if not exists, load from web
        String cacheFileName = Device.cacheDir(ResourceType.api)
                + "getFriendList";

        // The file name has no user or priority part, so a single cached list answers for every
        // priority and every signed-in user until it ages out.
        Status status = processGetCache(cacheFileName, new FriendListParser(
                friendList), FRIEND_LIST_BUFFER_SECONDS);
        if (status != Status.CacheNotExist && friendList.size() > 0){
            if (Constants.keepLog)
                Log.v(Constants.logTag, classTag + ": getFriendList have cache @ " + friendList.size() + ", returnStatus: " + status);

            return status;
        }

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "get_friend_list");
        postData.put("priority", String.valueOf(priority.getCode()));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            FriendListParser friendListParser = new FriendListParser(friendList);
            android.util.Xml.parse(responseStr, friendListParser);

            result.resultID = friendListParser.resultID;
            result.resultMsg = friendListParser.resultMsg;

            // A rejected reply returns before the cache write, so the next call asks the server
            // again rather than replaying an error.
            if (!result.resultID.equals("2000"))
                return Status.Success_wError;
            else {
                // write cache
                responseStream.close();

                processWriteCache(cacheFileName, responseStr);
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": sendFacebookFriendList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": sendFacebookFriendList() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Adds a book to the server-side download history. result holds SimpleParser's ID and message,
     * and the return value does not reflect them.
     */
    public static Status addCloudBook(Book book, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": addCloudBook()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "add_download_history");
        postData.put("user_id", User.getUserID());
        postData.put("book_id", book.bookID);
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);

            responseStream.close();

            result.resultID = simpleParser.resultID;
            result.resultMsg = simpleParser.resultMsg;

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": addCloudBook() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": addCloudBook() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": addCloudBook() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Pages the download history into bookList, parsing the stream directly as UTF-8. Nothing is
     * cached, and the return value does not reflect the result code.
     */
    public static Status getCloudBookList(int page, int per_page,
                                          List<Book> bookList, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getCloudBookList()");


        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_download_history");
        postData.put("per_page", Integer.toString(per_page));
        postData.put("page", Integer.toString(page));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            BookListParser pareser = new BookListParser(bookList, result);
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, pareser);
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getCloudBookList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getCloudBookList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getCloudBookList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Delegates with the fixed ID "-1". Because that value is non-empty, it is always sent as
     * book_id.
     */
    public static Status deleteAllCloudBook() {
        return deleteCloudBook("-1");
    }

    /**
     * Removes a download-history entry; a null or empty book_id leaves the key out. The parsed
     * result code is ignored, so Success means only that the request and parse did not fail.
     */
    public static Status deleteCloudBook(String book_id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": deleteCloudBook()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "delete_download_history");
        if (book_id != null && book_id.length() > 0)
            postData.put("book_id", book_id);
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);
            responseStream.close();

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": deleteCloudBook() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": deleteCloudBook() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": deleteCloudBook() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Changes the user's nickname. result receives SimpleParser's ID and message, and the return
     * value does not reflect them.
     */
    public static Status updateNickname(String nickname, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": updateNickname()");

        // The nickname is Base64-encoded from its default-charset bytes. Unlike searchBook, no
        // newline is stripped from the encoded text, and URL encoding escapes whatever remains. A
        // null nickname throws here, outside the try.
        nickname = Base64.encodeBytes(nickname.getBytes());

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "accounts");
        postData.put("action", "update_nickname");
        postData.put("user_id", User.getUserID());
        postData.put("nickname", nickname);
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);

            responseStream.close();
            result.resultID = simpleParser.resultID;
            result.resultMsg = simpleParser.resultMsg;
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": updateNickname() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": updateNickname() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": updateNickname() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Loads a page of news for the given comma-free group ID string into newsList and result. page
     * and offset are both sent as given, with no check between them.
     */
    public static Status getNewsList(int page, int offset,
                                     List<News> newsList, String news_group_ids, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getNewsList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "hot");
        postData.put("action", "get_news");
        postData.put("news_groups", news_group_ids);
        postData.put("page", Integer.toString(page));
        postData.put("offset", Integer.toString(offset));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);
            android.util.Xml.parse(responseStr, new NewsListParser(newsList, result));
            responseStream.close();

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fills one news item through NewsDetailParser. news must be non-null, because its ID is read
     * while the request is being built, outside the try.
     */
    public static Status getNewsDetails(News news, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getNewsDetails()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "hot");
        postData.put("action", "get_news_detail");
        postData.put("news_id", String.valueOf(news.getNewsID()));
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);
            android.util.Xml.parse(responseStr, new NewsDetailParser(news, result));

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Asks the server for news totals per group, sending each group's stored time as a hand-built
     * JSON object. Only result is filled, since NewsDetailParser is given a null news item.
     */
    public static Status getNewsTotal(Map<String, Date> newsGroupIDs, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getNewsTotal()");

        // build a JSON object of news group id -> last news time
        String newsGroupCahceStr = "{";
        // Each pass rebuilds the key array and takes entry i, in HashMap order. Groups with a null
        // or non-positive date are skipped, and a comma is added only when an earlier pair exists.
        // Groups a with a time and b with null give {"a":"yyyy-MM-dd HH:mm:ss"}, with the
        // formatted time in place of the pattern; an empty map gives {}.
        for (int i = 0; i < newsGroupIDs.keySet().size(); i++){
            String newsGroupID = (String) newsGroupIDs.keySet().toArray()[i];
            Date datetime = newsGroupIDs.get(newsGroupID);
            if (datetime != null && datetime.getTime() > 0){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (newsGroupCahceStr.length() > 1){
                    newsGroupCahceStr += ",";
                }
                newsGroupCahceStr += "\"" + newsGroupID + "\":\"" + sdf.format(datetime) + "\"";
            }
        }
        newsGroupCahceStr += "}";

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "hot");
        postData.put("action", "get_total_news");
        postData.put("news_time", newsGroupCahceStr);
        postData.put("user_id", User.getUserID());
        postData.put("currency", Device.getCurrency());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.d(Constants.logTag, "APIResponse:\r\n" + responseStr);
            android.util.Xml.parse(responseStr, new NewsDetailParser(null, result));

            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Fetches key and value text entries into dictionary. The request carries no user_id, only
     * what postRequest adds, and the result code is not inspected.
     */
    public static Status getDictionary(Map<String, String> dictionary) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getDictionary(), applink: " + apiLink);

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_dictionary_list");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            DictionaryParser dictionaryParser = new DictionaryParser(dictionary);

            android.util.Xml
                    .parse(responseStream, Xml.Encoding.UTF_8, dictionaryParser);
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getDictionary() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getDictionary() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getDictionary() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }


    /**
     * Fetches the stored bookmark copy into downloadBookmark. A code other than "2000" gives
     * Success_wError with lastErrMsg set, and a malformed reply returns General_Error, as there is
     * no SAXException catch.
     */
    public static Status downloadBookmark(DownloadBookmark downloadBookmark){
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": downloadBookmark()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "bookmark");
        postData.put("action", "get_bookmark_copy");
        postData.put("user_id", User.getUserID());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            BookmarkRestoreParser bookmarkParser = new BookmarkRestoreParser(downloadBookmark);
            android.util.Xml.parse(responseStr, bookmarkParser);

            if (!bookmarkParser.getResultID().equals("2000")){
                lastErrMsg = bookmarkParser.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": downloadBookmark() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": downloadBookmark() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Stores bookmarkCopy on the server as one form field, with the same result handling as
     * downloadBookmark.
     */
    public static Status uploadBookmark(String bookmarkCopy){
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": uploadBookmark()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "bookmark");
        postData.put("action", "set_bookmark_copy");
        postData.put("copy", bookmarkCopy);
        postData.put("user_id", User.getUserID());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            SimpleParser simpleParser = new SimpleParser();
            android.util.Xml.parse(responseStr, simpleParser);

            if (!simpleParser.getResultID().equals("2000")){
                lastErrMsg = simpleParser.getResultMsg();
                return Status.Success_wError;
            }

            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": uploadBookmark() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": uploadBookmark() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }
    /**
     * Loads banners and their display settings into bannerAdvList and bannerAdvConfig. A code
     * other than "2000" gives Success_wError with lastErrMsg set.
     */
    public static Status getBannerList(List<BannerAdv> bannerAdvList,
                                       BannerAdvConfig bannerAdvConfig, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getBannerList()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_banner_list");
        postData.put("user_id", User.getUserID());

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);

            BannerListParser bannerListParser = new BannerListParser(bannerAdvList,
                    bannerAdvConfig, result);
            android.util.Xml.parse(responseStr, bannerListParser);
            responseStream.close();

            if (!bannerListParser.getResultID().equals("2000")){
                lastErrMsg = bannerListParser.getResultMsg();
                return Status.Success_wError;
            }

            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getBannerList() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getBannerList() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getBannerList() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Posts submitData to the caller-given submitUrl instead of apiLink, though postRequest still
     * adds its shared device and region fields. The reply is read only to be logged, so Success
     * says only that the post completed.
     */
    public static Status submitDataToMCServer(APIResult result, String submitData, String submitUrl) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": submitDataToMCServer()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("submit_data", submitData);

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(submitUrl).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            responseStream.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": submitDataToMCServer() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": submitDataToMCServer() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Shorthand for the whole landing page. Passing -1 as target_block keeps block_id, page and
     * per_page out of the request, and basic mode is off.
     */
    public static Status getLandingPage(List<LandingPageBlock> landingPageBlockList, List<Banner> bannerList,
                                        APIResult result){
        return getLandingPage(landingPageBlockList, bannerList, -1, -1, -1, false, result);
    }

    /**
     * With target_block 0 or more, only that block is requested at the given page and size. Block
     * 4, page 2 and 10 per page send block_id=4, page=2 and per_page=10. This call puts no user_id
     * of its own.
     */
    public static Status getLandingPage(List<LandingPageBlock> landingPageBlockList, List<Banner> bannerList,
                                  int target_block, int page, int per_page, boolean basicChannelMode, APIResult result) {
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "lists");
        postData.put("action", "get_block_list");
        if (target_block >= 0){
            postData.put("block_id", target_block + "");
            postData.put("page", page + "");
            postData.put("per_page", per_page + "");
        }
        if (basicChannelMode)
            postData.put("basic_channel_mode", "1");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            android.util.Xml.parse(responseStr, new LandingPageParser(landingPageBlockList, bannerList, result));
            responseStream.close();
            connection.disconnect();
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getLandingPage() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getLandingPage() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getLandingPage() @ " + e.toString(), e);
            return Status.General_Error;
        }

        return Status.Success;
    }

    /**
     * Uploads a bitmap as the user's avatar through postMultipart and reads the returned profile
     * into socialUserInfo. A null bitmap returns General_Error without any request. A result code
     * other than "2000" comes back as XML_Error, and so does the empty string from a failed post,
     * which cannot be parsed.
     */
    public static Status uploadAvator(Bitmap avator, SocialUserInfo socialUserInfo, APIResult result){
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": uploadAvator()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "update_avatar");
        postData.put("user_id", User.getUserID());

        byte[] imgData;
        if (avator != null){
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output. The
            // whole image is held in memory as one byte array.
            avator.compress(Bitmap.CompressFormat.PNG, 100, blob);
            imgData = blob.toByteArray();

            try {
                // postMultipart bypasses postRequest, so only the three fields above travel with
                // the image, without identifier, version or the other shared fields. Env.isOffline
                // is not consulted on this path.
                String responseStr = postMultipart(imgData, postData);
                if (Constants.keepLog)
                    Log.v(Constants.logTag, responseStr);
                GetUserInfoParser getUserInfoParser = new GetUserInfoParser(socialUserInfo);
                android.util.Xml.parse(responseStr, getUserInfoParser);

                if (getUserInfoParser.getResultID().equals("2000")){
                    return Status.Success;
                }else{
                    return Status.XML_Error;
                }
            } catch (SAXException e) {
                Log.e(Constants.logTag, classTag + ": uploadAvator() @ " + e.toString(), e);
                return Status.XML_Error;
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + ": uploadAvator() @ " + e.toString(), e);
                return Status.General_Error;
            }
        }
        Log.e(Constants.logTag, classTag + ": uploadAvator() @ ERROR NO IMAGE");
        return Status.General_Error;
    }


    /**
     * Reads the profile of the user named by socialUserInfo.userID into that same object. A result
     * code other than "2000" is reported as XML_Error.
     */
    public static Status getUserProfile(SocialUserInfo socialUserInfo, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getUserProfile()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "get_user_profile");
        // target_user_id selects whose profile is read. No user_id is put here, so only
        // postRequest's shared fields identify the caller.
        postData.put("target_user_id", socialUserInfo.userID);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            GetUserInfoParser getUserInfoParser = new GetUserInfoParser(socialUserInfo);
            android.util.Xml.parse(responseStr, getUserInfoParser);
            responseStream.close();

            if (getUserInfoParser.getResultID().equals("2000"))
                return Status.Success;
            else
                return Status.XML_Error;
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.General_Error;
        } finally {
            // The finally block runs after every return above, so the connection is disconnected
            // on each path, including the early Connection_Error.
            connection.disconnect();
        }
    }

    /**
     * Sends a new nickname and description, then refreshes socialUserInfo from the reply. A result
     * code other than "2000" is reported as XML_Error, as in getUserProfile.
     */
    public static Status updateUserProfile(SocialUserInfo socialUserInfo, APIResult result) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getUserProfile()");

        Map<String, String> postData = new HashMap<String, String>();
        postData.put("library", "social");
        postData.put("action", "update_user_profile");

        // Each field is Base64-encoded from its default-charset bytes, and only when non-empty; a
        // null or empty field is left out of the request rather than sent blank.
        if (socialUserInfo.nickname != null && socialUserInfo.nickname.length() > 0)
            postData.put("nickname", Base64.encodeBytes(socialUserInfo.nickname.getBytes()));
        if (socialUserInfo.userDescription != null && socialUserInfo.userDescription.length() > 0)
            postData.put("description", Base64.encodeBytes(socialUserInfo.userDescription.getBytes()));
        postData.put("user_id", User.getUserID());

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiLink).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            if (responseStream == null)
                return Status.Connection_Error;

            String responseStr = IOUtils.toString(responseStream);
            if (Constants.keepLog)
                Log.v(Constants.logTag, responseStr);
            GetUserInfoParser getUserInfoParser = new GetUserInfoParser(socialUserInfo);
            android.util.Xml.parse(responseStr, getUserInfoParser);
            responseStream.close();

            if (getUserInfoParser.getResultID().equals("2000"))
                return Status.Success;
            else
                return Status.XML_Error;
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.IO_Error;
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + ": getUserProfile() @ " + e.toString(), e);
            return Status.General_Error;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Starts redirect resolution at level 0.
     */
    public static HttpURLConnection getFinalConnection(HttpURLConnection connection) throws IOException {
        return getFinalConnection(connection, 0);
    }

    // redirect (301/302/303) handler
    public static HttpURLConnection getFinalConnection(HttpURLConnection connection, int recursive) throws IOException {
        // Follows 301, 302 and 303 replies by hand, carrying over the Set-Cookie value and a fixed
        // set of browser-like headers. HttpURLConnection's own redirect following does not cross
        // between http and https. Levels 0 to 2 may redirect, and a redirect met at level 2 leads
        // to level 3 and this IOException, so at most two hops are followed.
        if (recursive >= 3)
            throw new IOException("getFinalConnection() Loop too much~");

        try {
            // getResponseCode sends the request, so each hop is requested as a plain GET with the
            // headers set on it.
            int statusCode = connection.getResponseCode();

            if(statusCode == HttpURLConnection.HTTP_OK) {
                return connection;
            }

            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {

                String newUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");

                connection = (HttpURLConnection) new URL(newUrl).openConnection();
                connection.setRequestProperty("Cookie", cookies);
                connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                connection.addRequestProperty("User-Agent", "Mozilla");
                connection.addRequestProperty("Referer", "google.com");
            } else {
                // Any status that is neither 200 nor a handled redirect, such as 404, is returned
                // unchanged. The caller meets that error when it reads the stream.
                return connection;
            }

        } catch (Exception ex) {
            // An exception while reading the status is only logged. The same connection then
            // passes to the next level, so a repeated failure ends at the level limit.
            Log.e(Constants.logTag, ex.getMessage(), ex);
        }

        return getFinalConnection(connection, recursive + 1);

    }


    /**
     * Downloads url into targetFileName after forcing https and following redirects, then checks
     * the written size against Content-Length. A reply without a positive length returns
     * Connection_Error and a size mismatch returns FileSizeNotMatch_Error. Any exception returns
     * IO_Error.
     */
    public static Status download(String url, String targetFileName) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": download() @ " + url + " --> " + targetFileName);

        File file = new File(targetFileName);

        InputStream in = null;
        FileOutputStream fout = null;
        BufferedOutputStream out = null;

        try {
            try{
                // touch creates the target file, or updates its timestamp, before any network
                // work. Its failure is ignored and surfaces later when the file is opened for
                // writing.
                FileUtils.touch(file);
            }catch (IOException ex){

            }

            // One fixed host prefix is swapped for a different https host before the general
            // scheme upgrade below.
            if (url.startsWith("http://hot.input.books.example")){
                url = url.replaceFirst("http://hot.input.books.example", "https://hotinput.books.example");
            }

            if (!url.startsWith("https") && url.startsWith("http")){
                url = url.replaceFirst("http", "https");
            }

            URL dl_url = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) dl_url.openConnection();
            connection = getFinalConnection(connection);
            in = connection.getInputStream();
            // getContentLength is -1 when the server sends no length, and the check below treats
            // that the same as a connection failure.
            int fileSize = connection.getContentLength();

            if (in != null && fileSize > 0) {
                fout = new FileOutputStream(file);
                out = new BufferedOutputStream(fout);
                byte[] buff = new byte[4096]; // 4kb
                int n = 0;
                // Copying in 4096-byte chunks until read returns -1 or 0 keeps memory use fixed
                // whatever the file size.
                while ((n = in.read(buff))> 0) {
                    out.write(buff, 0, n);
                }

                out.flush();
                out.close();
                fout.flush(); 
                fout.close();
                in.close();
                connection.disconnect();

                // The size is compared only after the streams are closed, so the buffered bytes
                // are on disk. A Content-Length of 10240 with 8192 bytes written returns
                // FileSizeNotMatch_Error.
                long fileSizeNow = file.length();
                if (fileSizeNow != fileSize){
                    return Status.FileSizeNotMatch_Error;
                }
            }else {
                return Status.Connection_Error;
            }

        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + e.toString(), e);
            return Status.IO_Error;
        }

        return Status.Success;
    }

    /**
     * Login priority codes, sent to the server as the priority field: GUEST 1, EMAIL 2, FACEBOOK
     * 3.
     */
    public static enum PRIORITY {
        GUEST(1), EMAIL(2), FACEBOOK(3);

        private int code;

        private PRIORITY(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear lookup from a code back to its constant. Any code other than 1, 2 or 3 returns
         * null.
         */
        public static PRIORITY getPriority(int code) {
            PRIORITY[] priorities = PRIORITY.values();
            for (PRIORITY priority : priorities) {
                if (priority.getCode() == code)
                    return priority;
            }

            return null;
        }
    }

    /**
     * Sends a multipart POST to apiLink through the bundled Apache HttpClient rather than
     * HttpURLConnection. The image goes as a part named avatar (type image/png, file name avatar),
     * and each map entry goes as a text part. A status from 200 to 206 returns the body; any other
     * status or an exception returns an empty string, so callers cannot tell failures apart.
     */
    protected static String postMultipart(byte[] data, Map<String, String> postData) {
        try {

            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost post = new HttpPost(apiLink);

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("avatar", data, ContentType.create("image/png"), "avatar");

            for (Map.Entry<String, String> entry : postData.entrySet()) {
                try {
                    // A text part that fails is logged and skipped, so the upload still goes ahead
                    // with the remaining fields.
                    multipartEntityBuilder.addTextBody(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    Log.e(Constants.logTag, classTag + " : " + e.getMessage(), e);
                }

            }

            post.setEntity(multipartEntityBuilder.build());
            post.setHeader("User-Agent", "ExampleAppAndroid");

            HttpResponse httpResponse = httpClient.execute(post);

            int sc = httpResponse.getStatusLine().getStatusCode();

            String response = "";
            // The body is read before the status is checked, so the entity is consumed on every
            // reply, even when it is then thrown away.
            response = EntityUtils.toString(httpResponse.getEntity());
            if (sc >= 200 && sc <= 206) {
                return response;
            } else {
                return "";
            }
        } catch (Exception ex) {
            Log.e(Constants.logTag, classTag + ex.toString(), ex);
        }
        return "";
    }

    /**
     * Completes postData with the shared fields, URL-encodes it, posts it on the given connection
     * and returns the reply stream. It returns null when Env.isOffline is set or on any exception,
     * and callers map that to Connection_Error. postData is changed in place, so the caller's map
     * afterwards also holds the shared fields.
     */
    protected static InputStream postRequest(HttpURLConnection connection,
                                             Map<String, String> postData) {
        if (Env.isOffline)
            return null;

        // parent_control_level is added only for a level above 0. identifier, lang_code, reg_code,
        // device_model and device_type are then overwritten whatever the caller put, so per-method
        // values for these keys have no effect on the request.
        if (User.getParentControlLevel() > 0)
            postData.put("parent_control_level", String.valueOf(User.getParentControlLevel()));
        postData.put("identifier", Device.getID());
        postData.put("version", String.valueOf(Device.getVerCode()));
        postData.put("source", RegionSelector.getRegionString());
        postData.put("lang_code", "zh");
        postData.put("reg_code", "hk");
        postData.put("device_model", Device.isTablet() ? "2" : "1");
        postData.put("device_type", "3");

        String payload = generatePostBody(postData);
        if (Constants.keepLog)
            Log.v(Constants.logTag, "request: " + payload);

        try {
            // Allows 7 seconds to connect and 40 seconds between reads. A timeout throws inside
            // this try and ends as a null return.
            connection.setConnectTimeout(7 * 1000);
            connection.setReadTimeout(40 * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection
                    .setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            connection.setRequestProperty("Accept-Charset",
                    "ISO-8859-1, utf-8;q=0.66, *;q=0.66");
            connection.setRequestProperty("Connection", "keep-alive");

            // The length is the payload's character count. URLEncoder output is ASCII, so it
            // matches the UTF-8 byte count written below.
            connection.setRequestProperty("Content-Length",
                    String.valueOf(payload.length()));

            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body must be written and the stream closed before getInputStream is called,
            // since that call completes the request and reads the status.
            connection.connect();

            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF8"));
            out.flush();
            out.close();

            String encoding = connection.getContentEncoding();
            // gzip is requested in Accept-Encoding, so a gzip Content-Encoding means the body has
            // to be unwrapped here; any other encoding returns the raw stream. An HTTP error
            // status makes getInputStream throw, so the caller gets null rather than the error
            // body.
            if (encoding != null && encoding.equals("gzip")) {
                return new GZIPInputStream(new BufferedInputStream(
                        connection.getInputStream()));
            } else
                return connection.getInputStream();

        } catch (Exception ex) {
            Log.e(Constants.logTag, classTag + ": postRequest() " + ex.toString(), ex);
        }

        return null;
    }


    /**
     * Writes rawData, in default-charset bytes, to testlog.txt under Device.baseDir(), replacing
     * any earlier content. Errors are printed rather than returned.
     */
    public static void writeLog(String rawData) {

        FileOutputStream fos = null;
        try {
            File file = new File(Device.baseDir() + "testlog.txt");
            fos = new FileOutputStream(file);

            if (!file.exists()) {
                file.createNewFile();
            }

            byte[] bytesArray = rawData.getBytes();

            fos.write(bytesArray);
            fos.flush();
            fos.close();

            System.out.println("Done");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Turns the map into application/x-www-form-urlencoded text: each key and value is UTF-8
     * URL-encoded and the pairs are joined by &. Pair order follows the map's iteration order,
     * which for a HashMap is unspecified. The map must hold at least one entry, because the
     * trailing & is removed by cutting off the last character and an empty builder would call
     * substring(0, -1).
     */
    public static String generatePostBody(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append("=");
                // Spaces become + and reserved characters are percent-escaped, so a=1 and b=x y
                // build a=1&b=x+y& before the final trim.
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                encodedParams.append("&");

            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + " : " + e.getMessage(), e);
            }
        }

        return encodedParams.substring(0, encodedParams.length() - 1);
    }

    /**
     * Parses cacheFile with handler when the file exists and is younger than buffer_seconds;
     * otherwise returns CacheNotExist and leaves the handler's targets untouched. Success only
     * means the file parsed, so callers that need data also check their list size. IO_Error and
     * General_Error mean the read or parse failed, possibly after the handler had already added
     * part of the data.
     */
    protected static Status processGetCache(String cacheFile,
                                            DefaultHandler handler, int buffer_seconds) {
        Date now = new Date();
        File cache = new File(cacheFile);

        if(Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": processGetCache() file[" + cacheFile + "], cacheFile.exists():" + (cache.exists()? "true" : "false") + ", modifyDate: " + (now.getTime() - cache.lastModified()));


        // if cache exists and is newer than buffer time, parse cache
        // content directly
        if (cache.exists() && now.getTime() - cache.lastModified() < (buffer_seconds * 1000)) {
            // With buffer_seconds 1800 the limit is 1,800,000 ms: a file modified 20 minutes
            // (1,200,000 ms) ago is parsed, and one modified 40 minutes ago is not. A missing file
            // has lastModified 0, but exists() rules it out first.
            try {
                // readFileToString without a charset uses the platform default, which matches the
                // FileWriter in processWriteCache that wrote the file.
                String cacheBody = FileUtils.readFileToString(new File(cacheFile));
                
                android.util.Xml.parse(cacheBody, handler);
                
            } catch (IOException e) {
                Log.e(Constants.logTag, classTag + ": processGetCache() @ " + e.toString());
                return Status.IO_Error;
            } catch (Exception e) {
                Log.e(Constants.logTag, classTag + ": processGetCache() @ " + e.toString());
                return Status.General_Error;
            }
            return Status.Success;
        }
        return Status.CacheNotExist;
    }

    /**
     * Overwrites cacheFile with contentStr (append is false), creating the file if it is missing.
     * Any failure is logged and swallowed, so the caller still gets its result when the cache
     * cannot be written. The modification time this write sets is what processGetCache ages
     * against.
     */
    protected static void processWriteCache(String cacheFile, String contentStr) {
        FileWriter writer = null;

        try {
            File file = new File(cacheFile);
            writer = new FileWriter(file, false);
            writer.write(contentStr);

        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + " ERROR ", e);
        } finally {
            try {
                // writer is still null when the FileWriter could not be opened, and the exception
                // that close then raises is absorbed by the empty catch.
                writer.close();
            } catch (Exception e) {
            }
        }
    }
}
