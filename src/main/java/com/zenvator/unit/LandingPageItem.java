/*
 * Holds one landing-page entry, with captions, URI, a total and a list of image base paths, and
 * loads one of those images into a view. loadImage turns a base path into a file link by suffix,
 * serves it from ImageUtil's cache when present and otherwise starts an asynchronous load that
 * fills the cache on success.
 */
package com.zenvator.unit;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zenvator.config.Enumeration.ResourceType;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.tabletlib.adapter.ImageLoader.ImageLoaderCallback;
import com.zenvator.utilities.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class LandingPageItem {

	private int id=0; // Item ID
	
	private int total=0;
	
	private String caption1="";
	
	private String caption2="";
	
	private String URI="";
	
	private List<String> imgPathList = new ArrayList<String>();

	private ImageLoader imgLoader = ImageLoader.getInstance();
	
	public String getCaption1() {
		return caption1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCaption1(String caption1) {
		this.caption1 = caption1;
	}


	public String getCaption2() {
		return caption2;
	}


	public void setCaption2(String caption2) {
		this.caption2 = caption2;
	}


	public String getURI() {
		return URI;
	}

	public void setURI(String uRI) {
		URI = uRI;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<String> getImgPathList() {
		return imgPathList;
	}

	public void setImgPathList(List<String> imgPathList) {
		this.imgPathList = imgPathList;
	}

	/**
	 * Returns true only when the bitmap was set synchronously from the cache; false means the
	 * index is past the end of the list or a background load was started, whose outcome arrives
	 * through callback, which may be null. A negative numInList throws from List.get.
	 */
	public boolean loadImage(final ImageView imgView, ResourceType type, final int numInList, final ImageLoaderCallback callback)
	{
		if(numInList >= imgPathList.size())
		{
			return false;
		}
		else
		{
			// The suffix follows the type: cover_m adds "_m.jpg", cover_l adds "_l.jpg", any other
			// type ".jpg"; e.g. base "a/17" with cover_m gives "a/17_m.jpg".
			String link = imgPathList.get(numInList) + ".jpg";
			
			if(type == ResourceType.cover_m)
			{
				link = imgPathList.get(numInList) + "_m.jpg";
			}
			else if(type == ResourceType.cover_l)
			{
				link = imgPathList.get(numInList) + "_l.jpg";
			}
			
			Bitmap img = ImageUtil.getCacheImage(link);
			
			if(img != null)
			{
				imgView.setImageBitmap(img);
				return true;
			}
			else
			{
				// Copied to a final local because the anonymous callback cannot capture link,
				// which is reassigned above.
				final String finalLink = link;
				imgLoader.displayOtherImage(finalLink, imgView, new ImageLoaderCallback()
				{
					@Override
					public void ImageLoadFailed()
					{
						if(callback != null)
						{
							callback.ImageLoadFailed();
						}
					}

					@Override
					public void ImageDidLoaded(String path, Bitmap img, ImageView imgView)
					{
						if(callback != null)
						{
							callback.ImageDidLoaded(path, img, imgView);
						}
						// Stores the loaded bitmap under the same link after forwarding it, so the
						// next loadImage for this entry and type hits the cache and returns true.
						ImageUtil.setCacheImage(finalLink, img);
					}
				});
				return false;
			}
		}
	}
	
}
