/*
 * Holds process-wide static state for the app: the selected book, channel, news and collection;
 * lists cached from the API (FAQ, features, channels, dictionary, hot tags); and user settings
 * kept in SharedPreferences. Each setting has a public static field and a pair of methods. The
 * init method reads the stored value into the field, and the set method updates the field and
 * commits it, each setting in its own preferences file. init(Context) runs most of these loaders
 * once. The list loaders call API only when their cache is empty or a refresh is forced. Cache
 * clearing renames each cache directory aside, recreates it empty and deletes the renamed copy on
 * a background thread.
 */
package com.zenvator.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.BookCategoryListAdapterV2;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.Channel;
import com.zenvator.unit.Collection;
import com.zenvator.unit.DefaultFeatureCategory;
import com.zenvator.unit.Device;
import com.zenvator.unit.Feature;
import com.zenvator.unit.News;
import com.zenvator.unit.NoticeMsg;
import com.zenvator.unit.QueAns;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class Env {
	/**
	 * Prefix for the verbose log lines written when Constants.keepLog is set.
	 */
	private final static String classTag = "Env";

	/**
	 * Current-selection and search fields shared between screens; of these, reset() clears only
	 * openBook.
	 */
	public static Book book;
	public static boolean openBook;

	public static Channel channel;
	public static News news;
	public static Collection collection;
	public static boolean searchBook;
	public static String searchKey = "";

	/**
	 * Filled by initFAQ and initFeature or initV3Feature; callers read these live lists directly.
	 */
	public static List<QueAns> faq = new ArrayList<QueAns>();
	public static List<Feature> features = new ArrayList<Feature>();
	/**
	 * Private so readers go through the synchronized getters; initChannel's worker refills it
	 * while holding the Env.class lock, the same lock those static synchronized methods use.
	 */
	private static List<Channel> channels = new ArrayList<Channel>();
	/**
	 * Filled in place by API.getDictionary under a lock on the map itself; getDictionary returns
	 * this same map.
	 */
	private static Map<String, String> dictionary = new HashMap<String, String>();
	/**
	 * Raw '|'-separated tag string; while it is empty, getHotTags fetches it again.
	 */
	public static String hotTags = "";

	public static boolean shouldMergeAccount = false;

	// Current default feature category
	public static DefaultFeatureCategory dfc = new DefaultFeatureCategory();

	/**
	 * Drops cached server data so the next loader call fetches it again; the dictionary, the
	 * selection fields and every persisted setting are left as they are.
	 */
	public static void reset() {
		// Book Page
		openBook = false;

		// Data
		faq.clear();
		features.clear();
		channels.clear();
		hotTags = "";
	}

	/**
	 * Keeps init from reloading preferences on repeated calls; nothing here sets it back to false.
	 */
	private static boolean initialized = false;

	/**
	 * initHadPromptUseTablet, initTwitterAccess and initOnceAgreeTerms are not called here, so
	 * their fields keep their defaults until they are called separately.
	 */
	public static void init(Context ctx) {
		if (initialized == false) {
			initNoUnloadImage(ctx);
			initOffline(ctx);
			initReceivePush(ctx);
			initNoticeMsgID(ctx);
			initMyBookSorting(ctx);
			initMobileAlertShouldShow(ctx);
			initWifiAlertShouldShow(ctx);

			initStoragePath(ctx);
			initStopUsingPDF(ctx);

			initBasicChannelMode(ctx);

			// init news update date
			for (int i = 0; i < 4; i++) {
				// Loads the stored update dates for version ids 0 through 3 into
				// newsUpdateDateList.
				initNewsUpdateDate(ctx, i);
				initialized = true;
			}
		}
	}

	/**
	 * Returns a read-only view over the live list, not a copy, so a later initChannel refresh
	 * shows through to anyone holding the view.
	 */
	public synchronized static List<Channel> getChannelList() {
		return Collections.unmodifiableList(channels);
	}

	/**
	 * Builds a new list of the channels whose status is neither "0" nor "4"; e.g. statuses 0, 1,
	 * 4, 2 keep the second and fourth channel. Synchronized so it cannot iterate while
	 * initChannel's worker swaps the contents.
	 */
	public synchronized static List<Channel> getSubscriptedChannelList() {
		List<Channel> tempList = new ArrayList<Channel>();

		for (Channel chn : channels) {
			if (chn.status.equals("0") == false && chn.status.equals("4") == false) {
				tempList.add(chn);
			}
		}
		return tempList;
	}

	// ////////////////////////////////////////////////////////////
	// For Storage Path
	// ///////////////////////////////////////////////////////////
	static public String STORAGE_PATH_KEY = "STORAGE_PATH_KEY";
	static public String storagePath = "";

	public static void initStoragePath(Context ctx) {
		Context context = ctx;
		// Every setting here has its own preferences file named after its key; MODE_MULTI_PROCESS
		// makes the file be reloaded, so values written by another process of the app are seen.
		SharedPreferences settings = context.getSharedPreferences(STORAGE_PATH_KEY, Context.MODE_MULTI_PROCESS);

		storagePath = settings.getString(STORAGE_PATH_KEY, "");
	}

	public static void setStoragePath(Context ctx, String path) {
		Env.storagePath = path;

		SharedPreferences settings = ctx.getSharedPreferences(STORAGE_PATH_KEY, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(STORAGE_PATH_KEY, storagePath);

		// commit() writes synchronously on the calling thread and returns only after the value is
		// stored.
		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// For Book Listing Sorting
	// ///////////////////////////////////////////////////////////
	static public String MYBOOK_SORTING_KEY = "MYBOOK_SORTING";
	/**
	 * Stored as the enum's ordinal, so reordering the BookListSorting constants would change what
	 * existing stored values mean.
	 */
	static public Enumeration.BookListSorting myBookSorting = Enumeration.BookListSorting.VIEWING;

	public static void initMyBookSorting(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(MYBOOK_SORTING_KEY, Context.MODE_MULTI_PROCESS);

		// Reads the stored ordinal, defaulting to VIEWING's, and maps it back to a constant
		// through BookListSorting's own int-taking valueOf.
		myBookSorting = Enumeration.BookListSorting.valueOf(settings.getInt(MYBOOK_SORTING_KEY, Enumeration.BookListSorting.VIEWING.ordinal()));
	}

	public static void setMyBookSorting(Context ctx, Enumeration.BookListSorting sorting) {
		Env.myBookSorting = sorting;

		SharedPreferences settings = ctx.getSharedPreferences(MYBOOK_SORTING_KEY, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(MYBOOK_SORTING_KEY, sorting.ordinal());

		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// No Unload Image Configuration
	// ///////////////////////////////////////////////////////////
	static public String IS_NOUNLOAD_IMAGE_CONFIG = "IS_NOUNLOAD_IMAGE_CONFIG";
	static public boolean isNoUnloadImage = false;

	public static void initNoUnloadImage(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(IS_NOUNLOAD_IMAGE_CONFIG, Context.MODE_MULTI_PROCESS);
		// The field's current value is the fallback, so a missing entry leaves the default false.
		isNoUnloadImage = settings.getBoolean(IS_NOUNLOAD_IMAGE_CONFIG, isNoUnloadImage);
	}

	public static void setNoUnloadImage(Context ctx, boolean isNoUnloadImage) {
		Env.isNoUnloadImage = isNoUnloadImage;

		SharedPreferences settings = ctx.getSharedPreferences(IS_NOUNLOAD_IMAGE_CONFIG, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_NOUNLOAD_IMAGE_CONFIG, isNoUnloadImage);

		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// Stop Using PDF Configuration
	// ///////////////////////////////////////////////////////////
	static public String STOP_USING_PDF = "STOP_USING_PDF";
	static public boolean stopUsingPDF = false;
	public static void initStopUsingPDF(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(STOP_USING_PDF, Context.MODE_MULTI_PROCESS);
		stopUsingPDF = settings.getBoolean(STOP_USING_PDF, stopUsingPDF);
	}

	/**
	 * The isDeleted argument becomes stopUsingPDF, both in memory and in storage.
	 */
	public static void setStopUsingPDF(Context ctx, boolean isDeleted) {
		Env.stopUsingPDF = isDeleted;

		SharedPreferences settings = ctx.getSharedPreferences(STOP_USING_PDF, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(STOP_USING_PDF, Env.stopUsingPDF);

		editor.commit();
	}


	// ////////////////////////////////////////////////////////////
	// News Update Date Configuration
	// ///////////////////////////////////////////////////////////
	static public String newsUpdateDateKey = "NEWS_UPDATE_DATE";
	/**
	 * Maps a version id to its last news update date; only ids with a stored positive time get an
	 * entry.
	 */
	static public Map<Integer, Date> newsUpdateDateList = new HashMap<Integer, Date>();

	/**
	 * All version ids share the NEWS_UPDATE_DATE file, each under its own key; e.g. id 2 is read
	 * from NEWS_UPDATE_DATE_2.
	 */
	public static void initNewsUpdateDate(Context ctx, int versionId) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences("NEWS_UPDATE_DATE", Context.MODE_MULTI_PROCESS);
		long time = settings.getLong("NEWS_UPDATE_DATE_" + versionId, 0);

		// A missing key reads as 0, so that id gets no entry and getMostUpdatedNewsDate skips it.
		if (time > 0) {
			Date tmpDate = new Date(time);
			newsUpdateDateList.put(versionId, tmpDate);
		}
	}

	/**
	 * Takes the latest of the loaded dates; e.g. times 1000 and 2500 give Date(2500). An empty map
	 * gives Date(0), the epoch.
	 */
	public static Date getMostUpdatedNewsDate() {
		long time = 0;
		for (Date tmp : newsUpdateDateList.values()) {
			if (tmp.getTime() > time) {
				time = tmp.getTime();
			}
		}

		return new Date(time);
	}

	public static void setNewsUpdateDate(Context ctx, int versionId, Date updateDate) {
		// A null date is ignored, so neither the map nor the stored value changes.
		if (updateDate != null) {
			newsUpdateDateList.put(versionId, updateDate);

			SharedPreferences settings = ctx.getSharedPreferences("NEWS_UPDATE_DATE", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("NEWS_UPDATE_DATE_" + versionId, updateDate.getTime());

			editor.commit();
		}
	}

	// ////////////////////////////////////////////////////////////
	// Offline Configuration
	// ///////////////////////////////////////////////////////////
	static public String IS_OFFLINE_CONFIG = "IS_OFFLINE_CONFIG";
	static public boolean isOffline = false;

	public static void initOffline(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(IS_OFFLINE_CONFIG, Context.MODE_MULTI_PROCESS);
		isOffline = settings.getBoolean(IS_OFFLINE_CONFIG, false);
	}

	public static void setOffline(Context ctx, boolean isOffline) {
		Env.isOffline = isOffline;

		SharedPreferences settings = ctx.getSharedPreferences(IS_OFFLINE_CONFIG, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_OFFLINE_CONFIG, isOffline);

		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// Receive Push Configuration
	// ///////////////////////////////////////////////////////////
	static public String IS_RECEIVE_PUSH = "IS_RECEIVE_PUSH";
	/**
	 * True is the default both here and when nothing is stored.
	 */
	static public boolean isReceivePush = true;

	public static void initReceivePush(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(IS_RECEIVE_PUSH, Context.MODE_MULTI_PROCESS);
		isReceivePush = settings.getBoolean(IS_RECEIVE_PUSH, true);
	}

	public static void setIsReceivePush(Context ctx, boolean isReceivePush) {
		Env.isReceivePush = isReceivePush;

		SharedPreferences settings = ctx.getSharedPreferences(IS_RECEIVE_PUSH, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_RECEIVE_PUSH, isReceivePush);

		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// BasicChannel Configuration
	// ///////////////////////////////////////////////////////////
	static public String BASCI_CHANNELMODE_CONFIG = "BASCI_CHANNELMODE_CONFIG";
	/**
	 * Preference keys double as file names, so changing a key's spelling would stop existing
	 * stored values from being read.
	 */
	static public String HAD_PROMPT_USE_TABLET_CONFIG = "HAD_PROMPT_USE_TABLET_CONFIG";
	static public String AUTO_SELECTED_BASIC_CHANNEL_MODE = "AUTO_SELECTED_BASIC_CHANNEL_MODE";
	static public boolean hadPromptedUseTablet = false;

	/**
	 * Private so readers go through isBasicChannelMode(), which applies the build switch.
	 */
	private static boolean isBasicChannelMode = false;
	public static void initBasicChannelMode(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(BASCI_CHANNELMODE_CONFIG, Context.MODE_MULTI_PROCESS);
		isBasicChannelMode = settings.getBoolean(BASCI_CHANNELMODE_CONFIG, false);
	}

	public static void setBasicChannelMode(Context ctx, boolean isBasicChannelMode) {
		Env.isBasicChannelMode = isBasicChannelMode;
		
		SharedPreferences settings = ctx.getSharedPreferences(BASCI_CHANNELMODE_CONFIG, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(BASCI_CHANNELMODE_CONFIG, isBasicChannelMode);

		editor.commit();
	}

	/**
	 * The saved choice counts only when Constants.USING_BASIC_CHANNEL_MODE is true; otherwise this
	 * returns false whatever was saved.
	 */
	public static boolean isBasicChannelMode(){
		if (Constants.USING_BASIC_CHANNEL_MODE) {
			return isBasicChannelMode;
		} else {
			return false;
		}
	}

	/**
	 * Not called by init, so hadPromptedUseTablet stays false until this runs.
	 */
	public static void initHadPromptUseTablet(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(HAD_PROMPT_USE_TABLET_CONFIG, Context.MODE_MULTI_PROCESS);
		hadPromptedUseTablet = settings.getBoolean(HAD_PROMPT_USE_TABLET_CONFIG, false);
	}
	
	public static void setHadPromptUseTablet(Context ctx, boolean hadPromptedUseTablet) {
		Env.hadPromptedUseTablet = hadPromptedUseTablet;
		
		SharedPreferences settings = ctx.getSharedPreferences(HAD_PROMPT_USE_TABLET_CONFIG, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(HAD_PROMPT_USE_TABLET_CONFIG, hadPromptedUseTablet);

		editor.commit();
	}
	
	// ////////////////////////////////////////////////////////////
	// Twitter Access Key Configuration
	// ///////////////////////////////////////////////////////////
	public static String TWITTER_ACCESS_KEY = "TWITTER_ACCESS_KEY";
	public static String TWITTER_ACCESS_TOKEN_KEY = "TWITTER_ACCESS_TOKEN_KEY";
	public static String TWITTER_ACCESS_SECRET_KEY = "TWITTER_ACCESS_SECRET_KEY";
	public static String TWITTER_ACCESS_AUTH_CODE_KEY = "TWITTER_ACCESS_AUTH_CODE_KEY";

	/**
	 * Empty until initTwitterAccess runs, which init does not call.
	 */
	public static String twitterAccessToken = "";
	public static String twitterAccessSecret = "";
	public static String twitterAuthCode = "";

	public static void initTwitterAccess(Context ctx) {
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(TWITTER_ACCESS_KEY, Context.MODE_MULTI_PROCESS);

		twitterAccessToken = settings.getString(TWITTER_ACCESS_TOKEN_KEY, "");
		twitterAccessSecret = settings.getString(TWITTER_ACCESS_SECRET_KEY, "");
		twitterAuthCode = settings.getString(TWITTER_ACCESS_AUTH_CODE_KEY, "");
	}

	/**
	 * All three values go into one editor and one commit, so they are stored together.
	 */
	public static void setTwitterAccess(Context ctx, String accessToken, String secret, String authCode) {
		twitterAccessToken = accessToken;
		twitterAccessSecret = secret;
		twitterAuthCode = authCode;

		SharedPreferences settings = ctx.getSharedPreferences(TWITTER_ACCESS_KEY, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(TWITTER_ACCESS_TOKEN_KEY, twitterAccessToken);
		editor.putString(TWITTER_ACCESS_SECRET_KEY, twitterAccessSecret);
		editor.putString(TWITTER_ACCESS_AUTH_CODE_KEY, twitterAuthCode);

		editor.commit();
	}
	
	// ////////////////////////////////////////////////////////////
	// NoticeMsgID Configuration
	// ///////////////////////////////////////////////////////////
	static public String NOTICE_MSG_ID="NOTICE_MSG_ID";
	/**
	 * Loaded by init, 0 when nothing is stored.
	 */
	static public int noticeMsgID = 0;
	
	public static void initNoticeMsgID(Context ctx){
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(NOTICE_MSG_ID, Context.MODE_MULTI_PROCESS);
		noticeMsgID = settings.getInt(NOTICE_MSG_ID, 0);
	}
	
	public static void setNoticeMsgID(Context ctx, int id){
		Env.noticeMsgID = id;
		
		SharedPreferences settings = ctx.getSharedPreferences(NOTICE_MSG_ID,Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NOTICE_MSG_ID, id);
		
		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// Special Character Configuration
	// ///////////////////////////////////////////////////////////
	public static char[] specialCh = { '!', '@', ']', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', '_', '=', ',', '.', '/', ';', '\'', '[', ']', '<', '>', '?', ':', '"', '{', '}', '\\', '|' };

	public static Activity ref_currentActivity = null;
	
	public static NoticeMsg updateNoticeMsg = new NoticeMsg();
	
	// ////////////////////////////////////////////////////////////
	// Mobile Alert Configuration
	// ///////////////////////////////////////////////////////////
	static public String MOBILE_ALERT_SHOW="MOBILE_ALERT_SHOW";
	static public boolean mobileAlertShouldShow = true;
	
	public static void initMobileAlertShouldShow(Context ctx){
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(MOBILE_ALERT_SHOW, Context.MODE_MULTI_PROCESS);
		mobileAlertShouldShow = settings.getBoolean(MOBILE_ALERT_SHOW, true);
	}

	public static void setMobileAlertShouldShow(Context ctx, boolean value){
		Env.mobileAlertShouldShow = value;
		
		SharedPreferences settings = ctx.getSharedPreferences(MOBILE_ALERT_SHOW,Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MOBILE_ALERT_SHOW, value);
		
		editor.commit();
	}
	
	// ////////////////////////////////////////////////////////////
	// Wifi Alert Configuration
	// ///////////////////////////////////////////////////////////
	static public String WIFI_ALERT_SHOW="WIFI_ALERT_SHOW";
	static public boolean wifiAlertShouldShow = true;
	
	public static void initWifiAlertShouldShow(Context ctx){
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(WIFI_ALERT_SHOW, Context.MODE_MULTI_PROCESS);
		wifiAlertShouldShow = settings.getBoolean(WIFI_ALERT_SHOW, true);
	}
	
	public static void setWifiAlertShouldShow(Context ctx, boolean value){
		Env.wifiAlertShouldShow = value;
		
		SharedPreferences settings = ctx.getSharedPreferences(WIFI_ALERT_SHOW,Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WIFI_ALERT_SHOW, value);
		
		editor.commit();
	}
	
	// ////////////////////////////////////////////////////////////
	// Once Agree Terms Configuration
	// ///////////////////////////////////////////////////////////
	static public String ONCE_AGREE_TERMS_SHOULD_SHOW="ONCE_AGREE_TERMS_SHOULD_SHOW";
	/**
	 * Not loaded by init; stays true until initOnceAgreeTerms reads a stored false.
	 */
	static public boolean onceAgreeTermsShouldShow = true;
	
	public static void initOnceAgreeTerms(Context ctx){
		Context context = ctx;
		SharedPreferences settings = context.getSharedPreferences(ONCE_AGREE_TERMS_SHOULD_SHOW, Context.MODE_MULTI_PROCESS);
		onceAgreeTermsShouldShow = settings.getBoolean(ONCE_AGREE_TERMS_SHOULD_SHOW, true);
	}
	
	public static void setOnceAgreeTerms(Context ctx, boolean value){
		Env.onceAgreeTermsShouldShow = value;
		
		SharedPreferences settings = ctx.getSharedPreferences(ONCE_AGREE_TERMS_SHOULD_SHOW,Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ONCE_AGREE_TERMS_SHOULD_SHOW, value);
		
		editor.commit();
	}

	// ////////////////////////////////////////////////////////////
	// Initiate Static Data Function
	// ///////////////////////////////////////////////////////////
	public static Enumeration.Status initFAQ(boolean forceRefresh) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": initFAQ()");

		// Emptying the list makes the size check below fetch again.
		if (forceRefresh) {
			faq.clear();
		}

		if (faq.size() == 0) {
			// API.getFAQList fills the shared list in place and its status is returned as is; a
			// non-empty list returns Success with no API call.
			return API.getFAQList(faq);
		} else {
			return Enumeration.Status.Success;
		}
	}

	/**
	 * Init/Reload feature list, also call api to set default category of feature
	 */
	public static Enumeration.Status initFeature() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": initFeature()");

		// Fetches only when no features are cached, since this method has no refresh flag; to
		// reload, empty features first, call reset, or use initV3Feature(true).
		if (features.size() == 0) {
			List<Feature> tempList = new ArrayList<Feature>();
			// The API fills a temporary list and dfc; features is replaced only on Success, so
			// after a failure it stays empty and the next call retries.
			Enumeration.Status status = API.getFeatureList(tempList, dfc);

			if (status == Enumeration.Status.Success) {
				features.clear();
				features.addAll(tempList);
			}

			return status;
		} else {
			return Enumeration.Status.Success;
		}
	}
	
	/**
	 * Init/Reload feature list, also call api to set default category of feature
	 */
	public static Enumeration.Status initV3Feature(boolean reload) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": initFeature()");

		// Holding the list's lock during the API call means a second caller waits, then finds the
		// list filled and returns without fetching.
		synchronized (Env.features) {
			if(reload == true){
				Env.features.clear();
			}
			if (Env.features.size() == 0) {
				List<Feature> tempList = new ArrayList<Feature>();
				Enumeration.Status status = API.getV3FeatureList(tempList, dfc);

				if (status == Enumeration.Status.Success) {
					features.clear();
					features.addAll(tempList);
				}

				return status;
			} else {
				return Enumeration.Status.Success;
			}
		}
	}

	/**
	 * The fetch runs on a worker thread, but the caller waits on the latch until it ends, so this
	 * call lasts as long as the fetch.
	 */
	public static Enumeration.Status initChannel(boolean forceRefresh) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": initChannel()");

		if (forceRefresh) {
			channels.clear();
		}

		if (channels.size() == 0) {
			// Results land in temp first; channels is swapped only on Success, so readers never
			// see a partly filled list.
			final List<Channel> temp = new ArrayList<Channel>();

			final APIResult result = new APIResult();
			final CountDownLatch latch = new CountDownLatch(1);
			// The anonymous subclass overrides run and uses the captured final locals directly.
			GetChannelListThread getChannelListThread = new GetChannelListThread(latch, result, temp) {
				public void run() {

					try {
						if (API.getChannelList(temp, result) == Enumeration.Status.Success) {
							// Same lock as the static synchronized getters, so readers see the
							// clear and addAll as one step.
							synchronized (Env.class) {
								channels.clear();
								channels.addAll(temp);
							}
						}
					} catch (Exception e) {
						Log.e(Constants.logTag, e.getMessage(), e);
					} finally {
						// Counting down in finally frees the waiting caller even when the API call
						// throws.
						latch.countDown();
					}
				}
			};
			getChannelListThread.start();

			try {
				// If the wait is interrupted it ends early, and result may not be filled yet when
				// it is read below.
				latch.await();
			} catch (InterruptedException e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}

			// Success depends on result.resultID being "2000", not on the status the worker
			// received.
			if (result.resultID.equals("2000")) {
				return Enumeration.Status.Success;
			}else {
				return Enumeration.Status.General_Error;
			}
		} else {
			return Enumeration.Status.Success;
		}
	}

	/**
	 * Carries the latch, result holder and temp list handed over by initChannel.
	 */
	private static class GetChannelListThread extends Thread {
		CountDownLatch latch;
		APIResult result;
		List<Channel> temp;

		public GetChannelListThread(CountDownLatch latch, APIResult result, List<Channel> temp) {
			this.latch = latch;
			this.result = result;
			this.temp = temp;
		}
	}

	/**
	 * Linear search by featureID where the first match wins; an unknown id gives an empty string.
	 */
	public static String getFeatureName(String featureID) {
		for (Feature feature : features) {
			if (feature.featureID.equals(featureID))
				return feature.name;
		}

		return "";
	}

	/**
	 * Same lookup as getFeatureName, then the matching Feature resolves the category; no match
	 * gives an empty string.
	 */
	public static String getCategoryName(String featureID, String cateID) {
		for (Feature feature : features) {
			if (feature.featureID.equals(featureID))
				return feature.getCategoryName(cateID);
		}

		return "";
	}

	/**
	 * No matching feature gives 0.
	 */
	public static int getCategoryCnt(String featureID, String cateID) {
		for (Feature feature : features) {
			if (feature.featureID.equals(featureID))
				return feature.getCategoryCnt(cateID);
		}

		return 0;
	}

	/**
	 * Returns the matching feature's own cate list, not a copy, so a caller's changes affect the
	 * cached feature; no match gives a new empty list.
	 */
	public static List<Category> getCategoryList(String featureID) {
		for (Feature feature : features) {
			if (feature.featureID.equals(featureID))
				return feature.cate;
		}

		return new ArrayList<Category>();
	}

	/**
	 * No match gives a new empty Feature rather than null, and that object is not in the cache.
	 */
	public static Feature getFeature(String featureID) {
		for (Feature feature : features) {
			if (feature.featureID.equals(featureID))
				return feature;
		}

		return new Feature();
	}

	public static String[] getHotTags(boolean forceRefresh) {
		if (forceRefresh) {
			hotTags = "";
		}

		// Fetches once and caches the raw string; later calls only split it.
		if (hotTags.length() == 0) {
			hotTags = API.getHotTag();

			// On failure hotTags stays empty, so the next call retries, and the caller gets a
			// one-element placeholder array.
			if (hotTags.length() == 0)
				return new String[] { "Connection Failed" };
		}

		// The pipe is escaped because split takes a regex; e.g. "news|sport|art" gives three tags.
		String[] tempHotTags = hotTags.split("\\|");

		return tempHotTags;
	}

	public static void initDictionary() {
		synchronized (Env.dictionary) {
			API.getDictionary(Env.dictionary);
		}
	}

	/**
	 * Loads only when the map is empty and autoInitialize is true; returns the shared map itself.
	 */
	public static Map<String, String> getDictionary(boolean autoInitialize) {
		if (dictionary.size() == 0 && autoInitialize) {
			initDictionary();
		}

		return dictionary;
	}

	/**
	 * Deletes children depth first, then the directory; the result is only whether the last delete
	 * of path succeeded, e.g. false when path did not exist.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {

			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return (path.delete());
	}

	/**
	 * Empties the directory but keeps it, and returns true whether or not each delete succeeded.
	 */
	public static boolean clearFileInDirectory(File path) {
		if (path.exists()) {

			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return true;
	}

	private static void clearDir(File deletingDir) {
		deleteDirectory(deletingDir);
	}

	/**
	 * Moves the cache directory aside and deletes it on a background thread, so the caller returns
	 * at once and new files go into a fresh empty directory.
	 */
	public static void clearCache(Enumeration.ResourceType type) {
		// The random suffix, 0 to 999, keeps this rename apart from others whose deletion may
		// still be running.
		String delName = "_deleting" + (new Random().nextInt(1000));
		String cachePath = Device.cacheDir(type);
		File path = new File(cachePath);
		// Drops the last character of the path, which expects cacheDir to end with a separator;
		// e.g. .../cover/ becomes .../cover_deleting42.
		String deleteingDir = cachePath.substring(0, cachePath.length() - 1) + delName;
		File rename = new File(deleteingDir);
		// If the rename fails, the original still exists, so mkdirs is skipped and the background
		// delete finds nothing under the new name.
		path.renameTo(rename);
		if (path.exists() == false) {
			path.mkdirs();
		}

		final File deletingDir = new File(deleteingDir);
		Thread t = new Thread() {
			public void run() {
				clearDir(deletingDir);
			}
		};
		t.start();
	}

	/**
	 * Deletes the renamed directory of every resource type for one suffix; it runs synchronously,
	 * so clearAllCache starts it on a thread.
	 */
	public static void clearAllDeletingCache(String delName) {
		for (Enumeration.ResourceType type : Enumeration.ResourceType.values()) {
			String cachePath = Device.cacheDir(type);
			File path = new File(cachePath);
			// Rebuilds the name clearAllCache renamed to; java.io.File drops the trailing slash,
			// so both name the same directory.
			String deleteingDir = cachePath.substring(0, cachePath.length() - 1) + delName + '/';
			File deletingDir = new File(deleteingDir);
			clearDir(deletingDir);
		}
	}

	public static void clearAllCache() {
		clearAllCache(false);
	}

	/**
	 * keepCover leaves the three cover caches in place, both on disk and in memory.
	 */
	public static void clearAllCache(boolean keepCover) {
		// One suffix for every type lets a single background call find each renamed directory.
		String delName = "_deleting" + (new Random().nextInt(1000));
		for (Enumeration.ResourceType resourceType : Enumeration.ResourceType.values()) {
			if (keepCover && (resourceType == Enumeration.ResourceType.cover_l || resourceType == Enumeration.ResourceType.cover_m || resourceType == Enumeration.ResourceType.cover_s)) {
				// covers are kept
			} else {
				String cachePath = Device.cacheDir(resourceType);
				File path = new File(cachePath);
				String deleteingDir = cachePath.substring(0, cachePath.length() - 1) + delName;
				File rename = new File(deleteingDir);
				path.renameTo(rename);
				if (path.exists() == false) {
					path.mkdirs();
				}
			}
		}

		final String deleteName = delName;
		Thread t = new Thread() {
			public void run() {
				clearAllDeletingCache(deleteName);
			}
		};
		t.start();

		// Reloads channels right after clearing, blocking until that fetch ends.
		initChannel(true);

		if (keepCover == false) {
			// Memory caches are evicted only when covers are cleared too, and only if they exist.
			if (BookCategoryListAdapterV2.bookCoverMap != null) {
				BookCategoryListAdapterV2.bookCoverMap.evictAll();
			}

			if (ImageUtil.mMemoryCache != null) {
				ImageUtil.mMemoryCache.evictAll();
			}
		}
	}

	/**
	 * Checks each listed character with contains; e.g. "abc#1" gives true because of '#'.
	 */
	public static boolean isSpecialCharacterExist(String key) {
		for (int i = 0; i < specialCh.length; i++) {
			if (key.contains(String.valueOf(specialCh[i]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * uri is used as a package name; getPackageInfo throws NameNotFoundException when no such
	 * package is installed, which gives false.
	 */
	public static boolean appInstalledOrNot(String uri, Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
