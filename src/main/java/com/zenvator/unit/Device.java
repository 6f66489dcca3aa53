/*
 * Holds process-wide device and app facts in static fields: screen size and density, a device
 * identifier, SIM and network country, package version, storage folders, and the values fetched
 * from a remote update config. init fills most of them once and creates the storage folders, so it
 * must run before the directory getters, the external size queries or processWriteLog are used;
 * passing forceUpdate re-reads everything. The update values load lazily: each getter runs
 * checkUpdate, which reads key=value lines from a URL, while its field still holds its unset
 * marker. The remaining methods are helpers for connectivity, tablet detection, storage sizes,
 * size formatting, appending to a log file and recursive directory copy.
 */
package com.zenvator.unit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration.ResourceType;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LanguageSelector;
import com.zenvator.utilities.RegionSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class Device
{
	private final static String classTag = "Device";
	
	/**
	 * minVer and newVer start at -1 and stay there until checkUpdate parses them; their getters
	 * treat a negative value as not yet fetched.
	 */
	private static int width, height, VerCode, minVer = -1,
			newVer = -1;
	/**
	 * downloadPath and viewerPath stay null until checkUpdate reads them; Currency stays null when
	 * no preference is saved, which getCurrency maps to a default.
	 */
	private static String VerName, packageName, SDDir, Language, Country,
			ID, SIMOperator, SIMCountry, NetworkCountry, Currency,
			downloadPath, viewerPath;
	private static float DPIscale;
	/**
	 * Set only at the very end of init, so an init that throws part way leaves it false and the
	 * next call runs in full again.
	 */
	private static boolean initalized;
	
	/**
	 * Cached by isTablet(Context); it reads false until that method or init has run.
	 */
	public static boolean isTablet;
	
	/**
	 * Returns at once after a completed first run unless forceUpdate is true. The order of steps
	 * matters: SDDir must be set before the mounted branch calls baseDir, bookDir and cacheDir,
	 * and the selectors must be initialised before LanguageSelector.getLanguage is read.
	 */
	public static void init(Context context, boolean forceUpdate)
	{
		if(forceUpdate == false && initalized)
			return;
		
		if(Constants.keepLog)
			Log.v(Constants.logTag, classTag+": init()");
		
		Currency = context.getSharedPreferences(Constants.CONFIG, 0).getString(Constants.USER_CURRENCY, null);
		Language = Locale.getDefault().getLanguage();
		Country = Locale.getDefault().getCountry();
		
		User.loadData(context);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		DPIscale = metrics.density;
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// With phone-state permission the telephony device ID is tried first; a null or
		// one-character result falls back to the secure ANDROID_ID, which is also used when the
		// permission is missing.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			ID = tManager.getDeviceId();
			if (ID == null || ID.length() <= 1)
			{
				ID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			}
		}
		else
		{
			ID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		}

		// Null SIM or network values are stored as "--", so after init these three getters do not
		// return null.
		SIMOperator = (tManager.getSimOperatorName() == null) ? "--" : tManager.getSimOperatorName();
		SIMCountry = (tManager.getSimCountryIso() == null) ? "--" : tManager.getSimCountryIso();
		NetworkCountry = (tManager.getNetworkCountryIso() == null) ? "--" : tManager.getNetworkCountryIso();
		
		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			VerCode = pi.versionCode;
			VerName = pi.versionName;
			packageName = pi.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the app's own package cannot be found, version code -1 and "Not found" mark the
			// version fields.
			VerCode = -1;
			VerName = "Not found";
			packageName = "Not found";
			Log.e(Constants.logTag, classTag+": " + e.toString());
		}

		// A non-empty Env.storagePath overrides the default external storage root; every folder
		// path below is built by appending to SDDir.
		if (Env.storagePath != null && Env.storagePath.length() != 0)
		{
			SDDir = Env.storagePath;
		}
		else
		{
			SDDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		if (Device.isMounted())
		{
			File f;
			// Avoid reader catalogue shown in photo gallery app 
			f = new File(Device.baseDir()+".nomedia");
			if (!f.exists()) {
				try {
					// Parent folders are created first because createNewFile fails when the
					// directory is missing; a failure is only logged, and only when keepLog is on.
					f.getParentFile().mkdirs();
					f.createNewFile();
				} catch (Exception e) {
					if(Constants.keepLog) Log.v(Constants.logTag, classTag+e.getMessage() + ", " + e.getStackTrace(), e);
				}
			}
			
			f = new File(Device.bookDir());
			if (!f.exists())
			{
				f.mkdirs();
			}
			
			// One cache folder is created per ResourceType value, matching the paths cacheDir
			// returns.
			for(ResourceType type : ResourceType.values())
			{
				f = new File(Device.cacheDir(type));
				if (!f.exists())
				{
					f.mkdirs();
				}
			}
		}

		LanguageSelector.initLanguageSelector(context);
		RegionSelector.initRegionSelector(context);
		DevicePerformanceSelector.initDevicePerformanceSelector(context);
		
		// Maps the selector's language code onto the resource locale; codes other than these four
		// leave the configuration as the system set it.
		if(LanguageSelector.getLanguage().equals("ZH_TW")) {
			
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.TAIWAN;
			res.updateConfiguration(conf, res.getDisplayMetrics());
			
			
		} else if(LanguageSelector.getLanguage().equals("CN") ) {
			
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.SIMPLIFIED_CHINESE;
			res.updateConfiguration(conf, res.getDisplayMetrics());
			
			
		} else if(LanguageSelector.getLanguage().equals("ZH_HK") ) {
			
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("zh", "HK");
			res.updateConfiguration(conf, res.getDisplayMetrics());
			
			
		} else if(LanguageSelector.getLanguage().equals("EN") ) {
			
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = Locale.ENGLISH;
			res.updateConfiguration(conf, res.getDisplayMetrics());
			
			
		}
		
		// Refreshes the cached isTablet field; the returned value is not needed here.
		Device.isTablet(context);

		initalized = true;
	}

	/**
	 * Reads the remote config as key=value lines and stores curVer, minVer, downloadPath and
	 * viewerPath; other keys are ignored. Any exception, such as an unreachable URL or a
	 * non-numeric version, stops parsing and is logged, so fields set before it keep their new
	 * values and the rest keep their old ones. Network I/O runs on the calling thread.
	 */
	public static void checkUpdate()
	{    
		if(Constants.keepLog)
			Log.v(Constants.logTag, classTag+": checkUpdate()");
		
		try {
			String path;
			// The flag picks which of two config URLs is read.
			if (Constants.isSamsungApp) {
				path = Constants.samsungConfigFile;
			} else {
				path = Constants.configFile;
			}
			URL configURL = new URL(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(configURL.openStream()));
			try {
			
			String line = null;
			while ((line = br.readLine()) != null) {
				// Limit 2 keeps any further '=' inside the value, e.g. "downloadPath=a=b" gives
				// key "downloadPath" and value "a=b". A matching key with no '=' has no ss[1] and
				// throws, ending the parse.
				String[] ss = line.split("=", 2);
				if (ss[0].equals("curVer")) {
					newVer = Integer.parseInt((ss[1]));
				}
				if (ss[0].equals("minVer")) {
					minVer = Integer.parseInt((ss[1]));
				}
				if (ss[0].equals("downloadPath")) {
					downloadPath = ss[1];
				}
				if (ss[0].equals("viewerPath")) {
					viewerPath = ss[1];
				}
			}
			
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				br.close();
			}
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag+": " + e.toString(), e);
		}

		if(Constants.keepLog) 
		{
			Log.i(Constants.logTag, classTag+": Available version - " + newVer);
			Log.i(Constants.logTag, classTag+": Required version " + minVer + " (Current: " + VerCode + ")");
			Log.i(Constants.logTag, classTag+": Available version - " + downloadPath);
			Log.i(Constants.logTag, classTag+": Available version - " + viewerPath);
		}
	}

	/**
	 * True only when an active network exists and reports both available and connected; otherwise
	 * a warning logs which of these failed.
	 */
	public static boolean isOnline(Context context)
	{
		if(Constants.keepLog)
			Log.v(Constants.logTag, classTag+": isOnline()");
		
		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable() && ni.isConnected())
		{
			ret = true;
		}
		if(ret == false)
			Log.w(Constants.logTag, classTag+": active network = "
				+ ( (ni == null)? "DISCONNECTED" : "TRUE , avilable = "+ni.isAvailable()+", connected = "+ni.isConnected() ) );
		
		return ret;
	}

	/**
	 * Only the fully mounted state counts; read-only or shared storage returns false.
	 */
	public static boolean isMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isHoneycomb()
	{
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isTablet()
	{
		return isTablet;
	}

	public static boolean isTablet(Context context)
	{
		// Large and xlarge screen size classes both count as tablets because the masked size value
		// is compared with >=.
		isTablet = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		return isTablet;
	}

	public static boolean isHoneycombTablet(Context context)
	{
		return Device.isHoneycomb() && Device.isTablet(context);
	}

	/**
	 * Falls back to "HKD" when no currency preference was saved or init has not run.
	 */
	public static String getCurrency()
	{
		return (Currency == null)?"HKD":Currency;
	}

	/**
	 * The "zh" fallback applies only before init, because init stores the default locale's
	 * language, which is not null.
	 */
	public static String getLanguage()
	{
		return (Language == null)?"zh":Language;
	}

	public static String getCountry()
	{
		return (Country == null)?"hk":Country;
	}

	public static float getDPI()
	{
		return DPIscale;
	}

	public static int getWidth()
	{
		return width;
	}

	public static int getHeight()
	{
		return height;
	}

	/**
	 * Re-reads the current display width into the cached field, so later getWidth calls also see
	 * the new value, e.g. after rotation.
	 */
	public static int getUpdateWidth(Context context)
	{
		width = context.getResources().getDisplayMetrics().widthPixels;
		return getWidth();
	}

	public static int getUpdateHeight(Context context)
	{
		height = context.getResources().getDisplayMetrics().heightPixels;
		return getHeight();
	}

	public static String getID()
	{
		return ID;
	}

	public static String getSIMOperator()
	{
		return SIMOperator;
	}

	public static String getSIMCountry()
	{
		return SIMCountry;
	}

	public static String getNetworkCountry()
	{
		return NetworkCountry;
	}

	public static String sdDir()
	{
		return SDDir;
	}
	
	/**
	 * Changing SDDir moves every derived folder path; the folders are not created here.
	 */
	public static void setSDDir(String dir)
	{
	    SDDir = dir;
	}

	public static String baseDir()
	{
		return SDDir + Constants.baseFolder;
	}

	public static String bookDir()
	{
		return SDDir + Constants.bookFolder;
	}

	public static String cacheDir(ResourceType type) // one cache folder per resource type
	{
		return SDDir + Constants.cacheFolder +type+"/";
	}

	public static String importDir()
	{
		return SDDir + Constants.importFolder;
	}

	public static String getVerName()
	{
		return VerName;
	}
	
	public static int getVerCode()
	{
		return VerCode;
	}

	public static String getPackageName()
	{
		return packageName;
	}

	/**
	 * Fetches on the calling thread the first time, and again on each call while no non-negative
	 * curVer has been parsed.
	 */
	public static int getNewVer()
	{
		if(newVer < 0)
		{
			checkUpdate();
		}
		return newVer;
	}

	/**
	 * Runs checkUpdate on a worker thread but waits on the latch, so the caller still blocks until
	 * the fetch ends. The latch is counted down in finally so await returns even when checkUpdate
	 * throws; if the wait is interrupted, the current value, possibly -1, is returned.
	 */
	public static int getMinVer()
	{
		if(minVer < 0)
		{
			final CountDownLatch latch = new CountDownLatch(1);
			Thread t = new CheckUpdateThread(latch)
			{
				@Override
				public void run()
				{
					try
	                {
						checkUpdate();
	                }
	                catch (Exception e)
	                {
	                	Log.e(Constants.logTag, classTag+" - " + e.getMessage(), e);
	                }
				finally
					{
						latch.countDown();
					}
	            }
			};
			t.start();
			try
	        {
		        latch.await();
	        }
	        catch(InterruptedException e)
	        {
	        	Log.e(Constants.logTag, e.getMessage(), e);
	        }
		}
		return minVer;
	}

	/**
	 * Same blocking lazy fetch as getMinVer, triggered while the field is null; null is returned
	 * when the config lacks the key or the fetch fails.
	 */
	public static String getDownloadPath()
	{
		if(downloadPath == null) 
		{
			final CountDownLatch latch = new CountDownLatch(1);
			Thread t = new CheckUpdateThread(latch)
			{
				@Override
				public void run()
				{
					try
	                {
						checkUpdate();
	                }
	                catch (Exception e)
	                {
	                	Log.e(Constants.logTag, classTag+" - " + e.getMessage(), e);
	                }
					finally
					{
						latch.countDown();
					}
	            }
			};
			t.start();
			try
	        {
		        latch.await();
	        }
	        catch(InterruptedException e)
	        {
	        	Log.e(Constants.logTag, e.getMessage(), e);
	        }
		}
		return downloadPath;
	}

	/**
	 * Same blocking lazy fetch as getDownloadPath, keyed on viewerPath being null.
	 */
	public static String getViewerPath()
	{
		if(viewerPath == null) 
		{
			final CountDownLatch latch = new CountDownLatch(1);
			Thread t = new CheckUpdateThread(latch)
			{
				@Override
				public void run()
				{
					try
	                {
						checkUpdate();
	                }
	                catch (Exception e)
	                {
	                	Log.e(Constants.logTag, classTag+" - " + e.getMessage(), e);
	                } 
				    finally
				    {
	                    latch.countDown();
				    }
	            }
			};
			t.start();
			try 
			{
		        latch.await();
	        }
	        catch(InterruptedException e)
	        {
	        	Log.e(Constants.logTag, e.getMessage(), e);
	        }
		}
		return viewerPath;
	}

	/**
	 * Compares freshly read width and height; a square screen, where they are equal, counts as
	 * landscape. E.g. 1080 wide by 1920 high gives portrait.
	 */
	public static int getScreenOrientation(Activity activity)
	{
		int orientation;
		if (Device.getUpdateWidth(activity) < Device.getUpdateHeight(activity))
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}
	
	/**
	 * Thread subclass carrying a latch; the anonymous subclasses above override run and count down
	 * the latch they capture.
	 */
	private static class CheckUpdateThread extends Thread
	{
		CountDownLatch latch;
		
		public CheckUpdateThread(CountDownLatch latch)
		{
			this.latch = latch; 
		}
		
	}
	
	/**
	 * Appends one line "[timestamp] message" ending in CRLF to mylog.txt in baseDir, creating the
	 * file if missing; baseDir depends on init having set SDDir. Write errors are only logged.
	 */
	public static void processWriteLog(String s) {
    	String format = "d MMM yyyy HH:mm:ss SSS";
    	SimpleDateFormat sdf =new SimpleDateFormat(format);
    	Date d = new Date();
    	String cTime = sdf.format(d);
        try
        {
        	String filename = Device.baseDir()+"mylog.txt";
        	File f = new File(filename);
        	// The second argument true opens the file in append mode, so earlier entries are kept.
        	final FileWriter output = new FileWriter(f, true);
            try {
                output.write("["+cTime +"] "+ s + "\r\n");
            } finally {
                output.close();
            }
        }
        catch (Exception e)
        {
	      Log.e(Constants.logTag, "Device ERROR ", e);
        }            
    }
	
	// Check external memory availibity
	  public static boolean externalMemoryAvailable() {
	    return Environment.getExternalStorageState().equals(
	        Environment.MEDIA_MOUNTED);
	  }
	
	 // Get formatted available Internal Memory size
	  public static String getFormattedAvailableInternalMemorySize() {
	    return formatSize(getAvailableInternalMemorySize());
	  }
	
	 // Get available Internal Memory size
	  public static double getAvailableInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks * blockSize;
	  }
	
	// Get formatted total Internal Memory size
	  public static String getFormattedTotalInternalMemorySize() {
	    return formatSize(getTotalInternalMemorySize());
	  }
	
	  // Get total Internal Memory size
	  public static double getTotalInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();
	    return totalBlocks * blockSize;
	  }
	    
	// Get formatted available External Memory size
	  public static String getFormattedAvailableExternalMemorySize() {
	    return formatSize(getAvailableExternalMemorySize());
	  }
	
	  // Get available External Memory size
	  public static double getAvailableExternalMemorySize() {
	    if (externalMemoryAvailable()) {
	      StatFs stat = new StatFs(SDDir);
	      long blockSize = stat.getBlockSize();
	      long availableBlocks = stat.getAvailableBlocks();
	      return availableBlocks * blockSize;
	    } else {
	      return 0;
	    }
	  }	  
	 
	// Get formatted total External Memory size
	  public static String getFormattedTotalExternalMemorySize() {
	    return formatSize(getTotalExternalMemorySize());
	  }
	
	  
	  // Get total External Memory size
	  public static long getTotalExternalMemorySize() {
	    if (externalMemoryAvailable()) {
	      StatFs stat = new StatFs(SDDir);
	      long blockSize = stat.getBlockSize();
	      long totalBlocks = stat.getBlockCount();
	      return totalBlocks * blockSize;
	    } else {
	      return 0;
	    }
	  }
	  
	  
	// Recursively get folder size
		public static long getFolderSize(File dir) {
		      long size = 0;
		      File[] children = dir.listFiles();
		      if (children == null) {
		        return size;
		      }
		      for(File child : children) {
		        if(child.isFile()) {
		          size += child.length();
		        }
		        else {
		          size += getFolderSize(child);
		        }
		      }
		      return size;
		      
		}
		
		
	// Format size to B, KB, MB, GB or TB
		public static String formatSize(double size) {
			String suffix = "B";
	        if (size >= 1024) {
	            suffix = "KB";
	            size /= 1024;
	            if (size >= 1024) {
	                suffix = "MB";
	                size /= 1024;
	                if (size >= 1024) {
	                    suffix = "GB";
	                    size /= 1024;
	                    if (size >= 1024) {
	                        suffix = "TB";
	                        size /= 1024;
	                    }
	                }
	            }
	        }
	        
			
			DecimalFormat sizeFormat = new DecimalFormat("#.##");
			String sizeformatted = sizeFormat.format(size);
			return sizeformatted+suffix;
			
			
		}
		
		
	// Recursively copy a file or directory to another location
		public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
		        throws IOException 
		  {

		      // A directory target is created with mkdir, so its parent must already exist; each
		      // child is then copied recursively under the same name.
		      if (sourceLocation.isDirectory()) 
		      {
		          if (!targetLocation.exists()) {
		              targetLocation.mkdir();
		          }

		          String[] children = sourceLocation.list();
		          for (int i = 0; i < sourceLocation.listFiles().length; i++) 
		          {

		              copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
		                      new File(targetLocation, children[i]));
		          }
		      } 
		      else 
		      {
		          // Files are copied through a 1 KB buffer and an existing target file is
		          // overwritten. Both streams are closed in finally, output before input, even
		          // when a read or write fails.
		          InputStream in = new FileInputStream(sourceLocation);
		          try {
		          OutputStream out = new FileOutputStream(targetLocation);
		          try {

		          // Copy the bits from input stream to output stream
		          byte[] buf = new byte[1024];
		          int len;
		          while ((len = in.read(buf)) > 0) {
		              out.write(buf, 0, len);
		          }
		          } finally {
		              out.close();
		          }
		          } finally {
		              in.close();
		          }
		      }
		  }
		
}
