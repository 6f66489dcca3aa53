/*
 * Shows a text page of the book in a WebView, with buttons that move to the nearest earlier or
 * later text page and buttons that change text zoom. startLoadContentHandler loads the first
 * content 400 ms after onCreate. If ScrollViewer.shouldJump is set, it loads the text media on
 * page ScrollViewer.shouldJumpTo; otherwise it loads the path carried in the intent's action.
 * loadContent shows a file directly when its first line mentions html, and otherwise XOR-decodes
 * it with the book password and loads the resulting text. The page buttons also update
 * ScrollViewer's jump fields and the activity result, so the caller learns the last page reached.
 */
package com.zenvator.imgviewer.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.RichMedia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextWebView extends Activity {

	WebView wv;
	/**
	 * Page of the shown text; it starts from the PAGE extra and is the reference point for the
	 * previous and next searches.
	 */
	int currentPage = 0;

	Handler startLoadContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (ScrollViewer.shouldJump) {
            	// jump logic
        		currentPage = ScrollViewer.shouldJumpTo;
        		RichMedia theMedia = null;
        		for (RichMedia rm : Book.getInstance().rmContent) {
        			// If several text media share the page, the last one in rmContent wins; if
        			// none match, nothing is loaded.
        			if (rm.page == currentPage && rm.mediaType.equals("text")) {
        				theMedia = rm;
        			}
        		}
        		if (theMedia != null) {
        			loadContent(Book.getInstance().getTextWebPath(theMedia.path));
        		}
            } else {
            	// standard logic
            	String path = getIntent().getAction();
        		loadContent(path);
            }
        }
    };

	private static final String logTag = "ImageViewer";
	private static final String classTag = "TextWebView";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Requires the launching intent to carry extras; a missing PAGE key reads as 0.
		currentPage = getIntent().getExtras().getInt("PAGE");
		setContentView(R.layout.imgviewer_text_webview);
		wv = (WebView) findViewById(R.id.webView1);
		
		Button prevBtn = (Button) findViewById(R.id.prevBtn);
		Button nextBtn = (Button) findViewById(R.id.nextBtn);
		
		// Built-in zoom controls give pinch zoom alongside the zoomIn and zoomOut buttons, which
		// change text zoom instead.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		
		prevBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Go to the closest previous text page
				int lowestDiff = 0;
				RichMedia theMedia = null;
				for (RichMedia rm : Book.getInstance().rmContent) {
					if (rm.page < currentPage && rm.mediaType.equals("text")) {
						if (rm.page > lowestDiff) {
							lowestDiff = rm.page;
							theMedia = rm;
						}
					}
				}
				if (theMedia != null) {
					currentPage = theMedia.page;
					loadContent(Book.getInstance().getTextWebPath(theMedia.path));
					
					// Publishes the new page through ScrollViewer's static jump fields and the
					// result Intent; the activity stays open, so the caller gets the last page set
					// when it finishes.
					ScrollViewer.shouldJump = true;
					ScrollViewer.shouldJumpTo = currentPage;
					Intent intent = new Intent();
					intent.putExtra("change_page", true);
					intent.putExtra("page_num", currentPage);
					setResult(RESULT_OK, intent);
				}
			}

		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Go to next
				int upperDiff = 10000;
				RichMedia theMedia = null;
				for (RichMedia rm : Book.getInstance().rmContent) {
					if (rm.page > currentPage && rm.mediaType.equals("text")) {
						if (rm.page < upperDiff) {
							upperDiff = rm.page;
							theMedia = rm;
						}
					}
				}
				if (theMedia != null) {
					currentPage = theMedia.page;
					loadContent(Book.getInstance().getTextWebPath(theMedia.path));
					
					ScrollViewer.shouldJump = true;
					ScrollViewer.shouldJumpTo = currentPage;
					Intent intent = new Intent();
					intent.putExtra("change_page", true);
					intent.putExtra("page_num", currentPage);
					setResult(RESULT_OK, intent);
				}
			}

		});
		
		TextView zoomInBtn = (TextView) findViewById(R.id.zoomIn);
		TextView zoomOutBtn = (TextView) findViewById(R.id.zoomOut);

		zoomInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomIn(view);
			}
		});
		zoomOutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOut(view);
			}
		});
		
		// Sent with a 400 ms delay, so loading runs after onCreate returns, on the thread that
		// created this activity's handler.
		Message message = new Message();
		startLoadContentHandler.sendMessageDelayed(message, 400);
		
		SharedPreferences settings = getSharedPreferences("BOOKVIEW_TEXTWEB_VIEW",
				MODE_APPEND);
		// -1 means no zoom has been saved yet, so the WebView keeps its default text zoom.
		int prevZoomRatio = settings.getInt("ZOOM_RATIO", -1);
		if (prevZoomRatio != -1) {
			wv.getSettings().setTextZoom(prevZoomRatio);
		}
	}

	public void loadContent(String path) {
		if (encrypted(path)) {
			String text = decode(path);
			wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		} else {
			wv.loadUrl("file://" + path);
		}
	}

	// A file whose first line mentions "html" is plain; anything else, or an unreadable file, counts as encrypted
	public boolean encrypted(String path) {
		boolean encrypted = true;
		File contentFile = new File(path);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(contentFile)));
			// readLine returns null for an empty file, so contains throws; the catch below then
			// leaves the file counted as encrypted.
			String firstLine = reader.readLine();
			if (firstLine.contains("html")) {
				encrypted = false;
			}
		} catch (Exception e) {
			Log.e("ImageViewer", "TextWebView : " + e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return encrypted;
	}

	/**
	 * Each byte of the file is XORed with the password's character codes in turn, cycling through
	 * them, e.g. with a 4-character password byte 5 uses key[1]. On any failure the error is
	 * logged, the activity is finished, and no decoded text is returned.
	 */
	public String decode(String path) {
		Log.v(logTag, classTag + ": decode @ " + path);
			
		String decrypted_string="";
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			//Get the key of the encrypted file
			int[] key = getKey(Book.getInstance().getPassword(this));
			
			//Open an input stream with the encrypted file	
			File xmlfile = new File(path);
			BufferedInputStream xmlfileBis = new BufferedInputStream(
				new FileInputStream(xmlfile), 2048);
			
			//Declarations
			int index=0;
			int element=0;
			
			//While we are not at the end of the file
			while ((element = xmlfileBis.read()) != -1) {
				//Write the correct value in the ByteArrayOutputStream
				buffer.write(element ^ key[(index++)%key.length]);
			}
			
			//Close the stream and write the string containing the decoded xml
			xmlfileBis.close();
			buffer.flush();
			buffer.close();
			// toString() turns the bytes into text with the platform default charset.
			String decoded = buffer.toString();
			decrypted_string=decoded;
		} catch (Exception e) {
			Log.e(logTag, e.toString());
			finish();
		}

		return decrypted_string;
	}

	/**
	 * Reads the whole file into a buffer sized from its length and inserts a style that turns off
	 * text selection after every "<head>" tag.
	 */
	public String readFile(String path) {
		File file = new File(path);
		byte space[] = new byte[(int) file.length()];
		BufferedInputStream bufread = null;

		try {
			bufread = new BufferedInputStream(new FileInputStream(path));
			bufread.read(space);
		} catch (IOException e1) {
			Log.e("ImageViewer",
					"TextWebView: readFile error[" + path + "]", e1);
		} finally {
			if (bufread != null) {
				try {
					bufread.close();
				} catch (IOException e) {
				}
			}
		}
		String stringFile = new String(space);
		String head = new String("<head>");
		String headWithChanges = "<head><style TYPE=\"text/css\"> * {-webkit-user-select: none;}</style>";
		String newStringFile = stringFile.replace(head, headWithChanges);

		return newStringFile;
	}

	/**
	 * Each password character becomes one key entry holding its UTF-16 code, so the key length
	 * equals the password length.
	 */
	private static int[] getKey(final String password) {
		char[] chars = password.toCharArray();
		int[] key = new int[password.length()];
		for (int i = 0; i < password.length(); i++) {
			key[i] = chars[i];
		}
		return key;
	}
	
	/**
	 * Raises text zoom by 20 percentage points, e.g. 100 to 120, and saves it under ZOOM_RATIO for
	 * onCreate to restore.
	 */
	public void zoomIn(View view) {
		float currentZoom = wv.getSettings().getTextZoom();
		wv.getSettings().setTextZoom((int) currentZoom + 20);
		
		SharedPreferences savePageSettings = getSharedPreferences("BOOKVIEW_TEXTWEB_VIEW", MODE_APPEND);
		SharedPreferences.Editor spPageEditor = savePageSettings.edit();
		spPageEditor.putInt("ZOOM_RATIO", (int) wv.getSettings().getTextZoom());
		spPageEditor.commit();
	}
	
	/**
	 * Lowers text zoom by 20 percentage points, e.g. 100 to 80, and saves it the same way as
	 * zoomIn.
	 */
	public void zoomOut(View view) {
		float currentZoom = wv.getSettings().getTextZoom();
		wv.getSettings().setTextZoom((int) currentZoom - 20);
		
		SharedPreferences savePageSettings = getSharedPreferences("BOOKVIEW_TEXTWEB_VIEW", MODE_APPEND);
		SharedPreferences.Editor spPageEditor = savePageSettings.edit();
		spPageEditor.putInt("ZOOM_RATIO", (int) wv.getSettings().getTextZoom());
		spPageEditor.commit();
	}

}
