/*
 * Loads images for ImageViews on one background thread, caching each image as a file and posting
 * the bitmap to the UI thread. Callers push requests onto a shared stack, newest first, and any
 * older request for the same ImageView is dropped. The worker waits on that stack, pops a request,
 * reads or downloads the file, and shows the bitmap only if the view's tag still equals the
 * request id. It then calls the request's callback from the worker thread, but only with a
 * non-null bitmap.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.zenvator.api.API;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.Loading;
import com.zenvator.unit.Device;
import com.zenvator.utilities.NewAES;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public class ImageLoader {
	
	private static ImageLoader instance = null;
	
	/**
	 * 3 * 60 * 60 = 10,800 seconds, compared below as 10,800,000 ms against the cached file's age.
	 */
	private static int IMAGE_BUFFER_SECONDS = 3 * 60 * 60;
	
    /**
     * Shared between callers and the worker. Every push, pop and removal locks on it, and it is
     * also the monitor the worker waits on.
     */
    Stack<ImageToLoad> imagesToLoad = new Stack<ImageToLoad>();
    ImagesLoaderThread imageLoaderThread = new ImagesLoaderThread();
	
    Handler handler;
    
	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}
	
    private ImageLoader() {
    	
    	imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
    	imageLoaderThread.start();
    }
	
	/**
	 * The id, NewAES.toHex of the URL, names the cache file and is set as the view's tag, which
	 * the worker checks before displaying.
	 */
	public void displayOtherImage(String url, ImageView iv, ImageLoaderCallback cb) {
		
		String id = NewAES.toHex(url);
		String path = Device.cacheDir(Enumeration.ResourceType.others) + id;
		iv.setTag(id);
		displayImage(id, url, path, iv, cb);	
	}
	
	public void displayImage(String id, String link, String path, ImageView holder) {
		displayImage(id, link, path, holder, false, null);
	}
	public void displayImage(String id, String link, String path, ImageView holder, ImageLoaderCallback callback) {
		displayImage(id, link, path, holder, false, callback);
	}
	public void displayImage(String id, String link, String path, ImageView holder, boolean shouldRefreshBuffer) {
		displayImage(id, link, path, holder, shouldRefreshBuffer, null);
	}
	/**
	 * The other overloads do not set the tag, so their callers must tag the view with id
	 * beforehand or the result is never shown. Removing older entries for the same view means only
	 * each view's latest image loads, and notifyAll wakes the waiting worker.
	 */
	public void displayImage(String id, String link, String path, ImageView holder, boolean shouldRefreshBuffer, ImageLoaderCallback callback) {
		
		ImageToLoad p = new ImageToLoad(id, link, path, holder, shouldRefreshBuffer, callback);
		synchronized(imagesToLoad) {
			for(int i=0;i<imagesToLoad.size();i++) {
				if(imagesToLoad.get(i).imageView == holder) {
					imagesToLoad.remove(i);
					i--;
				}
			}
		
			imagesToLoad.push(p);
			imagesToLoad.notifyAll();
		}
	}
	
	
	// Task for the queue
	private class ImageToLoad
	{
		public String id;
		public String link;
		public String path;
		public ImageView imageView;
		public boolean shouldRefreshBuffer;
		public int loadingImageRes;
		public ImageLoaderCallback callback;
		public ImageToLoad(String id, String link, String path, ImageView i, boolean _shouldRefreshBuffer, ImageLoaderCallback callback) {
			this(id, link, path, i, _shouldRefreshBuffer, -1, callback);
		}
		public ImageToLoad(String id, String link, String path, ImageView i, boolean _shouldRefreshBuffer, int _loadingImageRes,ImageLoaderCallback callback) {
			this.id = id;
			this.link = link;
			this.path = path;
			imageView = i;
			this.shouldRefreshBuffer = _shouldRefreshBuffer;
			this.callback = callback;
			this.loadingImageRes = _loadingImageRes;
		}
	}
	
	class ImagesLoaderThread extends Thread {
		public void run() {
			try {
				while(true) {					
					synchronized(imagesToLoad) {
						if(imagesToLoad.size()==0)
							imagesToLoad.wait();
					}
						boolean impatient = false;
						if(imagesToLoad.size()>0) {
							ImageToLoad photoToLoad;
							synchronized(imagesToLoad) {
								photoToLoad = imagesToLoad.pop();
							}
							
							Bitmap bmp = getBitmap(photoToLoad);
							String s = (String)photoToLoad.imageView.getTag();
							// A mismatch means the view was bound to another image, or its tag was
							// cleared, while this one loaded. The bitmap is then discarded, and
							// impatient skips the pause below.
							if(s!=null && s.equals(photoToLoad.id)) {
								BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
								bd.id = photoToLoad.id;
								// An Activity context posts through runOnUiThread. Otherwise a
								// main-looper Handler is built once from
								// Loading.applicationContext, and while that context is null the
								// display is dropped.
								if (photoToLoad.imageView.getContext() instanceof Activity) {
									Activity a=(Activity)photoToLoad.imageView.getContext();
									a.runOnUiThread(bd);
								} else {
									if (handler == null && Loading.applicationContext != null) {
										handler = new Handler(Loading.applicationContext.getMainLooper());
									}
									if (handler != null)
										handler.post(bd);
								}
								if (photoToLoad.callback != null) {
									if (bmp != null)
										photoToLoad.callback.ImageDidLoaded(s, bmp, photoToLoad.imageView);
								}
							} else {
								impatient = true;
							}
						}
						// With four or more requests still waiting, the worker pauses 15 ms after
						// a displayed image. An interrupt during the pause is restored so the
						// check below ends the loop.
						if (!impatient && (imagesToLoad.size() < 2 || imagesToLoad.size() >= 4)) {
							if (imagesToLoad.size() >= 4) {
								try {
									Thread.sleep(15);
								} catch (Exception e) {
									Thread.currentThread().interrupt();
								}
							}
						}
					
					
					if(Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {};
		}
	}
	
    public void stopThread() {
    	imageLoaderThread.interrupt();
    }
    
	
	
    /**
     * Downloads when the file is missing or empty, when a refresh is requested and the file is
     * older than IMAGE_BUFFER_SECONDS, or when the cached file fails to decode. Any failed
     * download returns null.
     */
    private Bitmap getBitmap(ImageToLoad p) {
    	File file = new File(p.path);
    	if (file.exists() == false || file.length() == 0) {
    		// must get image
    		if (API.download(p.link, p.path) == Enumeration.Status.Success) {
    			return BitmapFactory.decodeFile(p.path);
    		} else {
    			return null;
    		}
    	} else {
    		// check IMAGE_BUFFER_SECONDS
    		Date d = new Date();
    		if (p.shouldRefreshBuffer && d.getTime() - file.lastModified() > IMAGE_BUFFER_SECONDS * 1000) {
    			if (API.download(p.link, p.path) == Enumeration.Status.Success) {
        			return BitmapFactory.decodeFile(p.path);
        		} else {
        			return null;
        		}
    		} else {
    			Bitmap image = BitmapFactory.decodeFile(p.path);
    			if (image == null) {
    				if (API.download(p.link, p.path) == Enumeration.Status.Success) {
            			return BitmapFactory.decodeFile(p.path);
            		} else {
            			return null;
            		}
    			} else
    				return image;
    		}
    	}
    	
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        String id;
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run()
        {
            // Rechecks the tag on the UI thread, since the view may have been bound to another
            // image between posting and running.
            if(bitmap!=null && (id==null || id.equals(imageView.getTag())))
            	imageView.setImageBitmap(bitmap);
        }
    }

    public interface ImageLoaderCallback {
    	public void ImageDidLoaded(String id, Bitmap bitmap, ImageView imageView);
    	public void ImageLoadFailed();
    }

}
