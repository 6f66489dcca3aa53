/*
 * Displays a single news article in a WebView and can show a QR code dialog for sharing its book
 * link. newInstance stores the context, activity, article and callback in fields. onCreateView
 * builds and configures the WebView once, then calls loadNewsDetails on every call. That method
 * either fetches the article by ID on a worker thread or loads its mobile URL directly. The
 * updateUI handler does the follow-up work on the thread that created the fragment: message 1000
 * rebuilds and loads the URL for the current screen width, 1001 shows a network error, and 3000
 * opens the share dialog; reloads and configuration changes also go through 1000.
 */
package com.zenvator.hotlib.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.hotlib.NewsAPI;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BaseFragment;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;

import java.util.EnumMap;
import java.util.Map;

public class NewsDetailFragment extends BaseFragment {
    public static final String classTag = "NewsDetailFragment";

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String LOAD_FROM_NETWORK_KEY = "LOAD_FROM_NETWORK_KEY";
    public static final String NEWS_ID_KEY = "NEWS_ID_KEY";
    /**
     * The XXXXX placeholder is replaced with the article's book ID when the share dialog is built,
     * or with an empty string when news is null.
     */
    private static final String SHARING_24READER_LINK = "http://www.site.example/XXXXX?sharing=true";

    Context mContext;
    View rootView;
    BaseActivity mActivity;
    News news;

    public WebView newsWebView;
    TextView loadingView;
    RelativeLayout progressBackground;
    View progressBar;
    /**
     * May be null; then the WebView keeps its default text zoom and no callback method is called.
     */
    NewsDetailFragmentCallback callback;

    /**
     * Fields set here are not kept in the arguments bundle, so they are null if the system
     * recreates the fragment itself. The bundle carries only EXTRA_MESSAGE, so
     * LOAD_FROM_NETWORK_KEY reads as false and loadNewsDetails takes the direct URL path.
     */
    public static final NewsDetailFragment newInstance(Context context, BaseActivity activity, News news, NewsDetailFragmentCallback callback) {
        final Bundle args = new Bundle(1);
        args.putString(EXTRA_MESSAGE, "");

        final NewsDetailFragment f = new NewsDetailFragment();
        f.setArguments(args);
        f.mContext = context;
        f.mActivity = activity;
        f.news = news;
        f.callback = callback;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its WebView are built only on the first call and kept in rootView; later
        // calls reuse them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.news_detail_fragment, container, false);

            newsWebView = (WebView) rootView.findViewById(R.id.news_webview);
            loadingView = (TextView) rootView.findViewById(R.id.loading_text);
            progressBackground = (RelativeLayout) rootView.findViewById(R.id.progress_bg);
            progressBar = rootView.findViewById(R.id.progress_bar);

            final WebSettings settings = newsWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportZoom(false);
            if (callback != null) {
                // Sets the starting text zoom from the callback; zoomIn and zoomOut then adjust
                // from whatever value is current.
                settings.setTextZoom(callback.NewsDetailFragmentGetTextZoom());
            }

            newsWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Scales the bar to the fraction of the background width given by the progress
                    // percentage: a 400-wide background at 55 gives 400 * 55 / 100 = 220. The
                    // product becomes a float before the division, so the result is truncated only
                    // once, at the cast.
                    int progressBarWidth = (int) (progressBackground.getWidth() * newProgress * 1.0f / 100);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                    params.width = progressBarWidth;
                    progressBar.setLayoutParams(params);
                }
            });

            newsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (Constants.keepLog) {
                        Log.v(Constants.logTag, classTag + " , newsWebView error: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
                    }
                }

                // Called on API 23 and later. The version check keeps the error getters from
                // running on older versions, and the error is only logged, not shown to the user.
                @TargetApi(23)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Constants.keepLog) {
                            Log.v(Constants.logTag, classTag + " , newsWebView error: " + error.getErrorCode() + ", description: " + error.getDescription() +
                                    ", failingUrl: " + request.getUrl());
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every in-page navigation is handed to another app, and returning true stops
                    // the WebView from following it. loadUrl calls do not pass through here. A URL
                    // that no app handles is logged and ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.v(Constants.logTag, classTag + " , no activity for url: " + url, e);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Hides the loading text and progress bar once the page finishes;
                    // onPageStarted shows them again for the next load.
                    loadingView.setVisibility(View.GONE);
                    progressBackground.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBackground.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // A reused view is detached from its previous parent first, because a view can have
            // only one parent.
            if (rootView != null && rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Runs on every onCreateView, not only the first, so recreating the fragment's view
        // reloads the article or fetches it again.
        loadNewsDetails();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops any page load still in progress; newsWebView exists only once onCreateView has
        // run.
        newsWebView.stopLoading();
        super.onDestroy();
    }

    @Override
    public void onReload(boolean showProgress) {
        super.onReload(showProgress);

        // Reloads only when a progress display was asked for and the fragment UI is active;
        // otherwise only the base class reload runs.
        if (showProgress) {
            if (isFragmentUIActive()) {
                //Update UI, use Handler
                updateUI.sendEmptyMessageDelayed(1000, 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Screen width usually changes with a configuration change such as rotation, so message
        // 1000 rebuilds the URL with the new width. A delay of 0 still queues the work rather than
        // running it inline.
        updateUI.sendEmptyMessageDelayed(1000, 0);
    }

    public void loadNewsDetails() {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadNewsDetails() - " + (news != null ? news.getNewsID() : ""));
        }

        // getArguments() is dereferenced directly, so arguments must be set, as newInstance does.
        // When the flag is true, the passed-in article is replaced by a new one holding only the
        // ID. An ID of 0 or less, including a missing one, loads nothing and sends no message.
        if (getArguments().getBoolean(LOAD_FROM_NETWORK_KEY, false)) {
            final int newsID = getArguments().getInt(NEWS_ID_KEY, 0);
            news = new News();
            news.setNewsID(newsID);
            if (newsID > 0) {
                new Thread() {
                    public void run() {

                        // NewsAPI fills the shared news object on this worker thread; the handler
                        // reads it only after message 1000 arrives, which is sent after the call
                        // returns. Any status other than Success shows the network error.
                        if (NewsAPI.getNewsDetails(news, "24Reader Hot", new APIResult()) == Enumeration.Status.Success) {
                            updateUI.sendEmptyMessage(1000);
                            updateUI.sendEmptyMessage(2000);
                        } else {
                            updateUI.sendEmptyMessage(1001);
                        }
                    }
                }.start();
            }
        } else {
            if (news != null) {
                // The width is divided by display density and raised to at least 350: 720 at
                // density 2.0 gives 360, while 600 gives 300, which becomes 350. device_model is 2
                // on tablets and 1 otherwise.
                int width = (int) (Device.getUpdateWidth(mActivity) / mContext.getResources().getDisplayMetrics().density);
                if (width < 350) {
                    width = 350;
                }

                final int finalWidth = width;
                // post defers the load to the WebView's message queue; if the view is not yet
                // attached, the runnable waits until it is.
                newsWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        newsWebView.loadUrl(news.getMobileUrl() + "?width=" + finalWidth + "&device_type=3&device_model=" + (Device.isTablet() ? "2" : "1"));
                    }
                });
                updateUI.sendEmptyMessage(2000);
            }
        }
    }

    public void zoomIn(View view) {
        final WebSettings settings = newsWebView.getSettings();
        // Text zoom is a percentage and moves in steps of 20, so from 100 zoomIn gives 120. No
        // bound is applied here: zoomOut repeated from 100 reaches 0 after five calls.
        settings.setTextZoom(settings.getTextZoom() + 20);
    }

    public void zoomOut(View view) {
        final WebSettings settings = newsWebView.getSettings();
        settings.setTextZoom(settings.getTextZoom() - 20);
    }


    /**
     * Supplied by the host through newInstance; this fragment calls NewsDetailFragmentGetTextZoom
     * once, when the WebView is first set up.
     */
    public interface NewsDetailFragmentCallback {
        boolean NewsDetailFragmentIsLargeSize();

        int NewsDetailFragmentGetTextZoom();
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the fragment,
     * where it may touch views. The worker thread and lifecycle callbacks reach the UI only
     * through it. Message 1000 requires news to be non-null, since its mobile URL is read.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int width;
            switch (msg.what) {
                case 1000:
                    width = (int) (Device.getUpdateWidth(mActivity) / mContext.getResources().getDisplayMetrics().density);
                    if (width < 350) {
                        width = 350;
                    }

                    // Stopping the current load first lets the new URL replace a page that is
                    // still loading, for example when the width changes mid-load.
                    newsWebView.stopLoading();
                    final int finalWidth = width;
                    newsWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            newsWebView.loadUrl(news.getMobileUrl() + "?width=" + finalWidth + "&device_type=3&device_model=" + (Device.isTablet() ? "2" : "1"));
                        }
                    });

                    break;
                case 1001:
                    Toast.makeText(mActivity, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 3000:
                    // show a QR code dialog for sharing the book page
                    try {
                        final String bookLink =SHARING_24READER_LINK.replace("XXXXX",news !=null? news.getBookID():"");
                        Bitmap bitmap;
                        // The QR code is 80% of the shorter screen side: 1080 by 1920 gives 864.
                        int size = (int) (Math.min(Device.getUpdateWidth(mActivity), Device.getUpdateHeight(mActivity)) * 0.8f);
                        QRCodeWriter qrCodeWriter = new QRCodeWriter();
                        Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
                        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                        BitMatrix byteMatrix = qrCodeWriter.encode(bookLink,
                                BarcodeFormat.QR_CODE, size,
                                size);

                        int width1 = byteMatrix.getWidth();
                        int height = byteMatrix.getHeight();

                        // Pixels are laid out row by row, so (x, y) sits at y * width1 + x; set
                        // modules become black and the rest white. setPixels reads them back with
                        // a stride of width1, one full row per line.
                        int[] pixels = new int[width1 * height];
                        for (int y = 0; y < height; y++) {
                            int offset = y * width1;
                            for (int x = 0; x < width1; x++) {
                                pixels[offset + x] = byteMatrix.get(x, y) ?
                                        Color.BLACK : Color.WHITE;
                            }
                        }
                        bitmap = Bitmap.createBitmap(width1, height, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(pixels, 0, width1, 0, 0,
                                width1, height);


                        View layout = LayoutInflater.from(mActivity).inflate(R.layout.share_book, null);
                        ImageView qrCodeImg = (ImageView) layout.findViewById(R.id.qrcode_img);
                        TextView qrCodeLink = (TextView) layout.findViewById(R.id.qrcode_link);
                        View invisibleView = layout.findViewById(R.id.invisible_view);
                        Button goButton = (Button) layout.findViewById(R.id.qrcode_go);

                        qrCodeImg.setImageBitmap(bitmap);
                        qrCodeLink.setText(bookLink);
                        // The link can be selected and copied but not edited, since it has no key
                        // listener.
                        qrCodeLink.setTextIsSelectable(true);
                        qrCodeLink.setKeyListener(null);

                        goButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookLink));
                                mActivity.startActivity(intent);
                            }
                        });

                        // A full-screen theme without a title and a transparent window background
                        // leave only the share_book layout visible; setCancelable lets back
                        // dismiss it.
                        final Dialog loginDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        loginDialog.setContentView(layout);
                        loginDialog.setCancelable(true);
                        loginDialog.show();
                        invisibleView.requestFocus();

                    } catch (Exception e) {
                        // Any exception while encoding the link or building the dialog is only
                        // logged, and no dialog appears.
                        Log.v(Constants.logTag, e.getMessage(), e);
                    }

                default:
                    break;
            }

        }
    };
}
