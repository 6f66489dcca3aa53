/*
 * Hosts a full-screen WebView for either a web subscription page or a web login page, chosen by
 * the IS_SUBSCRIPTION_MODE extra, which defaults to subscription. onCreate builds the URL from the
 * configured base link. It can embed the user ID encoded by XOR, Base64 and URL encoding, plus the
 * app version and device ID; it stores the result in startLink and loads it. The page calls back
 * through the "subscriptionPage" JavaScript object to close, report a login or report success;
 * each call clears Env caches and forces activities to reload. onPageStarted tracks
 * currentPageUrl, which gates the login callback to the start link's scheme and host.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Base64;
import com.zenvator.utilities.Encryptors;
import com.zenvator.utilities.Env;

import java.net.URLEncoder;

public class SubscriptionWebview extends Activity  {
    static final boolean SSL_CHECK_FOR_TESTING = false;

	private static final String classTag = "SubscriptionWebview";

    private static final String userIDPassword = "USER_ID_KEY_PLACEHOLDER";
    public static final String	IS_SUBSCRIPTION_MODE = "IS_SUBSCRIPTION_MODE";
    /**
     * Defaults that the intent extras override when present.
     */
    private boolean 			isSubscriptionMode = true;
    private boolean				noCancel = false;
    
	WebView webview;
    private String				startLink = null;
    /**
     * Volatile because onPageStarted writes it on the main thread while the JavaScript bridge
     * methods read it on WebView's own thread.
     */
    private volatile String		currentPageUrl = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	webview = new WebView(this);
    	webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	setContentView(webview);
        
        // With no extra the value stays true, so a plain intent, such as the one from
        // SubscriptionDetails, opens the subscription page.
        isSubscriptionMode = getIntent().getBooleanExtra(IS_SUBSCRIPTION_MODE, isSubscriptionMode);
    	noCancel = getIntent().getBooleanExtra("NO_CANCEL", noCancel);

        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning false leaves alert handling to the WebView's default behaviour.
                return false;
            }
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        
        webview.getSettings().setJavaScriptEnabled(true);
        webview.clearCache(true);
        webview.setInitialScale(100);
        
        webview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(SubscriptionWebview.this, getResources().getString(R.string.error_network) + description, Toast.LENGTH_LONG).show(); 
            }
            
            public void onLoadResource(WebView webview, String url){
                super.onLoadResource(webview, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer instead of loading, and a failed launch is ignored.
                // All other URLs return false so the WebView loads them itself.
                if( url.toLowerCase().startsWith("tel:") ){
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
					}
					return true;
                }
                return false;
            }
            
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                
                // Any SSL error cancels that load and shows a network-error toast.
                handler.cancel();
                Toast.makeText(SubscriptionWebview.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
            }
        });
        
        BannerJavaScriptInterface bannerJSInterface = new BannerJavaScriptInterface(this);
        // Page scripts reach the interface as window.subscriptionPage; only its
        // @JavascriptInterface methods are callable.
        webview.addJavascriptInterface(bannerJSInterface, "subscriptionPage");
        
        String link = "";
        if (isSubscriptionMode) {
        	if (Constants.SHOULD_WEBVIEW_SUBSCRIPTION_APPEND_USERID){
                // Encodes "USERID_<id>_KEY" by XOR with the key, then Base64, then URL encoding so
                // it fits in a path segment. If URL encoding throws, the Base64 text is used as
                // is.
                String encStr = Encryptors.xor(("USERID_" + User.getUserID() + "_KEY").getBytes(), userIDPassword);
                encStr = Base64.encodeBytes(encStr.getBytes());
                try {
                    encStr = URLEncoder.encode(encStr, "UTF-8");
                } catch (Exception e) {
                	Log.e(Constants.logTag, e.getMessage(), e);
                }
                // Resulting layout: base +
                // "/userID=<enc>/<versionCode>/Android?identifier=<deviceID>&platform=Android".
                link = Constants.WEBVIEW_SUBSCRIPTION_LINK
                        + "/userID="+encStr
                        + "/" + Device.getVerCode() + "/Android"
                        + "?identifier="+Device.getID()
                        + "&platform="+"Android";
        	} else {
    	    	// Without the flag, no user ID is sent; the estring parameter carries fixed text.
    	    	link = Constants.WEBVIEW_SUBSCRIPTION_LINK  
            			+ "?identifier="+ Device.getID()
            			+ "&platform="+ "Android"
            			+ "&estring=userIDStr";
    	    	
        	}
        } else {
        	if(Constants.SHOULD_WEBVIEW_LOGIN_APPEND_USERID){
                String encStr = Encryptors.xor(("USERID_" + User.getUserID() + "_KEY").getBytes(), userIDPassword);
                encStr = Base64.encodeBytes(encStr.getBytes());
                try {
                    encStr = URLEncoder.encode(encStr, "UTF-8");
                } catch (Exception e) {
                	Log.e(Constants.logTag, e.getMessage(), e);
                }
                link = Constants.WEBVIEW_LOGIN_LINK 
                        + "/userID="+encStr
                        + "/" + Device.getVerCode() + "/Android"
                        + "?identifier="+Device.getID()
                        + "&platform="+"Android";
        	} else {
    	    	link = Constants.WEBVIEW_LOGIN_LINK  
            			+ "?identifier="+ Device.getID()
            			+ "&platform="+ "Android"
            			+ "&estring=userIDStr";
    	    	
        	}
        }
        // Stored before loading so isOnStartLinkHost has a reference from the first page.
        startLink = link;
        webview.loadUrl(link);
    }
    
    /**
     * True only when both URLs are non-null and share host and scheme, ignoring case; port and
     * path are not compared, so a different path on the same https host still matches.
     */
    private boolean isOnStartLinkHost(String url) {
        if (url == null || startLink == null) {
            return false;
        }
        Uri base = Uri.parse(startLink);
        Uri page = Uri.parse(url);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme());
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through web history; with NO_CANCEL set and no history left, the key is
        // consumed and the activity stays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(webview.canGoBack()) {
                webview.goBack();
                return true;
            } else if (noCancel) {
				return true;
			}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart() {	
    	super.onStart();
    	if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
    }
    
    public void onResume() {	
    	super.onResume();
    
    }
    
    public void onStop() {	
    	super.onStop();
    	
    }
    
    public void onPause(){
    	super.onPause();
    }
    
    public void onDestroy(){
    	// Removes the bridge, stops loading and detaches the view before destroying it, all before
    	// super.onDestroy.
    	if (webview != null) {
    		webview.removeJavascriptInterface("subscriptionPage");
    		webview.stopLoading();
    		ViewGroup parent = (ViewGroup) webview.getParent();
    		if (parent != null) {
    			parent.removeView(webview);
    		}
    		webview.destroy();
    	}
    	super.onDestroy();
    	
    }


    public class BannerJavaScriptInterface
    {
        Context mContext;
        
        BannerJavaScriptInterface(Context c)
        {
            mContext = c;
        }

        @JavascriptInterface
        public void closeWebView()
        {
        	// Clears caches and forces a reload before finishing, so the screen the user returns
        	// to shows fresh data.
        	Env.clearAllCache();
            BaseActivity.forceReloadActivity();
            finish(); //finish the activity
        }

		@JavascriptInterface
        public void getUsername(String username) 
        {
			// Ignored unless the current page shares scheme and host with the start link.
			if (!isOnStartLinkHost(currentPageUrl)) {
				return;
			}
			Log.v(Constants.logTag, classTag + " -> username: " + username);
			// Logs in with the reversed device ID string and "1" as the other arguments, then
			// saves the user locally.
			User.login(username, new StringBuilder(Device.getID()).reverse().toString(), "1");
			User.saveToLocal(SubscriptionWebview.this);
			BaseActivity.forceReloadActivity();
        	Env.clearAllCache();
        }

        @JavascriptInterface
        public void subscriptionSuccess()
        {
        	// Does not finish the activity; the page stays open until closeWebView or the back
        	// key.
        	BaseActivity.forceReloadActivity();
        	Env.clearAllCache();
        }
    }
}
