/*
 * Opens the URL passed as the starting intent's action in a full-window WebView with JavaScript
 * and zoom enabled. If the intent's embedUsername flag is set and the book's callback supplies
 * non-empty post data, the URL is then requested as a POST with that data as the body; otherwise
 * it is loaded again.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Book;

/**
 * In app builtin web view
 */
public class InAppWebView extends Activity {
    private static final String logTag = "PdfViewer";
    private static final String classTag = "TextWebView";

    WebView wv;
    boolean embedUsername = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The intent must carry extras, since getExtras() returns null when there are none and the
        // result is used directly.
        embedUsername = getIntent().getExtras().getBoolean("embedUsername");
        setContentView(R.layout.imgviewer_webview);

        wv = (WebView) this.findViewById(R.id.webView1);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);

        String url = getIntent().getAction();
        wv.loadUrl(url);
        // Book.getInstance().callback must be set before this activity starts.
        String postData = Book.getInstance().callback.getPostDataForWebView();
        if (embedUsername && postData != null && postData.length() > 0) {
            // String.getBytes() encodes the data with the platform default charset.
            wv.postUrl(url, postData.getBytes());
        } else {
            wv.loadUrl(url);
        }

    }
}
