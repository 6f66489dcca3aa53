/*
 * Keeps static device and app details for the viewer: screen size and density, a device ID, SIM
 * and network country data, and package version info, all filled by init from an Activity. Getters
 * read these cached values, which stay at defaults until init runs. getUpdateWidth and
 * getUpdateHeight re-read the display and overwrite the cached size, and getScreenOrientation
 * relies on them.
 */
package com.zenvator.imgviewer.unit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Device {
	private static final String classTag = "Device";
	
	//STATIC :: ---------------------------------------------------------------------------------------------------------
	private static boolean initalized=false;
 	private static int height=0;
	private static int width=0;
	private static float DPIscale=0;
	private static String ID=null;
	
	private static int VerCode=-1;
	private static String VerName=null;
	private static String packageName=null;
	private static int minVer = -1;
	private static int newVer = -1;
	
	private static long availableMemory=0;
	private static String Currency=null;
	private static String Language=null;
	private static String Country=null;
	private static String SDDir=null;
	private static String usernameHex=null;
	private static String passwordHex=null;
	private static String SIMOperator=null;
	private static String SIMCountry=null;
	private static String NetworkCountry=null;
	
	private static String viewerPath=null;
	private static String downloadPath=null;
	private static int titleBarHeight=0;
	
	public static void init(Activity a, boolean reInitialize){
		// A repeat call with reInitialize false keeps the earlier values even if the screen size
		// has changed.
		if ((!reInitialize) && (initalized)) return;
		DisplayMetrics dm=a.getResources().getDisplayMetrics();
		DPIscale=dm.density;
		height=dm.heightPixels;
		width=dm.widthPixels;
		
		TelephonyManager manager = (TelephonyManager)a.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The telephony device ID is used only when READ_PHONE_STATE is granted and the value is
		// longer than one character; otherwise ANDROID_ID is used.
		if (ContextCompat.checkSelfPermission(a,Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			String teleID = manager.getDeviceId();
			if ((teleID==null) || (teleID.length()<=1))
				ID= Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
			else
				ID= manager.getDeviceId();
			//IMEI need to include permission:READ_phone_state in AndroidManifest.xml
		}else
			ID = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
			
		// Null telephony values are stored as "--" so getters return a non-null placeholder.
		SIMOperator=(manager.getSimOperatorName()==null) ? "--" : manager.getSimOperatorName();
		SIMCountry=(manager.getSimCountryIso()==null) ? "--" : manager.getSimCountryIso();
		NetworkCountry=(manager.getNetworkCountryIso()==null) ? "--" : manager.getNetworkCountryIso();

		PackageManager pm=a.getPackageManager();
		try {
			PackageInfo pi=pm.getPackageInfo(a.getPackageName(), 0);
			VerCode=pi.versionCode;
			VerName=pi.versionName;
			packageName=pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves placeholder values instead of failing init.
			VerCode=-1;
			VerName="Not found";
			packageName="Not found";
		}
		
		initalized=true;
	}
	
	public static boolean isMounted() {
		return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getCurrency() {
		// While the field is null the getters return fixed defaults: HKD, zh and hk.
		if(Device.Currency==null) return "HKD";
		else return Device.Currency;
	}
	
	public static String getLanguage() {
		if(Device.Language==null) return "zh";
		else return Device.Language;
	}
	
	public static String getCountry() {
		if(Device.Country==null) return "hk";
		else return Device.Country;
	}
	
	public static String getAccUsernameHex() {
		return Device.usernameHex;
	}
	
	public static String getAccPasswordHex() {
		return Device.passwordHex;
	}
	
	//Others =========================================================================
	public static float getDPI(){return DPIscale;}
	
	public static int getWidth(){return width;}
	
	public static int getHeight(){return height;}

	public static int getUpdateWidth(Context c){
		// Overwrites the cached width, so later getWidth calls and isLargeScreen see the new
		// value.
		width=c.getResources().getDisplayMetrics().widthPixels;
		return getWidth();
	}
	public static int getUpdateHeight(Context c){
		height=c.getResources().getDisplayMetrics().heightPixels;
		return getHeight();
	}
	
	public static int getTitleBarHeight(){return titleBarHeight;}
	
	public static String getID(){return Device.ID;	}

	public static String getSIMOperator() {return Device.SIMOperator;}
	public static String getSIMCountry() {return Device.SIMCountry;}
	public static String getNetworkCountry() {return Device.NetworkCountry;}
	
	public static String getVerName(){return VerName;}
	public static int getVerCode(){return VerCode;}
	public static String getPackageName(){return packageName;}

	/**
	 * Either raw pixel dimension of 965 or more counts, so the result does not depend on
	 * orientation.
	 */
	public static boolean isLargeScreen(){return (getWidth()>=965) || (getHeight()>=965);};
	
	public static boolean isHoneycomb(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}
	
	public static boolean isTablet(Context c){
		// Large and extra-large size classes both qualify because the masked values are compared
		// with >=.
		return ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	public static boolean isHoneycombTablet(Context c){
		return isHoneycomb() && isTablet(c);
	}
	
	public static int getScreenOrientation(Activity a){
		// A square screen counts as landscape because only width<height yields portrait.
		return (Device.getUpdateWidth(a)<Device.getUpdateHeight(a)) ? Configuration.ORIENTATION_PORTRAIT :
			Configuration.ORIENTATION_LANDSCAPE;
	}
}
