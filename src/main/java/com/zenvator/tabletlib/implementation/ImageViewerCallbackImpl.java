/*
 * Supplies the image viewer with host-app services through a lazily created singleton that stores
 * itself in Book.getInstance().callback when constructed. The bookmark, book-info, view-count and
 * statistics methods follow the other viewer callbacks, opening a BookmarkDB for each call and
 * delegating to ViewStatistics and API. The share methods set Env.book and open Sharing with a
 * PREACTION extra. postPage encodes the book page link as a QR code and shows it in a full-screen
 * dialog with a button that opens the link in a browser.
 */
package com.zenvator.tabletlib.implementation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvator.api.API;
import com.zenvator.bookmark.AddBookmarkView;
import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.utilities.ImageViewerCallback;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.Sharing;
import com.zenvator.tabletlib.Tutorial;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ViewStatistics;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.EnumMap;
import java.util.Map;

public class ImageViewerCallbackImpl implements ImageViewerCallback {

	private static ImageViewerCallbackImpl _instance; 
	
	public static ImageViewerCallbackImpl getInstance(){
		if(_instance == null){
			_instance = new ImageViewerCallbackImpl();
		}
		return _instance;
	}

	private ImageViewerCallbackImpl(){
		Book.getInstance().callback = this;
	}

	@Override
	public boolean isDeepColor() {
		return true;
	}

	@Override
	public int getViewerNoImgResID() {
		return 0;
	}

	@Override
	public int getViewerLogoResID() {
		return 0;
	}


	@Override
	public boolean isBookmarked(Activity activity, String bookID, int pageNum) {
		// Declared outside the try so that finally can close it; any exception from close is
		// swallowed.
		BookmarkDB db = null;
		try{
			db = new BookmarkDB(activity);
			BookMark b = db.getBookmark(activity, bookID, pageNum);
			if(b!=null){return true;}
			else{return false;}
		}
		finally{try{db.close();}
		catch(Exception e){}
		}
	}

	@Override
	public boolean canShowBookmark() {
		return true;
	}
	
	@Override
	public boolean canShowBookInfo() {
		return true;
	}

	@Override
	public boolean canShare() {
		return true;
	}

	@Override
	public String getPostDataForWebView() {
		// Both username and ID must be non-null and non-empty, or the empty string is returned.
		// The username is percent-encoded and the ID is appended as is, e.g. name a b with ID 7
		// gives 24reader_user_name=a%20b&24reader_user_id=7.
		if(User.getUsername()!=null && User.getUserID()!=null && 
			User.getUsername().length()>0 && User.getUserID().length()>0){
			return "24reader_user_name="+Uri.encode(User.getUsername())+
			"&24reader_user_id="+User.getUserID();
		}else{return "";}
	}

	@Override
	public void startShare(String bookID, Activity activity) {
		Intent i = new Intent(activity, Sharing.class);
		activity.startActivity(i);
	}

	@Override
	public void showBookInfo(String bookID, Activity activity) {
		Intent i = new Intent(activity, BookDetailsV3.class);
		i.putExtra("READONLY", true);
		activity.startActivity(i);
		ActionLogger.logGetBookDetail(bookID, ActionLogger.Source.IN_BOOK, activity);
	}

	@Override
	public String getBaseDir() {
		return Device.baseDir();
	}

	@Override
	public boolean sendViewCount(String bookID, int count) {
		// Logs the book and count first, then maps only a Success status to true.
		Log.v(com.zenvator.config.Constants.logTag, "sendViewCount : bookID("+bookID+") , count("+count+")");
		return (API.sendViewCount(bookID, count, new APIResult()) == Enumeration.Status.Success);


	}

	@Override
	public void bookmark(String bookID, int pageNum, Activity activity) {
		BookmarkDB db = null;
		try{
			db = new BookmarkDB(activity);
			BookMark b = db.getBookmark(activity, bookID, pageNum);
			Intent intent = new Intent(activity, AddBookmarkView.class);
			intent.putExtra("bookID", bookID);
			intent.putExtra("pageNum", pageNum);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// The edit flag is set only when a bookmark already exists for this book and page.
			if(b!=null){
				intent.putExtra("IS_EDIT_PAGE", true);
			}
			activity.startActivityForResult(intent,BookmarkManager.bookmarkResult);
		}
		finally{try{db.close();}
		catch(Exception e){}
		}
	}
	
	@Override
	public void viewStatSendCounts() {
		ViewStatistics.getInstance().sendCounts();
	}

	@Override
	public void viewStatResetCurrentBookStatistic(String bookID) {
		ViewStatistics.getInstance().resetCurrentBookStatistic(bookID);
	}

	@Override
	public void viewStatStartBookStatisic(String bookID) {
		ViewStatistics.getInstance().startBookStatisic(bookID);
	}

	@Override
	public void viewStatAddCount(String bookID) {
		ViewStatistics.getInstance().addCount(bookID);
	}

	@Override
	public long viewStatCountInterval() {
		return ViewStatistics.getInstance().countInterval;
	}

	@Override
	public boolean postFacebook(String bookID, Activity activity) {
		// Env.book is replaced, holding only the book ID and an empty second value, before Sharing
		// starts so that it is in place when that screen opens. PREACTION names the chosen
		// service.
		Env.book = new com.zenvator.unit.Book(bookID, "");
		Intent i = new Intent(activity, Sharing.class);
		i.putExtra("PREACTION", "FACEBOOK");
		activity.startActivity(i);
		return true;
	}

	@Override
	public boolean postTwitter(String bookID, Activity activity) {
		Env.book = new com.zenvator.unit.Book(bookID, "");
		Intent i = new Intent(activity, Sharing.class);
		i.putExtra("PREACTION", "TWITTER");
		activity.startActivity(i);
		return false;
	}

	@Override
	public boolean postEmail(String bookID, Activity activity) {
		Env.book = new com.zenvator.unit.Book(bookID, "");
		Intent i = new Intent(activity, Sharing.class);
		i.putExtra("PREACTION", "EMAIL");
		activity.startActivity(i);
		return false;
	}

	@Override
	public boolean postPage(final String bookID, final int pageNum, final Activity activity) {

		// The book ID forms the path and the page number goes into the page parameter, e.g. book
		// B1, page 5 ends in B1?sharing=true&page=5.
		final String shareBookPageLink = 
			"http://www.ebookstore.example/"+bookID+"?sharing=true&page="+pageNum;

		try{
			// The side length is 80% of the smaller screen dimension, e.g. 1280x800 gives
			// (int)(800*0.8f)=640 pixels square.
			int qrSize=(int) (Math.min(Device.getUpdateWidth(activity),
				Device.getUpdateHeight(activity)) * 0.8f);
			QRCodeWriter writer = new QRCodeWriter();
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// The UTF-8 hint controls how non-ASCII characters in the book ID are encoded into the
			// code.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

			BitMatrix bitMatrix = writer.encode(shareBookPageLink, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);

			// Width and height are read back from the matrix rather than taken from qrSize,
			// because the encoder can return a larger matrix when the requested size is too small
			// for the code.
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			int[] pixels = new int[w * h];

			// Fills row by row: pixel (x, y) sits at y*w+x, black for set modules and white
			// otherwise, which matches the stride w given to setPixels.
			for (int y = 0; y < h; y++) {
				int offset = y * w;
				for (int x = 0; x < w; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? 
						Color.BLACK : Color.WHITE;
				}
			}
			Bitmap qrcodeBitmap;
			qrcodeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			qrcodeBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			
			LayoutInflater LI = LayoutInflater.from(activity);
			// Inflated with a null parent because the view becomes the dialog's entire content.
			View v = LI.inflate(R.layout.share_book,null);
			ImageView qrcode_img = (ImageView) v.findViewById(R.id.qrcode_img);
			TextView qrcode_link = (TextView) v.findViewById(R.id.qrcode_link);
			View invisible_view = v.findViewById(R.id.invisible_view);
			Button qrcode_go = (Button) v.findViewById(R.id.qrcode_go);
			qrcode_img.setImageBitmap(qrcodeBitmap);

			qrcode_link.setText(shareBookPageLink);
			// setKeyListener(null) blocks key input, so the link can be selected and copied but
			// not edited.
			qrcode_link.setTextIsSelectable(true);
			qrcode_link.setKeyListener(null);

			qrcode_go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the final locals captured from postPage and opens the link in whatever
					// app handles ACTION_VIEW for it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareBookPageLink));
					activity.startActivity(browserIntent);
				}
			});

			Dialog	d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The transparent window background lets only the inflated layout draw over the
			// full-screen theme.
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



			d.setContentView(v);
			d.setCancelable(true);
			d.show();
			// Runs after show so that focus lands on invisible_view rather than on the link text
			// or button.
			invisible_view.requestFocus();

			return true;

		}catch (Exception e) {
			Log.v(com.zenvator.config.Constants.logTag, e.getMessage(), e); 
			return false;
		}
	}

	@Override
	public boolean shouldDisplayShareDocking() {
		return true;
	}
	
	@Override
	public void restartViewer(Intent i, Activity activity){
		activity.startActivity(i);
		// After the new viewer starts, pushToTop is called on any tutorial currently displayed.
		if(Tutorial.currentDisplayingTutorial != null){
			Tutorial.currentDisplayingTutorial.pushToTop();
		}
	}
}
