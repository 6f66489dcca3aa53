/*
 * Runs book downloads one at a time from a static queue that callers fill through addDownload or
 * addDownloadList, which also start the service. onStartCommand hands off to
 * startDownloadNextFile, which starts a DownloadThread for the first queued book that is not
 * paused. That thread fetches each fragment through download, stores or extracts it, records the
 * book, then clears isDownloading and calls startDownloadNextFile again so the queue keeps
 * draining. Progress, completion and failure go out as broadcasts with the DOWNLOAD_SERVICE_KEY
 * action, and pausing works by listing the book ID in paused, which the read loop checks after
 * each chunk.
 */
package com.zenvator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.FullScreenAdv;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.BookUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
	public DownloadService() {

	}

	private static final String classTag = "DownloadService";

	/**
	 * Books stay here until their DownloadThread succeeds or fails, so paused books remain listed;
	 * the copy-on-write list lets callers iterate it while a download thread removes entries,
	 * without a ConcurrentModificationException.
	 */
	private static List<Book> downloading = new CopyOnWriteArrayList<Book>(); // book queue wait for download
	/**
	 * Holds book IDs; pause can add the same ID twice, and List.remove in resume drops only one
	 * copy, so such a book stays paused.
	 */
	private static List<String> paused = new CopyOnWriteArrayList<String>(); // paused book queue
	/**
	 * Set before a DownloadThread starts and cleared by that thread just before it asks for the
	 * next book, so only one download runs at a time.
	 */
	private static volatile boolean isDownloading = false;
	private static volatile String downloadingBookID = "";

	@Override
	public void onCreate() {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, "DownloadService: onCreate()");
		}
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// A running download calls startDownloadNextFile itself when it ends, so while busy a new
		// start request only needs the new book to sit in the queue.
		if (isDownloading)
			return Service.START_NOT_STICKY;

		if (Constants.keepLog) {
			Log.v(Constants.logTag, "DownloadService: onStartCommand() - StartID: " + startID);
		}
		startDownloadNextFile();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Synchronized on the service so two callers cannot both see isDownloading false and start two
	 * threads. Example: with queue [A, B] and A paused, B starts and its ID is recorded; if both
	 * are paused, the flag and ID are reset and nothing runs until resume starts the service
	 * again.
	 */
	private synchronized void startDownloadNextFile() {
		if (isDownloading)
			return;
		// Stops when the queue is empty or every queued book is paused.
		if (downloading.size() <= 0) {
			Log.e(Constants.logTag, "DownloadService: ERROR - downloading queue <= 0");
			isDownloading = false;
			downloadingBookID = "";
			return;
		}

		// start the next book which is not paused
		for (int i = 0; i < downloading.size(); i++) {
			Book bookNeedDownloading = downloading.get(i);
			if (!isPaused(bookNeedDownloading.bookID)) {
				isDownloading = true;
				DownloadThread th = new DownloadThread(bookNeedDownloading);
				th.start();
				downloadingBookID = bookNeedDownloading.bookID;
				return;
			}
		}
		isDownloading = false;
		downloadingBookID = "";
	}

	/**
	 * Returns the live queue, not a copy, so changes made by callers affect what gets downloaded.
	 */
	public static List<Book> getDownloading() {
		return downloading;
	}

	public static List<String> getPaused() {
		return paused;
	}

	public static String getDownloadingBookID() {
		return downloadingBookID;
	}

	public static boolean isDownloading() {
		return isDownloading;
	}

	/**
	 * True for any queued book, including paused ones and ones not yet started, not only the
	 * active one.
	 */
	public static boolean isDownloading(final String bookID) {
		for (Book b : downloading) {
			if (b.bookID.equals(bookID)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPaused(String bookID) {
		return paused.contains(bookID);
	}

	/**
	 * Only marks the book; the read loop in download sees the ID after its next chunk and returns
	 * User_Exit.
	 */
	public static void pause(String bookID) {
		paused.add(bookID);
	}

	/**
	 * Starting the service runs onStartCommand, which returns at once if another book is active;
	 * the resumed book is then picked up when that one ends.
	 */
	public static void resume(String bookID, Context context) {
		paused.remove(bookID);

		Intent downloadServiceIntent = new Intent(context, DownloadService.class);
		context.startService(downloadServiceIntent);
	}

	/**
	 * The book is queued before startService so startDownloadNextFile can find it; the full-screen
	 * ad is skipped while one is already showing.
	 */
	public static void addDownload(Book b, Context context, int downloadFrom) {
		b.setDownloadingSource(downloadFrom);
		downloading.add(b);
		Intent downloadServiceIntent = new Intent(context, DownloadService.class);
		context.startService(downloadServiceIntent);

		b.state = Enumeration.BookState.Downloading;
		if (AdvertisementManager.getInstance().getConfig().isFullscreenAdvEnable()
					&& AdvertisementManager.getInstance().getConfig().isFullAdvBookDownload()
					&& !FullScreenAdv.isShowingAdv()) {
			Intent fullScreenAdv = new Intent(context, FullScreenAdv.class);
			FullScreenAdv.setNextIntent(null);
			context.startActivity(fullScreenAdv); // show fullscreen ad first
		}
	}

	/**
	 * Queues every book before a single startService call, so this call launches at most one ad
	 * for the whole list.
	 */
	public static void addDownloadList(List<Book> bl, Context context, int downloadFrom) {
		for (Book b : bl) {
			b.setDownloadingSource(downloadFrom);
			downloading.add(b);
			b.state = Enumeration.BookState.Downloading;
		}
		Intent downloadServiceIntent = new Intent(context, DownloadService.class);
		context.startService(downloadServiceIntent);
		if (AdvertisementManager.getInstance().getConfig().isFullscreenAdvEnable()
					&& AdvertisementManager.getInstance().getConfig().isFullAdvBookDownload()
					&& !FullScreenAdv.isShowingAdv()) {
			Intent fullScreenAdv = new Intent(context, FullScreenAdv.class);
			FullScreenAdv.setNextIntent(null);
			context.startActivity(fullScreenAdv); // show fullscreen ad first
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.e(Constants.DOWNLOAD_SERVICE_KEY, "onBind");
		return null;
	}

	/**
	 * Downloads one fragment into a temporary file whose name has a leading underscore, resuming
	 * from its length if it exists, and renames it to the final name only when the stream ends.
	 * Returns Connection_Error with no stream, User_Exit on pause, IO_Error on any exception,
	 * otherwise Success.
	 */
	public Enumeration.Status download(String bookId, Book.Fragment fragment, long totalLenAllFiles, long lastLenAllFiles,
				long length2Skip) {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, "DownloadService: download() @ " + bookId + ":" + fragment.link + ", "
						+ lastLenAllFiles + "/" + totalLenAllFiles);
		}

		final String newURL = fragment.link;

		File f = new File(Device.bookDir() + "_" + bookId + "_" + fragment.fragmentID);

		RandomAccessFile raf = null;
		InputStream is = null;
		HttpURLConnection con = null;
		try {

			String fragmentLink = newURL;
			// Links are switched to https before connecting: the one listed host maps to its https
			// counterpart, and any other plain http link just has its scheme replaced.
			if (fragmentLink.startsWith("http://hot.input.books.example")) {
				fragmentLink = fragmentLink.replaceFirst("http://hot.input.books.example", "https://hotinput.books.example");
			}
			if (!(fragmentLink.startsWith("https")) && fragmentLink.startsWith("http")) {
				fragmentLink = fragmentLink.replaceFirst("http", "https");
			}

			java.net.URL url = new java.net.URL(fragmentLink);

			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(40 * 1000);
			con.setReadTimeout(30 * 1000);
			// The Range header asks the server only for bytes after those already saved; a
			// 400-byte partial file sends bytes=400-.
			if (f.exists()) {
				// resume a partly downloaded fragment
				con.setAllowUserInteraction(true);
				con.setRequestProperty("Range", "bytes=" + f.length() + "-");
			}
			is = con.getInputStream();

			long Size = con.getContentLength();

			for (String header : con.getHeaderFields().keySet()) {
				String l = String.valueOf(con.getHeaderFields().get(header));
				Log.e(Constants.logTag, "DownloadService: key[" + header + "], value[" + l + "]");
			}

			// read the output from the server
			if (null == is) {
				Log.e(Constants.logTag, "DownloadService: Connection_Error, content-length: " + Size);
				return Enumeration.Status.Connection_Error;
			} else {

				long offset = 0;
				String range = con.getHeaderField("content-range");

				// A server honouring Range replies with a content-range such as bytes
				// 400-999/1000; dropping the first six characters and splitting on '-' gives
				// offset 400. Without that header the whole body was sent, so the partial file is
				// deleted and writing restarts at 0.
				if (range != null) {
					range = range.substring("bytes=".length());
					String[] ss = range.split("-");
					offset = Long.valueOf(ss[0]);

				} else if (f.exists()) {
					f.delete();
				}
				// getContentLength counts only this response, so the offset is added back; with
				// offset 400 and 600 bytes sent, totalLen is 1000 and curLen starts at 400.
				long totalLen = offset + con.getContentLength();
				long curLen = offset;

				raf = new RandomAccessFile(f, "rw");
				raf.seek(offset);

				byte data[] = new byte[1420];
				int progressIter = 0;
				int len = 0;

				while ((len = is.read(data)) > 0) {

					raf.write(data, 0, len);
					curLen += (long) len;

					// Broadcasts on the first chunk and then every 200 chunks, at most 284,000
					// bytes apart with the 1420-byte buffer. Example: progressLen 500 of totalLen
					// 1000 gives progress 50.
					if ((progressIter % 200) == 0) {
						long progressLen = lastLenAllFiles + curLen;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Constants.DOWNLOAD_SERVICE_KEY);
						broadcastIntent.putExtra("bookID", bookId);
						broadcastIntent.putExtra("progress", (int) (((100 * progressLen)) / (totalLen * 1.0f)));
						broadcastIntent.putExtra("totalLen", totalLen);
						broadcastIntent.putExtra("curLen", progressLen);
						sendBroadcast(broadcastIntent);
					}

					// Checked after each chunk is written, so on pause the temporary file keeps
					// everything read so far and a later call resumes from its length.
					if (!paused.isEmpty() && paused.contains(bookId)) {
						Log.e(Constants.logTag, "DownloadServiceUser_Exit");
						return Enumeration.Status.User_Exit;
					}

					progressIter += 1;
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Constants.DOWNLOAD_SERVICE_KEY);
				broadcastIntent.putExtra("bookID", bookId);
				broadcastIntent.putExtra("progress", 100);
				broadcastIntent.putExtra("totalLen", totalLen);
				broadcastIntent.putExtra("curLen", lastLenAllFiles + curLen);
				sendBroadcast(broadcastIntent);


				raf.close();
				is.close();

				con.disconnect();


				// if success, renamed to a completed fragment
				f.renameTo(new File(Device.bookDir() + bookId + "_" + fragment.fragmentID));

			}

		} catch (Exception e) {
			// Any failure, such as a malformed link, a timeout or an HTTP error status thrown by
			// getInputStream, returns IO_Error and leaves whatever temporary file exists for a
			// later attempt.
			Log.e(Constants.logTag, e.toString());
			return Enumeration.Status.IO_Error;
		} finally {
			// Also runs after the explicit closes on success; any exception from closing a second
			// time is ignored.
			try { if (raf != null) raf.close(); } catch (Exception ex) { }
			try { if (is != null) is.close(); } catch (Exception ex) { }
			if (con != null) con.disconnect();
		}

		return Enumeration.Status.Success;
	}

	/**
	 * Downloads all fragments of one book in order on its own thread; after a download starts only
	 * this thread clears isDownloading, so each exit path ends by calling startDownloadNextFile or
	 * the queue would stall.
	 */
	class DownloadThread extends Thread {
		Book book;

		public DownloadThread(Book b) {
			book = b;
		}

		/**
		 * Drops the book from the queue, sets its state to View, broadcasts failure=true, posts
		 * notification 9999 (each failure replaces the last one) and moves on to the next queued
		 * book.
		 */
		public void handleDownloadError() {
			Log.e(Constants.logTag, book.bookID + " download ERROR here");
			book.state = Enumeration.BookState.View;
			downloading.remove(book);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Constants.DOWNLOAD_SERVICE_KEY);
			broadcastIntent.putExtra("bookID", book.bookID);
			broadcastIntent.putExtra("failure", true);
			sendBroadcast(broadcastIntent);

			NotificationManager notificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
			CharSequence notificationTitle = getText(R.string.network_book_download);
			long notificationTime = System.currentTimeMillis();
			Context context = getApplicationContext();
			CharSequence contentTitle = getText(R.string.network_download_fail);
			String contentDesc = String.format(getString(R.string.network_book_download_fail), book.title);

			Intent notificationIntent = new Intent(DownloadService.this, Constants.loadingClass);
			PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);

			Notification.Builder notifBuilder = new Notification.Builder(context);
			notifBuilder.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(contentTitle)
						.setContentText(contentDesc)
						.setContentIntent(contentIntent);
			notificationManager.notify(9999, notifBuilder.build());

			isDownloading = false;
			startDownloadNextFile();
		}

		@Override
		public void run() {
			final String bookID = book.bookID;

			// A book with an empty title gets its info fetched first; the title feeds the failure
			// notification text.
			if (book.title.length() == 0) {
				book.getInfo(new SNSmsg("1"), DownloadService.this);
			}

			book.downloadCover(Enumeration.ResourceType.cover_l);
			boolean result = book.getDownloadInfo();
			if (!result) {
				handleDownloadError();
				return;
			}

			int bookType = Integer.parseInt(book.fragment.get(0).viewerType);

			Enumeration.Status status = Enumeration.Status.IO_Error;

			// for e-pub book, download the whole file with the id length
			List<Book.Fragment> frList = book.fragment;
			long totalLenAllFiles = 0; // accumulate all fragments' size, get the total size for all fragment

			for (Book.Fragment fr : frList) {
				totalLenAllFiles += fr.fragmentSize; // calculate the fragment size
			}

			// lastLenAllFiles is 0 here, so each fragment's progress is measured against that
			// fragment alone; any non-success status ends the loop before later fragments are
			// fetched.
			for (Book.Fragment fr : frList) {
				status = download(bookID, fr, totalLenAllFiles / 100, 0, 0);
				if (status == Enumeration.Status.Success) {
					// Fragments with viewerType "2" are renamed to bookID/bookID.epub; all others are
					// extracted into the book directory.
					if (fr.viewerType.equals("2")) { // epub download
						File f2 = new File(Device.bookDir() + bookID + "_" + fr.fragmentID);
						File f3 = new File(Device.bookDir() + bookID + "/" + bookID + ".epub");
						f3.getParentFile().mkdirs();
						f2.renameTo(f3);
					} else {// extract all resources (Pic, HTML, res files) and put them into bookdirectory
						BookUtil.getInstance().extractFragment(bookID, fr); // extract this fragment
					}
				} else {
					// A paused book keeps its queue entry and state so resume can restart it; any
					// other failure goes through handleDownloadError.
					if (isPaused(bookID)) {
						isDownloading = false;
						startDownloadNextFile();
					} else {
						handleDownloadError();
					}

					return;
				}
			}

			// both Comic and e-book book have been put into db
			DB.insertBook(DownloadService.this, book);

			// common operations here for whatever kinds of books downloads completed
			book.state = Enumeration.BookState.OnDevice;

			// Removed only after the database insert, so isDownloading(bookID) stays true until
			// the book is stored.
			downloading.remove(book);

			API.updateStatus(book);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Constants.DOWNLOAD_SERVICE_KEY);
			broadcastIntent.putExtra("bookID", book.bookID);
			broadcastIntent.putExtra("complete", true);
			sendBroadcast(broadcastIntent);

			isDownloading = false;
			startDownloadNextFile();
		}
	}
}
