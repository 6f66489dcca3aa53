package com.zenvator.MCViewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvator.epub.Constants;
import com.zenvator.epub.util.Cryptogram;
import com.zenvator.epub.util.Encryptors;
import com.zenvator.epubreader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The micro-course reader: shows the book folder's questionnaire.html (or .htm) in a WebView. A
 * page without "html" in it is taken as encrypted with mcPassword, as the EPUB reader does. The
 * page reaches the app through the JavaScript object "MCViewer".
 */
public class MCViewer extends Activity {
	public static String mcPath = "";
	public static String mcPassword = "";

	private static Map<String, Date> lastOpenDate = new HashMap<String, Date>();
	private String bookID;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mc_viewer);
		bookID = new File(mcPath).getName();

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new CourseBridge(), "MCViewer");

		File page = new File(mcPath, "questionnaire.html");
		if (!page.exists())
			page = new File(mcPath, "questionnaire.htm");
		try {
			String content = FileUtils.readFileToString(page, "UTF-8");
			if (!content.contains("html"))
				content = Encryptors.action(page.getPath(), Cryptogram.decrypt_string(mcPassword));
			webView.loadDataWithBaseURL("file://" + page.getParent() + "/", content, "text/html", "UTF-8", null);
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MCViewerCallback callback = Constants.mcCallback;
		if (callback == null)
			return;
		callback.viewStatSendCounts();
		callback.viewStatResetCurrentBookStatistic(bookID);
		callback.viewStatStartBookStatisic(bookID);
		// An opening counts at most once per interval.
		Date lastDate = lastOpenDate.get(bookID);
		if (lastDate == null || new Date().getTime() - lastDate.getTime() > callback.viewStatCountInterval()) {
			callback.viewStatAddCount(bookID);
			lastOpenDate.put(bookID, new Date());
		}
	}

	// Runs on the WebView's bridge thread, so the post does not block the UI.
	class CourseBridge {
		@JavascriptInterface
		public boolean submitDataToMCServer(String submitData, String submitUrl) {
			return Constants.mcCallback != null && Constants.mcCallback.submitDataToMCServer(submitData, submitUrl);
		}

		@JavascriptInterface
		public String getUserID() {
			return Constants.mcCallback == null ? "" : Constants.mcCallback.getUserID();
		}
	}
}
