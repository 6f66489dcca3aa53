/*
 * Caches device and app facts in static fields so they can be read anywhere without a Context.
 * init reads screen metrics, a device identifier, SIM and network country, and the package version
 * into those fields, then marks the class initialised. Later calls return at once unless force is
 * true. The getters only return cached values, so they hold Java defaults (0 or null) until init
 * has run. isOnline, isTablet, isHoneycomb and isMounted query the system on every call instead.
 */
package com.zenvator.epub.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Device {

	/**
	 * Display density factor: 1.0 at 160 dpi and 2.0 at 320 dpi, so 10 dp is 20 px on the latter.
	 */
	private static float DPIscale;
	private static int height;
	private static int width;
	private static int minVer = -1;
	private static int newVer = -1;
	private static int VerCode;
	private static String VerName;
	private static String packageName;
	private static String ID;
	private static String SIMOperator;
	private static String SIMCountry;
	private static String NetworkCountry;
	private static boolean initalized;

	private static String viewerPath;
	private static String SDDir;
	private static String downloadPath;

	private static String Language;
	private static String Country;
	private static String Currency;

	private static final String classTag = "Device";

	public static void init(Context c, boolean force) {
		// With force false, a second call keeps the first call's values; pass true to re-read, for
		// example after a rotation swaps width and height.
		if (!force && initalized)
			return;
		
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		DPIscale = metrics.density;
		height = metrics.heightPixels;
		width = metrics.widthPixels;

		// Get IDs
		TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the telephony device ID when it is non-null and longer than one character;
		// otherwise it falls back to the Settings.Secure ANDROID_ID.
		ID = tManager.getDeviceId() != null && tManager.getDeviceId().length() > 1 ? tManager.getDeviceId() : Settings.Secure
				.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Null telephony values are stored as "--", so after init these three getters do not
		// return null.
		SIMOperator = tManager.getSimOperatorName() == null ? "--" : tManager.getSimOperatorName();
		SIMCountry = tManager.getSimCountryIso() == null ? "--" : tManager.getSimCountryIso();
		NetworkCountry = tManager.getNetworkCountryIso() == null ? "--" : tManager.getNetworkCountryIso();

		PackageManager manager = c.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
			VerCode = info.versionCode;
			VerName = info.versionName;
			packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			VerCode = -1;
			VerName = "Not found";
			packageName = "Not found";
		}
		
		// Set last, so if any call above throws, the next init runs in full again.
		initalized = true;

	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Needs an active network that is both available and connected; with no active network the
		// result is false.
		if (ni != null && ni.isAvailable() && ni.isConnected())
			return true;
		else
			return false;
	}
	
	public static boolean isHoneycomb() {
		// API level 11 is Android 3.0, Honeycomb.
		return Build.VERSION.SDK_INT >= 11;
	}
	
	public static boolean isTablet(Context context) {
	    // Keeps only the size bits of screenLayout; LARGE and XLARGE count as a tablet, while
	    // SMALL and NORMAL do not.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isHoneycombTablet(Context context) {
	    return isHoneycomb() && isTablet(context);
	}
	
	public static boolean isMounted() {
        // True only for read-write mounted storage; MEDIA_MOUNTED_READ_ONLY gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

	/**
	 * Returns "HKD" while Currency is null; getLanguage and getCountry likewise fall back to "zh"
	 * and "hk".
	 */
	public static String getCurrency() {
		return Currency == null ? "HKD" : Currency;
	}

	public static String getLanguage() {
		return Language == null ? "zh" : Language;
	}
	
	public static String getCountry() {
		return Country == null ? "hk" : Country;
	}

	public static String getVerName() {
		return VerName;
	}

	public static int getVerCode() {
		return VerCode;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static float getDPI() {
		return DPIscale;
	}
	
	public static int getWidth() {
		return width;
	}
	
	public static int getHeight() {
		return height;
	}

	public static String getID() {
		return ID;
	}

	public static String getSIMOperator() {
		return SIMOperator;
	}

	public static String getSIMCountry() {
		return SIMCountry;
	}

	public static String getNetworkCountry() {
		return NetworkCountry;
	}

	
}
