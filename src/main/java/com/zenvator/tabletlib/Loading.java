/*
 * Startup screen that sets library-wide constants, fetches a push token, asks for storage and
 * phone-state permissions, prepares device storage, and then sends the user to book import, the
 * main store page or the offline book list. Control passes through main-thread Handlers, not
 * direct calls. onCreate posts 3000 to changeViewHandler, which requests permissions. Once they
 * are granted, nextPage posts to doAppConfigHandler, which runs doAppConfig and then either
 * startApp (online) or MyBooksNew (offline). startApp logs in on a worker thread and posts 2000,
 * which saves the user and posts 1001, the routing step that finishes this activity. The update
 * dialog and the APK download report back through dialogMsg and progressUpdate.
 */
package com.zenvator.tabletlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.iid.InstanceID;
import com.zenvator.api.API;
import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.config.Constants;
import com.zenvator.hotlib.NewsAPI;
import com.zenvator.tabletlib.implementation.EpubViewerCallbackImpl;
import com.zenvator.tabletlib.implementation.FullScreenAdvCallbackImpl;
import com.zenvator.tabletlib.implementation.ImageViewerCallbackImpl;
import com.zenvator.tabletlib.implementation.MCViewerCallbackImpl;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.view.MyActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Loading extends BaseActivity {
	/**
	 * Set only when onCreate runs its first-launch branch, so it stays null if the book store list
	 * already existed.
	 */
	public static Context applicationContext = null;
	private final static String classTag = "Loading";
	private static final int PERMISSION_REQUEST = 111;
	private PowerManager.WakeLock wakeLock;
	private LoadingIndicator loadingIndicator;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (Constants.keepLog)
			Log.v(Constants.logTag, ".\n.\n.");

		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate()");

		// init library config
		this.config24ReaderLib();
		// Derived from the base URL, so config24ReaderLib and Constants.baseAPI must be ready
		// before any API call.
		API.apiLink = Constants.baseAPI + "ws/";

		// receive push notification
		this.initNewGCMPush();
		// Kept in pushURI and copied onto the main-page intent by the 1001 routing step.
		String notification_uri = getIntent().getStringExtra("NOTIFICATION_URI");
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": NOTIFICATION_URI " + notification_uri);
		if (notification_uri != null && notification_uri.length() > 0) {
			this.pushURI = notification_uri;
		}

		this.setContentView(R.layout.loading);

		// init APK Update progress
		this.progressbar = (ProgressBar) findViewById(R.id.apk_progress);
		this.progresstext = (TextView) findViewById(R.id.apk_progress_text);

		// When no store list instance exists, this starts the whole permission/config chain;
		// otherwise onResume routes straight away with 1001.
		if (BookStoreListV2.currentInstance == null) {
			LinearLayout loading_layout = (LinearLayout) findViewById(R.id.laoding_layout);
			loadingIndicator = new LoadingIndicator(this);
			loadingIndicator.startAnimation(R.string.loading_getting_data);
			loading_layout.addView(loadingIndicator);
			// After 6 seconds the indicator text switches to the slow-network message; slowLoading
			// ignores the what value.
			this.slowLoading.sendEmptyMessageDelayed(1000, 6 * 1000);

			// what=3000 makes changeViewHandler call requestPermission 200 ms from now.
			this.changeViewHandler.sendEmptyMessageDelayed(3000, 200);
			applicationContext = this.getApplicationContext();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips config and login when the store list is already running and jumps straight to
		// routing.
		if (BookStoreListV2.currentInstance != null) {
			changeViewHandler.sendEmptyMessage(1001);
		}
	}

	/**
	 * Runs on the main thread from doAppConfigHandler, before any online or offline branch. It
	 * rebuilds Env and Device state, puts a .nomedia marker in the base directory so media
	 * scanners skip it, and sets up buttons, the bookmark DB and the image cache.
	 */
	public void doAppConfig() {
		// reset env and device info
		Env.reset();
		Env.init(this);
		Device.init(this, true);
		if (Device.isMounted()) {
			File nomedia = new File(Device.baseDir() + ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				}
				catch (Exception e) {
					if (Constants.keepLog)
						Log.v(Constants.logTag, classTag + e.getMessage() + ", " + e.getStackTrace());
				}
			}
		}
		else {
			// The missing-storage alert only informs; its OK button does nothing and the rest of
			// doAppConfig still runs.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.error_header));

			alert.setMessage(R.string.error_no_sd);
			alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			alert.create().show();
		}

		// Init Menu Button Group Style.
		MyActionButton.initConfig(this);
		// Init bookmark DB & also update the database when needed.
		new BookmarkDB(this).initialize(this);

		ImageUtil.initCache(this);
	} // doAppConfig

	/**
	 * The one-second delay runs doAppConfig through doAppConfigHandler on the main thread.
	 */
	public void nextPage() {
		this.doAppConfigHandler.sendEmptyMessageDelayed(1000, 1000);
	}

	/**
	 * Sets static library constants, so it must run before anything reads them; onCreate calls it
	 * first. The three folders are built from logTag; for example, a tag of "X" gives "/X/",
	 * "/X/books/" and "/X/cache/". The getInstance calls create the viewer callback singletons up
	 * front.
	 */
	public void config24ReaderLib() {
		//初始化config
		Constants.loadingClass = this.getClass();
		NewsAPI.setCustomAPILink("https://news.bookstore.example/api/API.php");
		com.zenvator.hotlib.config.Constants.platform = "24Reader";
		Constants.baseFolder = "/" + Constants.logTag + "/";
		Constants.bookFolder = "/" + Constants.logTag + "/books/";
		Constants.cacheFolder = "/" + Constants.logTag + "/cache/";
		// Init Callback
		MCViewerCallbackImpl.getInstance();
		EpubViewerCallbackImpl.getInstance();
		ImageViewerCallbackImpl.getInstance();
		FullScreenAdvCallbackImpl.getInstance();
	}


	AsyncTask<Void, Void, Void> mRegisterTask;
	// Version update dialog: download the new version, or quit / continue
	@SuppressLint("HandlerLeak")
	Handler dialogMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No dialog is shown for an activity that is already finishing, since its window is
			// going away.
			if (isFinishing())
				return;

			AlertDialog.Builder alert = new AlertDialog.Builder(Loading.this);
			alert.setTitle(getString(R.string.version_title));
			alert.setPositiveButton(getString(R.string.button_download), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(Loading.this, getString(R.string.version_download), Toast.LENGTH_SHORT).show();
					// Opens the download link from Device in an external viewer via ACTION_VIEW.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Device.getDownloadPath())));
				}
			});
			// If the minimum version is above the installed one, the update is forced: the only
			// other button quits. For example, minVer 12 against verCode 10 gives this branch. If
			// only newVer is higher, the user may cancel and continue. If neither holds, only the
			// download button is offered.
			if (Device.getMinVer() > Device.getVerCode()) {
				alert.setMessage(getString(R.string.version_update) + getString(R.string.version_update_must));
				alert.setNegativeButton(getString(R.string.button_quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(Loading.this, R.string.version_update_delaied, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			else if (Device.getNewVer() > Device.getVerCode()) {
				alert.setMessage(getString(R.string.version_update));
				alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(Loading.this, R.string.version_update_delaied, Toast.LENGTH_SHORT).show();
						// Continuing without updating re-enters startApp, which starts its own
						// worker thread for the network calls.
						new Thread() {
							@Override
							public void run() {
								startApp();
							}
						}.start();
					}
				});
			}
			// Not cancelable, so the user must pick one of the buttons.
			alert.setCancelable(false);
			alert.create().show();
		}
	}; // dialogMsg

	// Configure the app, then log in when online or open the local books when offline
	@SuppressLint("HandlerLeak")
	Handler doAppConfigHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			doAppConfig();
			// Offline users skip login and go to the local book list, finishing this screen.
			if (Device.isOnline(Loading.this)) {
				startApp();
			}
			else {
				Intent nextview = new Intent(Loading.this, MyBooksNew.class);
				Loading.this.startActivity(nextview);
				Loading.this.finish();
			}
		}
	}; // doAppConfigHandler

	@SuppressLint("HandlerLeak")
	Handler slowLoading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingIndicator.setText(R.string.loading_network_slow);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler changeViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1001 is the final routing step. A version-triggered import wins first, then pending
			// zip files, then the main page. Every branch finishes this activity.
			if (msg.what == 1001) {
				if (Loading.this.importBooks()) {
					if(Constants.keepLog)
						Log.v(Constants.logTag, classTag + ": start import books");
					Intent intent = new Intent(Loading.this, ImportBooks.class);
					intent.putExtra("SHOULD_IMPORT_OLD_BOOK", true);
					Loading.this.startActivity(intent);
				}
				else if (Loading.this.haveBookNeedImport()) {
					if(Constants.keepLog)
						Log.v(Constants.logTag, classTag + ": start import zip");
					Intent intent = new Intent(Loading.this, ImportBooks.class);
					startActivity(intent);
				}
				else {
					// The launch intent's action, extras and data are copied so links and
					// notification payloads reach the main page; putExtras also carries any
					// NOTIFICATION_URI extra from the launch intent.
					Intent nextAct = new Intent(Loading.this, Loading.this.getMainPageActivity());
					if (Loading.this.pushURI != null && Loading.this.pushURI.length() > 0) {
						nextAct.putExtra("NOTIFICATION_URI", Loading.this.pushURI);
					}
					final Intent activityIntent = getIntent();
					if (activityIntent != null) {
						if (activityIntent.getAction() != null) {
							nextAct.setAction(activityIntent.getAction());
						}
						if (activityIntent.getExtras() != null) {
							nextAct.putExtras(activityIntent.getExtras());
						}
						if (activityIntent.getData() != null) {
							nextAct.setData(activityIntent.getData());
						}
					}
					Loading.this.startActivity(nextAct);
				}
				Loading.this.finish();
			}
			else if (msg.what == 2000) {
				User.saveToLocal(Loading.this);
				File f = new File(Device.baseDir() + "updatebuild.apk");
				if (f.exists()) {
					f.delete();
				}
				changeViewHandler.sendEmptyMessage(1001);
			}else if(msg.what == 3000){
				requestPermission();
			}
		}
	}; // changeViewHandler


	// APK update progress
	ProgressBar progressbar;
	TextView progresstext;
	@SuppressLint("HandlerLeak")
	Handler progressUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message from the download thread carries a map. "complete" or "failure" select
			// install or error, and a missing key counts as false. Otherwise "progress",
			// "totalLen" and "curLen" update the bar. For example, curLen 1572864 is shown as
			// "1.50MB".
			Map<String, Object> m = (Map<String, Object>) msg.obj;
			boolean dlComplete = (m.get("complete") == null) ? false : (Boolean) m.get("complete");
			boolean dlFailure = (m.get("failure") == null) ? false : (Boolean) m.get("failure");
			if (dlComplete) {
				// after download completed, install the update apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the finished file to the package installer through ACTION_VIEW with the
				// APK MIME type.
				intent.setDataAndType(Uri.fromFile(new File(Device.baseDir() + "updatebuild.apk")), "application/vnd.android.package-archive");
				startActivity(intent);
				Loading.this.finish();
			} else if (dlFailure) {
				// when the download fails, show the update dialog again if a new version exists
				if (Device.getNewVer() > Device.getVerCode()){
					// On failure, if a newer version exists, the update dialog is shown again so
					// the user can retry; dialogMsg ignores the what value.
					dialogMsg.sendEmptyMessage(1001);
				}
				Toast.makeText(Loading.this, R.string.error_general, Toast.LENGTH_SHORT).show();
			} else {
				// update progress bar
				int progress = (Integer) m.get("progress");
				progressbar.setProgress(progress);
				long totalLen = (Long) m.get("totalLen");
				long curLen = (Long) m.get("curLen");
				progresstext.setText(String.format("%.2f", curLen / 1024f / 1024) + "MB/"
						+ String.format("%.2f", (totalLen / 1024f / 1024)) + "MB");
			}
		}
	}; // progressUpdate

	@SuppressLint("HandlerLeak")
	Handler registrationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				new Thread() {
					@Override
					public void run() {
						if (!User.hasSentDeviceToken() && User.hasTriedLogin()) {
							User.login();
						}
					}
				}.start();
			}
		}
	};

	public Class<?> getMainPageActivity() {
		// The main page is chosen by a compile-time flag in Constants.
		return Constants.USE_BOOK_STORE_LIST_V2 ? BookStoreListV2.class : BookStoreList.class;
	}

	public void initNewGCMPush() {
		try {
			// The instance ID is read on the calling thread. The blocking token request runs on a
			// separate thread, and its result is passed back through registrationHandler.
			InstanceID instanceID = InstanceID.getInstance(this);
			String id = instanceID.getId();
			if (id == null || id.length() < 0) {
				return;
			}

			new Thread() {
				@Override
				public void run() {
					try {
						InstanceID instanceID = InstanceID.getInstance(Loading.this);
						String token = instanceID.getToken(Constants.PUSH_NOTIFICATION_PROJECT_ID,
								"GCM", null);
						if (token == null || token.length() < 0) {
							return;
						}

						Log.i(Constants.logTag, classTag + " - GCM Registration Token received");
						User.setDeviceToken(token);
						registrationHandler.sendEmptyMessage(1000);
					} catch (Exception e) {
						Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
					}
				}
			}.start();
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	String pushURI;

	/**
	 * Request code that onRequestPermissionsResult matches to recognise this permission request.
	 */
	final int PERMISSION_ALL = 1122;
	/**
	 * Only permissions not yet granted are requested. If all three are already granted, startup
	 * moves on through nextPage with no prompt.
	 */
	public void requestPermission(){
		List<String> permissions=new ArrayList<String>();
		List<String> permissionsNeeded=new ArrayList<String>();
		if(!addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			permissionsNeeded.add("Write Storage");
		}
		if(!addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)){
			permissionsNeeded.add("Read Storage");
		}
		if(!addPermission(permissions, Manifest.permission.READ_PHONE_STATE)){
			permissionsNeeded.add("READ PHONE STATE");
		}
		if (permissions.size() > 0) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), PERMISSION_ALL);
		}else{
			nextPage();
		}
	}

	/**
	 * Adds the permission to the list when it is not granted. Returns false only when it is not
	 * granted and no rationale should be shown, such as on a first request; it returns true
	 * otherwise.
	 */
	private boolean addPermission(List<String> permissionList,String permission){
		int writePer = ContextCompat.checkSelfPermission(this, permission);
		if (writePer != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(requestCode != PERMISSION_ALL){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}else{
			// Each permission starts as granted, so ones left out of this request because they
			// were already held still pass. Actual results then overwrite the defaults; for
			// example, if only READ_PHONE_STATE was asked and denied, the check below fails.
			Map<String,Integer> perms = new HashMap<>();
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
			// Fill with results
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);
			if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				// All Permissions Granted
				nextPage();
			} else {
				// On any denial a non-cancelable dialog re-asks. Startup cannot go on until all
				// three permissions are granted.
				AlertDialog.Builder alert = new AlertDialog.Builder(Loading.this);
				alert.setTitle(getString(R.string.app_name));
				alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestPermission();
					}
				});
				alert.setMessage(R.string.permission_must_agree);
				alert.setCancelable(false);
				alert.create().show();
			}
		}
	}

	/**
	 * A missing import folder is created and reported as having nothing to import. Otherwise the
	 * result is true at the first file whose extension is zip in any case, such as "Book.ZIP".
	 */
	public boolean haveBookNeedImport() {
		boolean haveZip = false;
		File importFolder = new File(Device.importDir());
		if (!importFolder.exists()) {
			importFolder.mkdirs();
		}
		else {
			File[] fileList = importFolder.listFiles();
			String ext;
			for (File f : fileList) {
				ext = FilenameUtils.getExtension(f.toString());
				if (ext.toLowerCase().equals("zip")) {
					haveZip = true;
					break;
				}
			}
		}
		return haveZip;
	}

	/**
	 * Login, bookmark statistics and the notice fetch run on a worker thread; 2000 then goes back
	 * to the main-thread handler.
	 */
	public void startApp() {
		new Thread() {
			@Override
			public void run() {
				User.login();
				API.sendBookmarkStatistics(Loading.this);
				API.getNoticeMessage(Env.updateNoticeMsg);
				changeViewHandler.sendEmptyMessage(2000);
			}
		}.start();
	}

	/**
	 * Runs once per version code. The stored lastImport (0 on first run) is compared with the
	 * installed version. If it is older, book records are wiped with their folders kept. A
	 * non-empty book directory then returns true to start ImportBooks, leaving lastImport
	 * unchanged here. An empty one records the current version. For example, lastImport 0, verCode
	 * 15 and three entries in the book dir give true. Any exception gives false.
	 */
	public boolean importBooks() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": importBooks()");
		try {
			int lastImport = PreferenceManager.getDefaultSharedPreferences(this).getInt("lastImport", 0);
			Log.v(Constants.logTag, classTag + " , lastImport: " + lastImport);
			if (lastImport < Device.getVerCode()) {
				try {
					DB.removeALLBookAndKeepFolder(Loading.this);
				}
				catch (Exception e) {
					if (Constants.keepLog)
						Log.v(Constants.logTag, classTag + ": importBooks, removeALLBookAndKeepFolder () error: " + e.getMessage(), e);
				}

				File f = new File(Device.bookDir());
				if (f.list() != null && f.list().length != 0) {
					return true;
				}
				else {
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("lastImport", Device.getVerCode()).apply();
				}
			}
		}
		catch (Exception e) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": importBooks() error: " + e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Shows the download panel and streams the APK into updatebuild.apk in the base directory on a
	 * new thread. It reports progress, failure or completion to progressUpdate.
	 */
	public void downloadAPK(final String apk) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": downloadAPK() @ " + apk);
		((LinearLayout) findViewById(R.id.apk_download_layout)).setVisibility(View.VISIBLE);

		new Thread() {
			// Handler进行消息处理，第一个：是滚动条的位置，第二个：是标识符，用于区分正在下载
			// 与下载完成。如果是正在下载，会将消息发送该处理器，从而实现滚动条的变化，同时方便找出错误
			// 如果是下载完成，则会发生另外一个消息处理器，进行文件的安装。

			public void downloadError() {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("progress", 100);
				m.put("failure", true);
				Message msg = new Message();
				msg.obj = m;
				progressUpdate.sendMessage(msg);
			}

			@Override
			public void run() {
				File path = new File(Device.baseDir() + "updatebuild.apk");
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try { // 在此处进行网络连接操作。
					URL url = new URL(apk);
					// 打开连接
					conn = (HttpURLConnection) url.openConnection();
					// Connect timeout of 40 s and read timeout of 30 s; either one ends in the
					// catch block and downloadError.
					conn.setConnectTimeout(40000);
					conn.setReadTimeout(30000);
					is = conn.getInputStream();
					// 读取大小
					long totalLen = conn.getContentLength();
					for (String theKey : conn.getHeaderFields().keySet()) {
						if(Constants.keepLog)
							Log.e(Constants.logTag, classTag + ": key[" + theKey+"], value["+conn.getHeaderFields().get(theKey) + "]");
					}


					if (is == null) {
						Log.e(Constants.logTag, classTag + ": Connection_Error, content-length: " + totalLen);
						downloadError();
						return;
					}
					// 创建文件
					fileOutputStream = new FileOutputStream(path);
					// 写入到文件中
					byte[] buf = new byte[1420];
					long curLen = 0;
					int numRead = 0;
					int idx = 0;
					// Reads 1420-byte chunks until the stream is exhausted. Progress is posted on
					// the first read and then every 200th, which is at most 284000 bytes between
					// updates. For example, curLen 5 MB of 10 MB total gives 50.
					while ((numRead = is.read(buf)) > 0) {
						fileOutputStream.write(buf, 0, numRead);
						curLen += numRead;
						if (idx % 200 == 0) {
							// 更新滚动条
							Map<String, Object> m = new HashMap<String, Object>();
							m.put("progress", (int) (curLen * 100 / (totalLen * 1.0f)));
							m.put("totalLen", totalLen);
							m.put("curLen", curLen);
							Message msg = new Message();
							msg.obj = m;
							progressUpdate.sendMessage(msg);
						}
						idx++;
					}
					fileOutputStream.flush();
					// 关闭输入流和文件
					fileOutputStream.close();
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					Log.e(Constants.logTag,e.toString());
					try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception ignored) {}
					try { if (is != null) is.close(); } catch (Exception ignored) {}
					if (conn != null) conn.disconnect();
					downloadError();
					return;
				} // catch
				// 发送完成消息
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("progress", 100);
				m.put("complete", true);
				Message msg = new Message();
				msg.obj = m;
				progressUpdate.sendMessage(msg);
			} // run
		}.start();
	}

	@Override
	public void onDestroy() {
		// Stops the registration task if one was started and detaches GCM; a failure there is
		// logged so super.onDestroy still runs.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		try {
			GCMRegistrar.onDestroy(this.getApplicationContext());
		} catch (Exception e) {
			Log.e(Constants.logTag, "UnRegister Receiver Error > " + e.getMessage(), e);
		}
		super.onDestroy();

	}

	/**
	 * Any lock already held is released first, so this activity holds one lock at most. The flags
	 * turn the screen on bright and keep it lit briefly after release.
	 */
	public void acquireWakeLock(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}

	/**
	 * Clears the field after releasing, so a second call does nothing.
	 */
	public void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
