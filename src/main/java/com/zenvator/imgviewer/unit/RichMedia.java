/*
 * One media hotspot on a page image, holding its type, icon file names and a placement given as
 * fractions of the page bitmap. verify turns nulls into defaults and splits a comma-paired icon
 * path. getIcon and getIconSize pick the icon file from the media type and the current playback
 * state. drawOn paints that icon onto the page bitmap and returns a copy whose rectangle fits what
 * was drawn. reset clears the press count and repaints using the loadBur value saved by the last
 * drawOn.
 */
package com.zenvator.imgviewer.unit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.zenvator.imgviewer.R;

import java.io.File;

/**
 * Rich Media
 */
public class RichMedia {
	public int page = 0;
	/**
	 * verify puts this default back if it was set to null.
	 */
	public String trigger = "touch";
	public String mediaType = "";
	
	/**
	 * icon 的相對位置
	 */
	public float x = 0, y = 0;
	
	/**
	 * icon 的相對寬度
	 */
	public float w = 0;
	
	/**
	 * icon 的相對高度
	 */
	public float h = 0;
	
	/**
	 * 在原圖上放置icon後的縮放比率(相對於原圖)
	 */
	public float scaleX = 2.0f, scaleY = 2.0f;
	
	/**
	 * LU, CU, RU, LC, CC, RC, LD, CD, RD
	 */
	public String iconAlig = "";
	
	/**
	 * icon 檔
	 */
	public String iconPath = "";
	/**
	 * Used in place of iconPath while isPlaying() is true. verify fills it from the text after a
	 * comma in iconPath.
	 */
	public String iconPath2 = "";
	
	public String previewImg = "";
	
	public String path = "";
	/**
	 * For the animation type, getIcon and getIconSize read paths[0], so the array must be non-null
	 * for that type.
	 */
	public String[] paths;
	public int playbackCount = 0;
	
	/**
	 * 暫停語音後再回來是否從上次結束的地方繼續播放
	 */
	public boolean continuePlay;

	/**
	 * 內嵌影片時，在說明文字裡包含讀者名字，顯示出讀者個人化影片
	 */
	public boolean embedUsername = false;
	
	/**
	 * 視窗尺寸模式
	 */
	public boolean windowsMode = false;
	/**
	 * The copy constructor shares this object rather than creating a new one.
	 */
	public MediaImageAnimation mediaImageAnimation = new MediaImageAnimation();
	
	/**
	 * -1 means not yet pressed. press() counts up from there, and both the copy constructor and
	 * reset set it back to -1.
	 */
	public int pressed = -1;
	
	/**
	 * 若是bgm或bgm_ctrl，返回當前是否正在播放
	 */
	public boolean isPlaying() {
		// Only the two background-music types ask the shared AudioPlayer, using the path resolved
		// through Book. Every other type reports false.
		if(this.mediaType.equals("bgm") || this.mediaType.equals("bgm_ctrl")) {
			AudioPlayer audioPlayer = AudioPlayer.sharedInstance();
			return audioPlayer.isPlaying(Book.getInstance().getAudioPath(this.path));
		}
		return false;
	}
	
	public Point getIconSize(Resources resources) {
		
		String filePath = "";
		
		// Later checks override earlier ones. For example, a stream_video with previewImg "p.png"
		// uses "p.png" whatever its playback state.
		String iconFilename = !isPlaying() ? iconPath : iconPath2;
		if(this.mediaType.equals("animation") && this.paths[0] != null && this.paths[0].length() > 0)
			iconFilename = this.paths[0]; 
		if((this.mediaType.equals("stream_video") || this.mediaType.equals("embedded_video"))
				&& this.previewImg != null && this.previewImg.length() > 0)
			iconFilename = this.previewImg;
		filePath = Book.getInstance().getFolder() + "images/" + iconFilename;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image header, without decoding pixels. When the file is missing, the
		// decode is skipped and no size is read from disk.
		options.inJustDecodeBounds = true;
		if(new File(filePath).isFile()) {
			BitmapFactory.decodeFile(filePath, options);
		}		
		return new Point(options.outWidth, options.outHeight);
	}
	
	/**
	 * 取得icon
	 */
	public Bitmap getIcon(Resources resources) {
		String filePath = "";
		
		String iconFilename = !isPlaying() ? iconPath : iconPath2;
		if(this.mediaType.equals("animation") && this.paths[0] != null && this.paths[0].length() > 0)
			iconFilename = this.paths[0]; 
		if((this.mediaType.equals("stream_video") || this.mediaType.equals("embedded_video"))
				&& this.previewImg != null && this.previewImg.length() > 0)
			iconFilename = this.previewImg;
		filePath = Book.getInstance().getFolder() + "images/" + iconFilename;
		Bitmap bitmap = null;		
		Log.v("ImageViewer", "RichMedia filePath: " + filePath);
		if(new File(filePath).isFile()) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}	
		
		// Covers both a missing file and a file that BitmapFactory could not decode.
		if(bitmap == null) {			
			Log.e("ImageViewer", "Use default icon");
			bitmap = getDefaultIcon(resources);
		}
		
		return bitmap;

	}
	
	/**
	 * Picks a bundled drawable for each media type. bgm and bgm_ctrl swap between the on and off
	 * music icons depending on playback state, and unknown types get the none icon.
	 */
	private Bitmap getDefaultIcon(Resources resources) {
		if(mediaType.equals("image"))
			return ((BitmapDrawable)resources.getDrawable(R.drawable.viewer_touch_trigger_none_icon)).getBitmap();
		else if(mediaType.equals("text"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_text_icon);
		else if(mediaType.equals("link"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_link_icon);
		else if(mediaType.equals("sfx"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_music_on_icon);
		else if(mediaType.equals("bgm"))
			return BitmapFactory.decodeResource(resources, (isPlaying() ? 
					R.drawable.viewer_touch_trigger_music_off_icon : R.drawable.viewer_touch_trigger_music_on_icon));
		else if(mediaType.equals("bgm_ctrl"))
			return BitmapFactory.decodeResource(resources, (isPlaying() ? 
					R.drawable.viewer_touch_trigger_music_off_icon : R.drawable.viewer_touch_trigger_music_on_icon));
		else if(mediaType.equals("embedded_video"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_music_on_icon);
		else if(mediaType.equals("stream_video"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_music_on_icon);
		else if(mediaType.equals("video") || mediaType.equals("youtube"))
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_music_on_icon);
		else
			return BitmapFactory.decodeResource(resources, R.drawable.viewer_touch_trigger_none_icon);
	}
	
	/**
	 * loadBur 時 icon 以一半的縮放比率繪製
	 */
	boolean loadBur; 
	public RichMedia drawOn(Bitmap bm, Resources resources, boolean loadBur) {
		// The returned copy carries the adjusted rectangle and scale. This object is changed only
		// in its loadBur field.
		RichMedia rmNew = new RichMedia(this);
		if(rmNew.mediaType.equals("animation")) {
			return rmNew;
		}
		Bitmap bitmapIcon = this.getIcon(resources);
		Log.v("ImageViewer", "richmedia : bm.getWidth() : " + bm.getWidth());
		Log.v("ImageViewer", "richmedia : bm.getHeight() : " + bm.getHeight());
		// Gives the icon's drawn size as a fraction of the bitmap. For example, scaleX 2, a 50 px
		// icon and a 1000 px wide bitmap give 0.1.
		float wNew=scaleX*bitmapIcon.getWidth()/bm.getWidth();
		float hNew=scaleY*bitmapIcon.getHeight()/bm.getHeight();
		Log.v("ImageViewer", "iconAlign="+iconAlig);
		Log.v("ImageViewer", "scaleX="+scaleX+", iconW="+bitmapIcon.getWidth()+", bmW="+bm.getWidth());
		Log.v("ImageViewer", "x="+rmNew.x+", y="+rmNew.y+", w="+rmNew.w+", h="+rmNew.h);
		if(this.w==-1){//w 為 -1 時以 icon 本身大小計算區域
			
			rmNew.w=wNew;
			rmNew.h=hNew;
			// Here x,y act as an anchor point. "L" places the icon to the left of the anchor: x
			// 0.5 with width 0.1 becomes 0.4. "R" keeps x, and centring subtracts half the width.
			if(iconAlig.startsWith("L"))
				rmNew.x -= rmNew.w;
			else if(iconAlig.startsWith("R"))
				rmNew.x = rmNew.x;
			else
				rmNew.x -= rmNew.w/2;

			if(iconAlig.endsWith("U"))
				rmNew.y -= rmNew.h;
			else if(iconAlig.endsWith("D"))
				rmNew.y = rmNew.y;
			else
				rmNew.y -= rmNew.h/2;
			
			//統一為以左上角計算位置
			rmNew.iconAlig="LU";
		}else{
			// Shrink factor that fits the icon into the area. For example, w 0.05 against wNew 0.1
			// and h 0.2 against hNew 0.1 gives r = 0.5, so a scale of 2 becomes 1 and wNew becomes
			// 0.05. When r >= 1 the icon keeps its size and is aligned inside the larger area.
			float r=Math.min(rmNew.w/wNew, rmNew.h/hNew);
			if(r<1){//比區域大，等比縮小放入區域內
				rmNew.scaleX*=r;
				rmNew.scaleY*=r;
				wNew*=r;
				hNew*=r;
			}
		}
		Log.v("ImageViewer", "x="+rmNew.x+", y="+rmNew.y+", w="+rmNew.w+", h="+rmNew.h+", original("+this.w+","+this.h+")");
		Matrix matrix = new Matrix();
		if(loadBur) {
			matrix.setScale(rmNew.scaleX/2, rmNew.scaleY/2);
		}
		else {
			matrix.setScale(rmNew.scaleX, rmNew.scaleY);
		}
			
		float startX, startY;
		// Uses this object's alignment, not the copy's LU. In the w == -1 case the area equals the
		// icon size, so every alignment starts at rmNew.x.
		if(iconAlig.startsWith("L"))
			startX = rmNew.x * bm.getWidth();
		else if(iconAlig.startsWith("R"))
			startX = (rmNew.x + rmNew.w - wNew) * bm.getWidth();
		else
			startX = (rmNew.x + (rmNew.w-wNew)/2) * bm.getWidth();
		if(iconAlig.endsWith("U"))
			startY = rmNew.y * bm.getHeight();
		else if(iconAlig.endsWith("D"))
			startY = (rmNew.y + rmNew.h - hNew) * bm.getHeight();
		else
			startY = (rmNew.y + (rmNew.h-hNew)/2) * bm.getHeight();
		// The half-size icon is moved by a quarter of its full drawn size, which centres it in the
		// spot the full-size icon would take. For example, a full width of 80 px gives a 40 px
		// icon offset by 20 px.
		if(loadBur) { 
			float[] values = new float[9];
			matrix.getValues(values); 
			float newXScale = values[Matrix.MSCALE_X];
			startX += newXScale * bitmapIcon.getWidth()/2;
			startY += newXScale * bitmapIcon.getHeight()/2;
		}
		matrix.postTranslate(startX, startY);
		// Draws directly into bm, so bm must be a mutable bitmap for Canvas to accept it.
		Canvas canvas = new Canvas(bm);
		canvas.drawBitmap(bitmapIcon, matrix, null);
		this.loadBur = loadBur;
		return rmNew;
	}
	
	public RichMedia() {}
	
	/**
	 * Copies every field except loadBur. It resets pressed to -1 and shares the paths array and
	 * the animation object.
	 */
	public RichMedia(RichMedia rm) {
		this.page = rm.page;
        this.trigger = rm.trigger;
        this.mediaType = rm.mediaType;
        this.x = rm.x;
        this.y = rm.y;
        this.w = rm.w;
        this.h = rm.h;
        this.scaleX = rm.scaleX;
        this.scaleY = rm.scaleY;
        this.iconAlig = rm.iconAlig;
        this.iconPath = rm.iconPath;
        this.iconPath2 = rm.iconPath2;
        this.path = rm.path;
		this.continuePlay = rm.continuePlay;
		pressed = -1;
		this.playbackCount = rm.playbackCount;
		this.embedUsername = rm.embedUsername;
		this.windowsMode = rm.windowsMode;
		this.previewImg = rm.previewImg;
		this.mediaImageAnimation = rm.mediaImageAnimation;
		this.paths = rm.paths;
		this.name = rm.name;
		this.title = rm.title;
		this.description = rm.description;
	}
	
	public String name;
	public String title;
	public String description;
	
	/**
	 * 檢查設定值是否合於規定
	 */
	public void verify() {
		if(this.trigger == null)
			this.trigger = "touch";
		if(mediaType == null)
			mediaType = "";
		if(iconAlig == null)
			iconAlig = "";
		if(iconPath == null)
			iconPath = "";
		if(iconPath2 == null)
			iconPath2 = "";
		if(path == null)
			path = "";
		if(iconPath.contains(",")) {
			iconPath2 = iconPath.substring(iconPath.indexOf(",")+1);
			iconPath = iconPath.substring(0, iconPath.indexOf(","));
		}
	}
	
	public void press(){
		pressed++;
	}
	
	/**
	 * Repaints using the loadBur from the last drawOn. The returned copy is discarded, so the
	 * stored rectangle is left as it was.
	 */
	public void reset(Bitmap bm, Resources r){
		pressed=-1;
		drawOn(bm, r, loadBur);
	}
}
