/*
 * Lazily created singleton that loads page bitmaps on one background thread after a per-task
 * delay. Callers queue LoadImageTask objects, each holding a page, a preview flag, a due time and
 * a callback. The queue keeps at most one task per page and stays sorted by due time. Every 50 ms
 * the thread checks only the head task; once it is due, the thread loads the preview or full
 * content through Book, calls the callback on the loader thread and removes the task.
 */
package com.zenvator.imgviewer.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenvator.imgviewer.unit.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 載入影像缓衝管理器
 */
public class BookImageLoader {
	private static final String classTag = "BookImageLoader";
	
	private static BookImageLoader instance;
	private Context context;
	
	public static BookImageLoader getInstance() {
		if(instance == null)
			instance = new BookImageLoader();
		return instance;
	}
	
	/**
	 * The worker thread starts as soon as the singleton is created and keeps running until stop()
	 * is called.
	 */
	private BookImageLoader() { 
		imgQueueThread.start();
	}
	
	/**
	 * Sorts tasks by ascending due time, so the head of the queue is always the task that falls
	 * due first.
	 */
	private static Comparator<LoadImageTask> loadImageTaskComparator = new Comparator<LoadImageTask>() {
		public int compare(LoadImageTask lhs, LoadImageTask rhs) {
			return lhs.targetTime > rhs.targetTime ? 1 : (lhs.targetTime == rhs.targetTime ? 0 : -1);
		}
	};
	
	public void addLoadTask(LoadImageTask task) {
		imgQueueThread.addLoadTask(task);
	}
	
	public void removeLoadTask(int page) {
		imgQueueThread.removeLoadTask(page);
	}
	
	private LoadImageQueueThread imgQueueThread = new LoadImageQueueThread();
	
	private class LoadImageQueueThread extends Thread {
		private List<LoadImageTask> queue = new ArrayList<LoadImageTask>();
		private boolean stopThread = false;

		@Override
		public void run() {
			while(true) {
				try {
					// The whole load and the callback run while holding the queue lock. Adding or
					// removing tasks from other threads waits until the load finishes.
					synchronized(queue) {
						if(queue.size() > 0) {
							LoadImageTask task = queue.get(0);
							// time past the scheduled time
							long interval = new Date().getTime() - task.targetTime;
							// A task that is not yet due stays at the head, and later tasks wait
							// behind it. Because of the sort, those later tasks are never due
							// earlier.
							if(interval >= 0) {
								Bitmap bitmap;
								if(task.isPreview) {
									bitmap = Book.getInstance().getPreview(task.context, task.loadingPage);
								} else {
									bitmap = Book.getInstance().getContent(task.context, task.loadingPage, false);
								}
								if(task.callback != null) {
									task.callback.BookImageLoaderDidLoaded(bitmap, task);
								}
								queue.remove(task);
							}
						}
					}
					// Sets the polling pace, which also adds up to 50 ms of delay before a due
					// task starts. The stop flag is checked only after the sleep.
					Thread.sleep(50);
					
					if(this.stopThread) break;
				}
				catch(Exception e) {
					
				}
			}
		}
		
		/**
		 * Replaces any queued task for the same page, so the newest request for a page wins, then
		 * re-sorts the queue by due time.
		 */
		public void addLoadTask(LoadImageTask task) {
			synchronized(this.queue) {
				List<LoadImageTask> removeList = new ArrayList<LoadImageTask>();
				Log.v("ImageViewer", classTag + " - [BookImageLoader:addLoadTask] load quality image: " + task.loadingPage);
				//check if task is waiting
				for(LoadImageTask t : this.queue) {
					if(t.loadingPage == task.loadingPage) {	
						//remove task
						removeList.add(t);
						Log.v("ImageViewer", "[BookImageLoader:addLoadTask] remove page: " + t.loadingPage);
					}
				}
				for(LoadImageTask t : removeList) {
					this.queue.remove(t);
				}
				this.queue.add(task);
				Collections.sort(queue, loadImageTaskComparator);
			}
		}
		
		public void removeLoadTask(int page) {
			synchronized(this.queue) {
				// Stops after the first match, which also ends the iteration right after the list
				// is modified.
				for(LoadImageTask t : this.queue) {
					if(t.loadingPage == page) {
						this.queue.remove(t);
						Log.v("ImageViewer", classTag + " - [BookImageLoader:removeLoadTask] remove page: " + t.loadingPage);
						break;
					}
				}
			}
		}
		
		public void stopThread() {
			this.stopThread = true;
		}
	}
	
	public void stop() {
		imgQueueThread.stopThread();
	}
	
	
	public interface BookImageLoaderCallback {
		public void BookImageLoaderDidLoaded(Bitmap bitmap, LoadImageTask task);
	}
	
	/**
	 * Declared as an inner class, so it is created through a loader instance, for example
	 * getInstance().new LoadImageTask(...).
	 */
	public class LoadImageTask {
		/**
		 * 讀取影像的頁面
		 */
		public int loadingPage = 0;
		
		/**
		 * true: 預覽模式, 即小圖; false: 原圖
		 */
		public boolean isPreview = false;
		
		/**
		 * 排程讀取時間ms
		 */
		public long targetTime = 0;
		
		/**
		 * Context
		 */
		public Context context;
		
		/**
		 * 完成後調用的方法
		 */
		public BookImageLoaderCallback callback;
		
		public LoadImageTask(int page, boolean isPreview, int targetDelay, Context context, BookImageLoaderCallback callback) {
			this.loadingPage = page;
			this.isPreview = isPreview;
			// The due time is the current time in ms plus the delay. For example, a delay of 300
			// makes the task due 300 ms after construction.
			this.targetTime = new Date().getTime() + targetDelay;
			this.context = context;
			this.callback = callback;
		}
	}
}
