/*
 * Holds app-wide settings as public static fields that are not final: deployment flags, server
 * base addresses, storage folders, table names, preference keys, billing strings and feature
 * switches. Any code can reassign them at run time. Derived fields such as advBanner and
 * configFile are built once, when the class initializes, from the value baseDownload has at that
 * moment. Reassigning baseDownload later does not update them.
 */
package com.zenvator.config;

import java.util.ArrayList;

public class Constants {
	/**
	 * Identifiers for deployment variants; DEPLOY_APP below takes the first one as its default.
	 */
	public static String APP_24READER_MOBILE = "APP_24READER_MOBILE";
	public static String APP_24READER_MOBILE_BASICCHANNEL = "APP_24READER_MOBILE_BASICCHANNEL";

	// DEPLOYMENT CONFIG
	public static boolean keepLog = true;
	public static String logTag = "reader24";
	public static int viewerVer = 28;
	/**
	 * Copied from APP_24READER_MOBILE when the class initializes; reassigning that field later
	 * does not change this one.
	 */
	public static String DEPLOY_APP = APP_24READER_MOBILE;
	public static String BASIC_CHANNEL_SUBSCRIPTION_LINK = "https://www.store.example/channeldetail?channel_id=1#cate_type=2&request_id=1&per_page=16";
	public static String SHARING_LINK = "";
	public static boolean isSamsungApp = false;
	public static String DOWNLOAD_SERVICE_KEY = "com.zenvator";
	/**
	 * Starts null; nothing in this class sets it.
	 */
	public static Class loadingClass = null;

	// Const
	public static String baseDownload = "https://download.store.example/";
	public static String baseAPI = "";
	public static String baseWeb = "";
	public static String baseTerms = "";
	public static String actionLoggerAPI = "https://logger.store.example/";
	/**
	 * Concatenated with baseDownload when the class initializes, as are the two config file paths
	 * below.
	 */
	public static String advBanner = baseDownload + "images/android_banner";
	public static String configFile = baseDownload + "Update/AndroidMarket/config.ini";
	public static String samsungConfigFile = baseDownload + "Update/SamsungApps_Mobile/config.ini";
	public static String BASE64_ENCODED_PUBLIC_KEY = "FzAAIz4TCDcPFD8rESIIMEA+SQ8yBR8/CCA4OggodTIZEzALIhAyCjgcNhUqIQIQQzYfIxgxbDkaJBIWASQTIxllMAl+AxARfh4sIw45FD87IQ4fFHQ+P2I/BFNOSzMYCDA1AggIMAMbKhs7WCUTFxMtAUA9N30kGQNMGhUHPCxMKAcEDDEMCjkdERt5KT4DKxouLxsZKTsjfztOelglDCYDHQIybA48UhIwCxsnIAFrDAM7GCoxIGI9YjxJDQcSMH0xDkASAC4RURsNMEAsXC4TVgsxBAojKhQVHjMACjYGTn8PeEseDhgOUwMTAzhiXGUMTToTIzs8CQgUASIdESxGSgZPHSU7M0p8EjFKHkAiMgBtGx9YOUwrHz1YMBAhDg4UDnwuPCAHKRN+Uzo7KA0pGQAzAH83IDIfIQQjOzFWITM8IDgINwBnKwE5TkEjHRcjOywUESorBUF+FgAcPCooClAwPSsNLhUGPxw9FRRNOwx6RBESOgclBTp6EgBLGQswDSAmOAs=";
	/**
	 * The three subfolder paths are written out in full rather than built from baseFolder, so
	 * changing baseFolder does not move them.
	 */
	public static String baseFolder = "/24ReaderMobile/";
	public static String bookFolder = "/24ReaderMobile/books/";
	public static String cacheFolder = "/24ReaderMobile/cache/";
	public static String importFolder = "/24ReaderMobile/import/";

	// Consts
	public static String LOADING = "LOADING";
	public static String ROOT_FOLDER = "_ROOT";
	/**
	 * Database table names; code elsewhere that builds SQL from these must use the same strings
	 * the tables were created with.
	 */
	public static String BOOK_TABLE = "Books";
	public static String FRAGMENT_TABLE = "Fragments";
	public static String FOLDER_TABLE = "Folders";
	public static String TEMP_TABLE = "Temp";
	public static String FRAGMENT_TEMP_TABLE = "FragmentsTemp";
	public static String CONFIG = "24ReaderMobile";
	public static String USER_CURRENCY = "CURRENCY";
	public static String KEY_USERNAME = "username";
	public static String KEY_PASSWORD = "password";
	public static String KEY_FBID = "fb_id";
	public static String KEY_FB_NAME = "fb_name";
	public static String KEY_FB_UNLINKABLE = "fb_unlinkable";
	public static String KEY_IS_PARENT_CONTROL = "is_parent_control";
	public static String KEY_MASTER = "24readerv2";
	public static String email = "support@mail.example";
	public static String hotline = "(+852) 5550 0000";
	public static int sCoverH = 100;
	public static int mCoverH = 300;
	public static int lCoverH = 800;
	public static String seed1 = "6037";
	public static String seed2 = "9293";

	// Billing
	public static String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static String BILLING_REQUEST_NONCE = "NONCE";
	public static String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * A long sentinel meaning no valid request ID was returned.
	 */
	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * Broadcast actions sent by the Market billing service, as opposed to the app-defined actions
	 * below, which carry this app's package prefix.
	 */
	public static String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	public static String ACTION_UPDATE_UI = "com.zenvator.UPDATE_UI";
	public static String ACTION_GET_PURCHASE_INFORMATION = "com.zenvator.GET_PURCHASE_INFORMATION";
	public static String ACTION_VERIFY_PURCHASE = "com.zenvator.ACTION_VERIFY_PURCHASE";

	/**
	 * Extra keys paired with the actions above.
	 */
	public static String NOTIFICATION_ID = "notification_id";
	public static String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static String INAPP_SIGNATURE = "inapp_signature";
	public static String INAPP_REQUEST_ID = "request_id";
	public static String INAPP_RESPONSE_CODE = "response_code";

	// URI
	public static String URI_ACTION_BOOK_DETAIL = "BOOK_DETAIL";
	public static String URI_ACTION_OPEN_BOOK = "OPEN_BOOK";
	public static String URI_ACTION_SEARCH_BOOK = "SEARCH_BOOK";

	public static String PUSH_NOTIFICATION_PROJECT_ID = "YOUR_PUSH_PROJECT_ID";

	// Misc Configuration
	public static String URI_PREFIX = "reader24";
	public static boolean USE_BOOK_STORE_LIST_V2 = false;
	public static boolean ENABLE_MY_FAVOURITE = true;
	public static boolean USING_BASIC_CHANNEL_MODE = true;
	public static boolean ENABLE_REGION_SELECTION = true;
	public static boolean SHOW_BOOKLIST_IN_CHANNEL_DETAIL = true;
	public static boolean ONLY_ONE_CHANNEL = false;
	public static boolean SHOW_STARTUP_TUTORIAL = true;
	public static String PLUG_PDF_KEY = "";
	public static boolean SHOULD_SHOW_REDEEM = true;
	public static boolean CAN_USE_FACEBOOK_LOGIN = true;
	public static boolean USE_FORCE_LOGIN_MODE = false;
	public static boolean CAN_FORGGET_PASSWORD = true;
	public static boolean CAN_REGISTER = true;

	public static String WEBVIEW_LOGIN_LINK = "";
	public static boolean SHOULD_WEBVIEW_SUBSCRIPTION_APPEND_USERID = false;
	public static String WEBVIEW_SUBSCRIPTION_LINK = "";
	public static boolean SHOULD_WEBVIEW_LOGIN_APPEND_USERID = true;
	public static boolean shouldAlertDataUsage = false;
	public static boolean SLIDER_BANNER_ARROW_AUTO_HIDE = false;

	public static boolean SHOULD_SHOW_BOOKINDEX_PAGE = true;
	public static boolean SHOW_SUBSCRIPTION_PERIOD_IN_SUBSCRIPTION_PAGE = true;
	public static boolean SHOW_PURCHASED_BOOK_PAGE = true;

	public static String ONCE_MUST_AGREE_ALLMAG_TERMS = "";
	public static String ONCE_MUST_AGREE_ALLMAG_TERMS_LINK = "";
	public static String ONCE_MUST_AGREE_OTHER_TERMS = "";
	public static String ONCE_MUST_AGREE_OTHER_TERMS_LINK = "";
	/**
	 * Shared, unsynchronized lists that start empty; any code can add to them.
	 */
	public static ArrayList<String> onceAgreeTerms = new ArrayList<String>();
	public static ArrayList<String> onceAgreeTermsLink = new ArrayList<String>();
	public static int termsLogoID = 0;
}
