/*
 * Opens a book from static inputs set before launch, namely a folder prefix, a numeric book ID and
 * a password. It parses "<path><id>.epub" with epublib into Constants.book, records the ID in
 * Constants and takes open and close messages from the launching intent. It then shows the cover
 * and starts PageView, but only when the book has spine items and a table of contents.
 */
package com.zenvator.epub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.epub.util.Device;
import com.zenvator.epubreader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.siegmann.epublib.epub.EpubReader;

public class EpubReaderActivity extends Activity {
	
	/**
	 * These are joined directly as epubBookPath + bookID + ".epub", so the path needs its trailing
	 * separator. For example "/sdcard/books/" and "42" give "/sdcard/books/42.epub".
	 */
	public static String epubBookPath = "";
	public static String bookID = "";
	public static String epubPassword = "";
	
	TextView tv;
	EditText et;
	
	ImageView cover;
	/**
	 * These are read from the intent extras on each onCreate; PageView shows them in dialogs when
	 * it opens and closes.
	 */
	public static String openMsg, closeMsg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//シンプルデバイス初期化
        Device.init(this, true);
        
		setContentView(R.layout.epub_main);
        
        tv = (TextView)findViewById(R.id.textview);
        et = (EditText)findViewById(R.id.editText1);
        
        cover = (ImageView)findViewById(R.id.cover);
        
        try {
        	//ePUBファイルのパスを組み立てる
			String fileName = epubBookPath + bookID + ".epub";
	        File f = new File(fileName);
	        InputStream epubInputStream = new FileInputStream(f);
	        //ePUBハンドリング
	        try {
	        	// The parsed book goes into Constants.book, which PageView and totalPageNum read
	        	// for as long as the process runs.
	        	Constants.book = (new EpubReader()).readEpub(epubInputStream);
	        } finally {
	        	// The stream is closed even when parsing throws, and the IOException then reaches
	        	// the outer handler.
	        	epubInputStream.close();
	        }
	        // bookID must be numeric here. This call also clears the cached bookmark list so the
	        // new book's bookmarks get loaded.
	        Constants.setBookID(Integer.parseInt(bookID));
	        
	        Intent intent = getIntent();
	        openMsg = intent.getStringExtra("open_msg");
	        closeMsg = intent.getStringExtra("close_msg");
	        
			//　作者名出力
	        Log.i(Constants.logTag, "author(s): " + Constants.book.getMetadata().getAuthors());
	        //　タイトル出力
	        Log.i(Constants.logTag, "title: " + Constants.book.getTitle());
	        //　カバー画像出力
	       	if (Constants.book.getCoverImage() != null) {
	            	InputStream is = Constants.book.getCoverImage().getInputStream();		
	            	Bitmap bitmap = BitmapFactory.decodeStream(is);
	            	if (bitmap != null) {
	            		Log.i("epublib", "Coverimage is " + bitmap.getWidth() +  " by "+ bitmap.getHeight() + " pixels");
	            	}
	            	
	            	// decodeStream returns null for data it cannot decode, and passing null leaves
	            	// the cover view empty.
	            	this.cover.setImageBitmap(bitmap);
	        }
	       	
	       	// With no spine items or no TOC entries, the activity stays on this screen showing
	       	// only the cover.
	       	if(totalPageNum() > 0 && Constants.book.getTableOfContents().getTocReferences().size()>0) {
	       		//　ページビューに遷移
				Intent pageView = new Intent(this, PageView.class);
				startActivity(pageView);
	       	}
	       	
        } catch (IOException e) {
        	// A missing file or a failed parse is only logged, and the activity stays open without
        	// a book.
        	Log.e(Constants.logTag, e.getMessage(), e);
        }
    }
    
    /**
     * ePUB総ページ数取得
     */
    public static int totalPageNum() {    	
    	// A page is one spine item, so this number is also the upper bound gotoPage clamps to.
    	return Constants.book.getSpine().getSpineReferences().size();
    }
}
