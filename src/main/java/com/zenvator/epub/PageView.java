/*
 * Shows one spine item of the loaded book at a time in a WebView. A front view over it turns small
 * taps near the left or right edge into page turns and center taps into toggling the control
 * panels. Page-number navigation goes through gotoPage, which clamps the number, loads the item
 * through reloadWithHref, updates the seek bar and label, saves the page and reports a view.
 * Chapter files are read from the unpacked book folder on disk, and those whose text lacks "html"
 * are XOR-decoded with the book password. It needs Constants.book, Constants.callback and
 * EpubReaderActivity's statics to be set first.
 */
package com.zenvator.epub;

import static java.lang.StrictMath.abs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannedString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.zenvator.epub.util.Cryptogram;
import com.zenvator.epub.util.Device;
import com.zenvator.epubreader.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.pageturner.epub.PageTurnerSpine;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.apache.commons.io.IOUtils;

public class PageView extends Activity {

	/**
	 * The two request codes tell onActivityResult whether a result came from TOCActivity or from
	 * SettingActivity.
	 */
	private static int REQUEST_CODE_TOC = 1;

	private static int REQUEST_CODE_SETTING = 2;

	TextView textView;

	WebView webView;

	/* 画面のタッチ用 */
	View frontView;

	LinearLayout controlPanel;

	LinearLayout upperControlPanel;

	LinearLayout fontSizeControlPanel;

	LinearLayout brightnessControlPanel;
	
	ZoomControls fontSizeControl;
	
	SeekBar brightnessSeekbar;

	SeekBar pageNumSeekBar;

	private HtmlSpanner spanner;
	private PageTurnerSpine spine;

	/* フォントサイズ */
	int fontSize;

	/* ページめくり */
	/* 指が触れた瞬間の座標 */
	float downMotionX;

	/**
	 * These hold the raw screen position of the last ACTION_DOWN. It is compared with the
	 * ACTION_UP position to tell a tap, with less than 50 px of travel on each axis, from a drag.
	 */
	float downMotionY;

	/* ページ数表示関連 */
	TextView pageNum;

	private static String classTag = "PageView";

	// ページビューの初期化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_pageview);

		textView = (TextView) findViewById(R.id.textview);
		webView = (WebView) findViewById(R.id.webview);
		spanner = new HtmlSpanner();

		frontView = findViewById(R.id.frontView);
		controlPanel = (LinearLayout) findViewById(R.id.controlpanel);
		upperControlPanel = (LinearLayout) findViewById(R.id.upper_controlpanel);

		fontSizeControlPanel = (LinearLayout) findViewById(R.id.fontsize_controlpanel);
		fontSizeControl = (ZoomControls) findViewById(R.id.fontSizeControl);

		brightnessControlPanel = (LinearLayout) findViewById(R.id.brightness_controlpanel);

		pageNumSeekBar = (SeekBar) findViewById(R.id.pageNumSeekBar);
		pageNum = (TextView) findViewById(R.id.pageNum);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String prefix = "file://" + contentDir();
				if (url != null && url.startsWith(prefix)) {
					url = url.substring(prefix.length());
				}
				reloadWithHref(url);
				// Returning true stops the WebView from following the link itself, so every link
				// is loaded through reloadWithHref.
				return true;
			}
		});

		WebSettings setting = webView.getSettings();
		setting.setSupportZoom(false);
		setting.setBuiltInZoomControls(false);
		setting.setJavaScriptEnabled(true);

		// This must come after frontView, webView and both control panels are found, because it
		// attaches listeners to all of them.
		setNewTouchListener();

		brightnessSeekbar = (SeekBar) findViewById(R.id.brightness_seekbar);
		brightnessSeekbar.setProgress(Constants.getBrightness(this));
		brightnessSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags persist a value; the setProgress call above fires with
						// fromUser false and writes nothing.
						if (fromUser) {
							Constants.setBrightness(PageView.this, progress);
							updateBrightness();
						}

					}
				});

		// totalPageNum must be set before the gotoPage call below, because gotoPage writes it into
		// the page label.
		totalPageNum = EpubReaderActivity.totalPageNum();
		// The seek bar is zero-based, so progress p means page p+1. A 12-item spine gives max 11.
		pageNumSeekBar.setMax(totalPageNum - 1);
		pageNumSeekBar.setProgress(currentPage - 1);
		setPageNumberLabel(currentPage, totalPageNum);

		pageNumSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The label is first reset to the current page; gotoPage relabels it only
						// if the new page loads.
						setPageNumberLabel(currentPage, totalPageNum);
						gotoPage(seekBar.getProgress() + 1);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// While dragging, only the label previews the target page; the page
							// itself changes on release.
							setPageNumberLabel(progress + 1, totalPageNum);
						}

					}
				});

		fontSizeControl.setIsZoomInEnabled(true);
		fontSizeControl.setIsZoomOutEnabled(true);
		fontSizeControl.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fontPlus(v);
			}
		});

		fontSizeControl.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fontMinus(v);
			}
		});

		updateBrightness();
		// This restores the last page saved for this book ID, defaulting to 1. gotoPage clamps it
		// if the book has fewer pages.
		gotoPage(getSharedPreferences("24reader", Activity.MODE_PRIVATE).getInt(
				EpubReaderActivity.bookID + "_currentpage", 1));

		// On non-tablet screens the hide button and its divider are removed and the toolbar
		// buttons lose their text labels.
		if (!Device.isTablet(this)) {
			Button hideBtn = (Button) findViewById(R.id.hide_btn);
			Button fontBtn = (Button) findViewById(R.id.font_btn);
			Button brightnessBtn = (Button) findViewById(R.id.brightness_btn);
			Button tocBtn = (Button) findViewById(R.id.toc_btn);
			Button infoBtn = (Button) findViewById(R.id.info_btn);
			Button shareBtn = (Button) findViewById(R.id.share_btn);
			View hideLine = findViewById(R.id.hide_line);

			hideLine.setVisibility(View.GONE);
			hideBtn.setVisibility(View.GONE);
			fontBtn.setText("");
			brightnessBtn.setText("");
			tocBtn.setText("");
			infoBtn.setText("");
			shareBtn.setText("");
		}
		
		// The OK button only dismisses the dialog; reading can start behind it right away.
		if(EpubReaderActivity.openMsg != null && EpubReaderActivity.openMsg.length() > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// カスタムレイアウトを設定
	        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
	        final View tipsLayout = inflater.inflate(R.layout.open_close_msg, null);
	        WebView webView = (WebView)tipsLayout.findViewById(R.id.terms_webview);
	        webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.loadDataWithBaseURL(null, EpubReaderActivity.openMsg, "text/html", "UTF-8", null);
			
			dialog.setView(tipsLayout);
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.create().show();
		}
	}

	@Override
	public void finish() {
		// Any finish() call, including the one in decode, comes through here. When a close message
		// exists, the real finish waits until OK is tapped.
		if(EpubReaderActivity.closeMsg != null && EpubReaderActivity.closeMsg.length() > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// カスタムレイアウトを設定
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			final View tipsLayout = inflater.inflate(R.layout.open_close_msg, null);
			WebView webView = (WebView)tipsLayout.findViewById(R.id.terms_webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.loadDataWithBaseURL(null, EpubReaderActivity.closeMsg, "text/html", "UTF-8", null);
			
			dialog.setView(tipsLayout);
			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Calling the superclass version skips this override, so the dialog is not
					// shown a second time.
					PageView.super.finish();
				}
			});
			dialog.create().show();
		} else {
			super.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume flushes pending counts and restarts this book's statistics before deciding
		// whether to add a view.
		Constants.callback.viewStatSendCounts();
		Constants.callback.viewStatResetCurrentBookStatistic(EpubReaderActivity.bookID);
		Constants.callback.viewStatStartBookStatisic(EpubReaderActivity.bookID);
		// カウントのチェック
		Date lastDate = lastOpenDate.get(EpubReaderActivity.bookID);
		// The interval is compared with a difference of getTime values, so it is in milliseconds.
		// With an interval of 600000, reopening after 5 minutes adds no count.
		if(lastDate == null || (new Date().getTime() - lastDate.getTime() > Constants.callback.viewStatCountInterval())) {
			// 閲覧数のカウント
			Constants.callback.viewStatAddCount(EpubReaderActivity.bookID);
			// 今回加算日を保存
			lastOpenDate.put(EpubReaderActivity.bookID, new Date());
		}
	}

	/**
	 * メニューを非表示にする.
	 */
	public void hideUpperControlPannel(View v) {
		// All four panels are hidden, so a later center tap shows only the main and upper panels
		// again.
		controlPanel.setVisibility(View.GONE);
		upperControlPanel.setVisibility(View.GONE);
		fontSizeControlPanel.setVisibility(View.GONE);
		brightnessControlPanel.setVisibility(View.GONE);
	}

	public void setNewTouchListener() {
		frontView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int window_width = Device.getWidth();

				/* 指が触れた瞬間のXY座標を保存 */
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downMotionX = event.getRawX();
					downMotionY = event.getRawY();
				}

				/* 指が離れた瞬間のXY座標を取得し、判定 */
				else if (event.getAction() == MotionEvent.ACTION_UP) {

					/* 左端近くのタッチなら前のページへ */
					if (abs(downMotionX - event.getRawX()) < 50
							&& abs(downMotionY - event.getRawY()) < 50
							&& downMotionX < window_width * 0.2) {
						// The tap must also start in the left 20% of the screen width. With a
						// width of 1080 that means x below 216, and the right-edge test below
						// needs x above 864.
						prevPage(null);
						// 本来の動作も実行
						webView.dispatchTouchEvent(event);
						return true;
					}

					/* 右端近くのタッチなら次のページへ */
					if (abs(downMotionX - event.getRawX()) < 50
							&& abs(downMotionY - event.getRawY()) < 50
							&& downMotionX > window_width * 0.8) {
						nextPage(null);
						// 本来の動作も実行
						webView.dispatchTouchEvent(event);
						return true;
					}

					/* 中央のタッチなら、メニューを展開する */
					if (abs(downMotionX - event.getRawX()) < 50
							&& abs(downMotionY - event.getRawY()) < 50) {
						// A center tap toggles the panels based on controlPanel's visibility;
						// hiding also closes the font and brightness panels.
						if (controlPanel.getVisibility() == View.GONE) {
							controlPanel.setVisibility(View.VISIBLE);
							upperControlPanel.setVisibility(View.VISIBLE);
						} else {
							hideUpperControlPannel(null);
						}
					}
				}

				// 本来の動作も実行
				webView.dispatchTouchEvent(event);

				// Every event is also forwarded to the WebView, so scrolling and taps on links
				// still work under the overlay.
				return true;
			}

		});

		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		controlPanel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The control panels consume touches that reach them, so those touches are not
				// passed on to views beneath the panels.
				return true;
			}
		});

		upperControlPanel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	// The unpacked book's folder that holds the OPF file; chapter hrefs are relative to it.
	private static String contentDir() {
		// For example, with OPF href "OEBPS/content.opf" and epubBookPath "/books/", this gives
		// "/books/OEBPS/".
		String basedir = (new File(Constants.book.getOpfResource().getHref())).getParent();
		return EpubReaderActivity.epubBookPath + basedir + "/";
	}

	public boolean reloadWithHref(String href) {
		if (href != null) {
			// The href must match a manifest entry exactly; one that does not match counts as a
			// dead link.
			Resource r = Constants.book.getResources().getByHref(href);
			if (r == null) {
				SpannedString s = new SpannedString("Sorry, it looks like you "
						+ "clicked a dead link.\nEven books have 404s these "
						+ "days.");
				webView.loadData(s.toString(), "text/html", "utf-8");
				return false;
			}

			try {

				File f;
				String url = contentDir() + r.getHref();
				f = new File(url);

				FileInputStream contentStream = new FileInputStream(f);
				String content;
				try {
					// The whole file is read as text only so the encryption check can look at it;
					// decoding reopens the file below.
					content = IOUtils.toString(contentStream);
				} finally {
					IOUtils.closeQuietly(contentStream);
				}

				if (encrypted(content)) {
					webView.loadDataWithBaseURL(null, decode(new FileInputStream(
							f), EpubReaderActivity.epubPassword), "text/html",
							"UTF-8", null);
				} else {
					// Unencrypted files load by file URL, so their relative images and stylesheets
					// resolve from the chapter's own folder.
					webView.loadUrl("file://" + f.getPath());
				}

				// fontSize is reset from the WebView's current default, so later plus and minus
				// steps start from the size in effect.
				fontSize = webView.getSettings().getDefaultFontSize();
				completeHref = href;
				baseHref = href;

				// baseHref keeps only the directory, so "Text/ch1.xhtml" becomes "Text"; an href
				// without "/" stays whole.
				if (baseHref.lastIndexOf("/") != -1) {
					baseHref = baseHref
							.substring(0, baseHref.lastIndexOf("/"));
				}

				return true;
			} catch (Exception e) {
				// Read failures are logged and return false, so gotoPage leaves the seek bar and
				// label unchanged.
				Log.d("epublib", e.getMessage(), e);
			}
		}
		return false;
	}

	public void gotoPage(int page) {
		List<SpineReference> refs = Constants.book.getSpine()
				.getSpineReferences();

		// Out-of-range pages are clamped to the spine. For example, page 15 of a 12-item spine
		// becomes 12, and 0 becomes 1.
		if (page < 1) {
			page = 1;
		} else if (page > refs.size()) {
			page = refs.size();
		}
		currentPage = page;

		SpineReference ref = refs.get(currentPage - 1);
		String href = "";

		try {
			// A failure here is ignored, and the initial href is passed to reloadWithHref.
			href = ref.getResource().getHref();
		} catch (Exception e) {
		}

		if (reloadWithHref(href)) {
			pageNumSeekBar.setProgress(currentPage - 1);
			setPageNumberLabel(currentPage, totalPageNum);
		}
		
		// The page is saved and a view is counted even when loading failed, and again on each
		// repeated turn at the first or last page.
		getSharedPreferences("24reader", Activity.MODE_PRIVATE).edit().putInt(EpubReaderActivity.bookID + "_currentpage", currentPage).commit();
		Constants.callback.viewStatAddCount(EpubReaderActivity.bookID);
	}

	public void showFontPanel(View v) {
		// The font and brightness panels are exclusive: opening one closes the other, and tapping
		// the open one closes it.
		if(fontSizeControlPanel.getVisibility() == View.VISIBLE) {
			fontSizeControlPanel.setVisibility(View.GONE);
		} else {
			fontSizeControlPanel.setVisibility(View.VISIBLE);
			brightnessControlPanel.setVisibility(View.GONE);
		}
	}

	public void showBrightnessPanel(View v) {
		if(brightnessControlPanel.getVisibility() == View.VISIBLE) {
			brightnessControlPanel.setVisibility(View.GONE);
		} else {
			brightnessControlPanel.setVisibility(View.VISIBLE);
			fontSizeControlPanel.setVisibility(View.GONE);
		}
	}

	public void showTocPanel(View v) {
		fontSizeControlPanel.setVisibility(View.GONE);
		brightnessControlPanel.setVisibility(View.GONE);
	}

	/**
	 * At page 1 this calls gotoPage(0), which clamps back to page 1 and reloads it.
	 */
	public void prevPage(View v) {
		gotoPage(currentPage - 1);
	}

	public void nextPage(View v) {
		gotoPage(currentPage + 1);
	}

	public void fontPlus(View v) {

		// Each tap changes the size by one point, and no bound is applied here.
		fontSize = fontSize + 1;
		webView.getSettings().setDefaultFontSize(fontSize);
	}

	public void fontMinus(View v) {
		fontSize = fontSize - 1;
		webView.getSettings().setDefaultFontSize(fontSize);
	}

	public void toc(View v) {
		Intent ret = new Intent(PageView.this, TOCActivity.class);
		startActivityForResult(ret, REQUEST_CODE_TOC);
	}

	public void share(View v) {
		// Share and info are no-ops when no host callback is set.
		if(Constants.callback != null) {
			Constants.callback.startShare(EpubReaderActivity.bookID, this);
		}
	}

	public void info(View v) {
		if (Constants.callback != null) {
			Constants.callback.showBookInfo(EpubReaderActivity.bookID, this);
		}
	}

	public void setting(View v) {
		Intent ret = new Intent(PageView.this, SettingActivity.class);
		startActivityForResult(ret, REQUEST_CODE_SETTING);
	}

	public void bookmark(View v) {
		List<Integer> pages = Constants.getBookmarkList(this);
		// contains compares by value, so boxing currentPage matches a stored page of the same
		// number.
		if(pages.contains(new Integer(currentPage))) {
			Constants.removeBookmark(this, currentPage);
		} else {
			Constants.addBookmark(this, currentPage);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TOC)
		{
			// Data is null when the TOC screen closes without returning a choice.
			if (data == null) {
				return;
			}

			String href = data.getStringExtra("HREF");
			// The fragment is split off for matching, so "ch3.xhtml#sec2" finds the spine item
			// "ch3.xhtml"; gotoPage then opens that item from its top.
			String[] list = href.split("#");
			List<SpineReference> refs = Constants.book.getSpine()
					.getSpineReferences();
			int page = 0;
			boolean pageFound = false;

			for (int i = 0; i < refs.size(); i++) {

				if (refs.get(i).getResource().getHref().equals(list[0])) {
					page = i + 1;
					pageFound = true;
					break;
				}
			}
			if (pageFound) {
				gotoPage(page);
			} else {
				// An href outside the spine is loaded as given, fragment included, and the page
				// number and seek bar stay unchanged.
				reloadWithHref(href);
			}
		} else if (requestCode == REQUEST_CODE_SETTING) {
			if (data != null) {
				// SettingActivity returns a non-null intent on Back after saving brightness, so
				// the overlay is redrawn with the new value.
				updateBrightness();
			}
		}
	}

	public String appendURL(String url1, String url2) {

		// While url2 contains "../", this drops the last "/"-separated segment of url1 and the
		// first three characters of url2, then joins what is left with no separator added.
		if (url2.indexOf("../") != -1) {
			String tmp = url1.lastIndexOf("/") == -1 ? ""
					: url1.substring(0, url1.lastIndexOf("/"));
			return appendURL(tmp, url2.substring(3));
		} else {
			return url1 + url2;
		}

	}

	public void updateBrightness() {
		int b = Constants.getBrightness(this);
		// Brightness becomes the alpha of a black overlay drawn by frontView. For example, 10
		// gives "0a" and "#0a000000", which is nearly clear, and 128 gives "#80000000", which is
		// half-dark.
		String alpha = Integer.toHexString(b);
		if(alpha.length() < 2) {
			alpha = "0" + alpha;
		}
		frontView.setBackgroundColor(Color.parseColor("#" + alpha + "000000"));
	}

	public void setPageNumberLabel(int currentPageNum, int totalPageNum) {
		// %03d zero-pads both numbers, so page 7 of 120 shows as "007/120" between the prefix and
		// suffix strings.
		pageNum.setText(String.format("%s %03d/%03d %s",
						getString(R.string.epub_pagenum_prefix), currentPageNum,
						totalPageNum, getString(R.string.epub_pagenum_suffix)));
	}

	/**
	 * baseHref and completeHref are both set by each successful reloadWithHref.
	 */
	private String baseHref = "";

	private String completeHref = "";

	/**
	 * This map is static, so it keeps the last counted time per book ID across PageView instances
	 * for as long as the process lives.
	 */
	private static Map<String, Date> lastOpenDate = new HashMap<String, Date>();

	/**
	 * The page is 1-based, from 1 to the spine size after gotoPage's clamp. It stays 1 until
	 * onCreate restores the saved page.
	 */
	int currentPage = 1;

	int totalPageNum = 0;

	// コンテンツが暗号化されているか判定
	public boolean encrypted(String contents) {
		try {
			// Any text containing "html" counts as plain. If the check throws, the content is
			// treated as encrypted.
			return !contents.contains("html");
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	// パスワードから得たキーとのXORで復号
	public String decode(InputStream ins, String password) {
		String pass = "";
		try {
			// The stored password is passed through Cryptogram.decrypt_string first. If that
			// fails, the key material becomes empty.
			pass = Cryptogram.decrypt_string(password);
		} catch (Exception e) {
			pass = "";
		}

		password = pass;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String returnStr = "";

		try {
			int[] keys = getKey(password);
			BufferedInputStream reads = new BufferedInputStream(ins, 2048);

			int count = 0;
			while (true) {
				int b = reads.read();
				// Each byte is XORed with the key value at its position modulo the key length.
				// With a 4-character key, byte 5 uses keys[1].
				os.write(b ^ keys[count++ % keys.length]);
				if (b == -1)
					break;
			}
			reads.close();
			os.flush();
			os.close();

			// The decoded bytes become a string using the platform default charset.
			returnStr = os.toString();
		} catch (Exception e) {
			// Any failure ends the activity through the overridden finish and returns an empty
			// string.
			finish();
		}

		return returnStr;

	}

	private static int[] getKey(String pass) {
		char[] cPass = pass.toCharArray();
		// The key is the password's UTF-16 code units, taken one per int.
		int[] ret = new int[pass.length()];
		for (int i = 0; i < pass.length(); ++i) {
			ret[i] = cPass[i];
		}
		return ret;
	}
}
