/*
 * Holds one book's state and reads it from the book's folder: a table of contents from
 * bookID_toc.txt, rich media and page settings from bookID_media_content.xml, preview PNGs under
 * images/, and encrypted page images under content/. readTOC and readRMconfig must run before the
 * page-mapping and query methods give useful answers, because those methods read gToc, coverNum,
 * pageList and rmContent. The page-mapping methods convert between single-page and two-page
 * spreads and between physical pages and printed page labels. A full-size getContent call also
 * scales rich-media positions to the decoded image size, once per readRMconfig.
 */
package com.zenvator.imgviewer.unit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.parser.MediaContentParser;
import com.zenvator.imgviewer.utilities.Cryptogram;
import com.zenvator.imgviewer.utilities.ImageViewerCallback;
import com.zenvator.imgviewer.utilities.XorInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Book {
	private static final String classTag = "Book";
	private static final String logTag = "ImageViewer."+classTag;
	
	/**
	 * Public fields such as this, totalPage, coverNum and flipMode are read and written directly
	 * by callers as well as through their getters and setters.
	 */
	public ImageViewerCallback callback=null;
	/**
	 * Backs getInstance; the public constructor can still create other, separate Book objects.
	 */
	private static Book instance = null;
	private String bookID;
	/**
	 * Holds the encrypted form of the page key; getPassword decrypts it on each call.
	 */
	private String password;
	private String folder="";
	/**
	 * Stays -1 until set, so page-range checks such as page<=totalPage reject every page.
	 */
	public int totalPage =-1;
	public int coverNum=0;
	public Long time;
	public int getPages(){return totalPage;}
	public void setPages(int pages){totalPage=pages;}
	public Long getTime(){return time;}
	public void setTime(Long ti){time=ti;}
	
	public boolean canOrientation = true; //False if any page is non-zoomable or any rich media is an animation
	public boolean hadAdjustRichMedia=false;
	
	//STATIC :: ---------------------------------------------------------------------------------------------------------
	public Book(){
		gToc =new ArrayList<TOC>();
		tToc =new ArrayList<TOC>();
		rmContent= new ArrayList<RichMedia>();
		pageList=new ArrayList<Page>();
	}
	/**
	 * Creates the shared instance on first call and returns the same object afterwards.
	 */
	public static Book getInstance(){
		if(instance==null) instance =new Book();
		return instance;
	}
	
	public String getBookID() {
		return bookID;
	}
	public void setBookID(String bid) {
		bookID=bid;
	}

	public Page getPage(int pageID){
		for(Page p:pageList)
			if(p.getPageID()==pageID) return p;
		return null;
	}
	
	/**
	 * Returns an empty string when Cryptogram cannot decrypt the stored value, so later
	 * XorInputStream reads use an empty key.
	 */
	public String getPassword(Context context) {
		String p="";
		try {
			p= Cryptogram.decrypt_string(password);
		} catch (Exception e) {
			Log.e(logTag,"Book: getPassword() - "+e.toString());
		}
		return p;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getFolder() {return folder;}
	public void setFolder(String folder) {this.folder = folder;}
	
	public int getCoverNum() {return coverNum;}
	public void setCoverNum(int coverNum) {this.coverNum = coverNum;}
	
	/**
	 * Static, so the last full-size load time is shared across all Book objects.
	 */
	public static float fullImgLoadingTime=0;
	
	//---------------------------------------------------------------------------------------------
	//Table of contents -----------------------------------------------------------------
	public List<TOC> gToc;
	public List<TOC> tToc;
	public List<RichMedia> rmContent;
	public List<Page> pageList;
	public List<TOC> getgToc(){return gToc;	}
	public List<TOC> gettToc(){return tToc;	}
	public List<RichMedia> getRmContent(){return rmContent;}
	
	private String openMsg="";
	private String closeMsg="";
	
	public String getOpenMsg(){return openMsg;}
	public void setOpenMsg(String m){openMsg=m;}
	public String getCloseMsg(){return closeMsg;}
	public void setCloseMsg(String m){closeMsg=m;}

	public int flipMode=0;
	public int getFlipMode(){return flipMode;}
	public void setFlipMode(int m){flipMode=m;}

	public int getNumOfLargeImages(){
		// Both digit runs may be empty, so a name such as "-" or "12-" also counts; only the whole
		// name is matched, with no extension allowed.
		Pattern pattern = Pattern.compile("([0-9]*)-([0-9]*)",Pattern.CASE_INSENSITIVE);
		File dir= new File(folder+"content/");
		if((dir.exists())&&(dir.isDirectory())){
			String[] children = dir.list();

			int largeImgCount=0; 
			for (String file : children) 
				if(pattern.matcher(file).matches()) largeImgCount++; 
			return largeImgCount;
		}else{ 
			return 0;
		}
	}
	public int getNumOfPreviews(){
		Pattern pattern = Pattern.compile("([0-9]*)-([0-9]*)\\.(jpg|png)",Pattern.CASE_INSENSITIVE);
		File dir= new File(folder+"images/");
		if((dir.exists())&&(dir.isDirectory())){
			String[] children = dir.list();

			int previewCount=0; 
			for (String file : children) 
				if(pattern.matcher(file).matches()) previewCount++; 
			return previewCount;
		}else{ 
			return 0;
		}
	}
	public void readTOC(){
		Log.v(logTag,classTag+": readTOC");

		coverNum=0;
		gToc.clear();
		tToc.clear();
		
		BufferedReader br = null;
		try {
			// Sections switch on lines containing $GTOC or $TTOC; other lines are
			// "title#page#...". A line without a second field or with a non-numeric page throws,
			// and the entries read before it are kept.
			FileReader reader = new FileReader(folder+bookID+"_toc.txt");
			br = new BufferedReader(reader);
			String s;
			int tocType=1; //1:gtoc, 2:ttoc
			while ((s = br.readLine()) != null) {
				if (s.contains("$GTOC")) tocType=1; //gtoc
				else if (s.contains("$TTOC")) tocType=2; //ttoc
				else{
					String str[]=s.split("#",3);
					TOC t=new TOC();
					t.page=Integer.parseInt(str[1]);
				    t.title=str[0];
				    if (tocType==1)	gToc.add(t);
				    if (tocType==2)	tToc.add(t);
				    // Only gToc titles starting with COVER- count toward coverNum, which decides
				    // page pairing in haveTwoPage, getLeftPage and doublePageToSingle.
				    if ((tocType==1) && (t.title.startsWith("COVER-"))) coverNum++;
				}
			}
		} catch (Exception e) {
			Log.e(logTag,classTag+": readTOC - "+e.toString());
		} finally {
			if (br != null){
				try{ br.close(); }catch(IOException e){ Log.e(logTag,classTag+": readTOC - "+e.toString()); }
			}
		}
	}
	
	public void readRMconfig(){
		Log.v(logTag,classTag+": readRMconfig");
		// Resetting this lets the next full-size getContent rescale the newly parsed rich media.
		hadAdjustRichMedia=false;
		rmContent.clear();
		pageList.clear();

		FileInputStream fis= null;
		try {
			fis= new FileInputStream (this.folder+bookID+"_media_content.xml");
	        MediaContentParser mcp= new MediaContentParser(rmContent, pageList);
	        Xml.parse(fis, Xml.Encoding.UTF_8, mcp);
			fis.close();
		} catch (FileNotFoundException e){
			// A missing media file is normal: the lists stay empty and canOrientation ends up
			// true.
			Log.v(logTag,classTag+": readRMconfig - FileNotFoundException");
		} catch (Exception e) {
			Log.e(logTag,classTag+": readRMconfig - "+e.toString(),e);
		} finally {
			if (fis != null){
				try{ fis.close(); }catch(IOException e){ Log.e(logTag,classTag+": readRMconfig - "+e.toString(),e); }
			}
		}
		
		canOrientation = true;
		for(Page p : pageList) if(p.isNonZoomable()) {
			canOrientation = false;
			break;
		}
		if(canOrientation) for(RichMedia m : rmContent) if(m.mediaType.equals("animation")){
			canOrientation = false;
			break;
		}
	}
	
	//-------- new draw image in the fit the screen
	public void adjustRichMedia(Point newImgSize){
		// Ratios use a 768x1024 reference size and keep aspect by taking the smaller one, e.g. a
		// 1536x1536 image gives min(2, 1.5)=1.5. Applying it only once prevents the scale growing
		// on every reload.
		if(!hadAdjustRichMedia){
			//assume original screen 768,1024
			float ratioX=(float)newImgSize.x/(float)768,
					ratioY=(float)newImgSize.y/(float)1024,
					ratio=Math.min(ratioX, ratioY);
			
			for(RichMedia rm: rmContent)
				if(!rm.mediaType.equals("animation")){ //animation not need self-adjust
					rm.scaleX=rm.scaleX*ratio;
					rm.scaleY=rm.scaleY*ratio;
				}
			hadAdjustRichMedia=true;
		}		
	}
	
	public boolean havePreview(){
		// Stops at the first existing images/bookID-i.png; with totalPage at -1 the loop never
		// runs.
		for(int i=1;i<=totalPage; i++){ //default top images list (for correct page)
			File f = new File (folder+"images/"+bookID+"-"+i+".png");
			if (f.exists()) return true;
		}
	
		return false;
	}
	
	public boolean haveRM(){
		return (rmContent.size()>0);
	}
	
	public boolean haveTTOC(){
		return (tToc.size()>0);
	}
	
	public boolean haveGTOC(){
		return (gToc.size()>0);
	}
	
	/**
	 * Walks gToc in list order, counting entries before the page. Example with entries at 1
	 * "COVER-Front" and 2 "Contents": page 1 gives " Front ", page 2 gives " Conte... ", page 5
	 * gives " 3 ". A matching title of 5 characters or fewer falls through to the number.
	 */
	public String getPageTitle(int page) {
		if (!haveGTOC()) return " "+String.valueOf(page)+" ";
		else{
			if ((page>0) && (page<=totalPage)){
				int titleShift=0;
				for(TOC t : gToc){
					if (t.page<page) titleShift++;
					else{
						if ((t.page==page)&&(t.title.startsWith("COVER-"))) return " "+t.title.substring(6)+" ";
						else if ((t.page==page)&&(t.title.length()>5)) return " "+t.title.substring(0, 5)+"... ";
						else break;
					}
				}
				return " "+String.valueOf(page-titleShift)+" ";
			}
			else return "";
		}
	}
	
	public int getMaxPageTitle(){
		// Subtracts every gToc entry, not only covers, matching the numbering shift in
		// getPageTitle.
		if (!haveGTOC()) return totalPage;
		else return (totalPage-gToc.size());
	}

	public boolean haveTwoPage(int page){
		// With an odd cover count page 1 stands alone and an even last page stands alone;
		// otherwise only an odd last page stands alone.
		if ((haveGTOC())&&(coverNum%2!=0)){ //odd number of coverpages & have GTOC
			if  ((page==1)||(page==totalPage && page%2==0)) return false;
			else return true;
		}
		else{
			if (page==totalPage && page%2==1) return false;
			else return true;
		}
	}

	public int getLeftPage(int cTP, int offset){
		// Both methods share a base page and offset swaps the sides: odd covers with cTP=3 give
		// base 2, so offset 0 gives left 2, right 3 and offset 1 gives left 3, right 2. Otherwise
		// cTP=4 gives base 3.
		if ((haveGTOC())&&(coverNum%2!=0)) return offset+cTP-cTP%2;
		else return offset+(cTP-(1-cTP%2));
	}
	public int getRightPage(int cTP, int offset){
		if ((haveGTOC())&&(coverNum%2!=0)) return 1-offset+cTP-cTP%2;
		else return 1-offset+(cTP-(1-cTP%2));
	}

	/*
	 * Convert between singlePage mode & doublePage mode 
	 */
	public int doublePageToSingle(int page){
		// With coverNum=1, spread 3 maps to 1+2*2=5; results are clamped into 1..totalPage.
		int single= coverNum + (page-coverNum)*2;
		if (single<1) single=1;
		if (single>totalPage) single=totalPage;
		return single;
	}
	public int singleToDoublePage(int page){
		// With coverNum=1, pages 4 and 5 both map to 1+ceil(1.5 or 2)=3.
		return coverNum + (int) Math.ceil((page-coverNum)/(float)2);
	}
	
	public int getGCPage(int page) {
		return getGCPage(page,false,-1);
	}
	public int getGCPage(int page, boolean numbering, int Nup) {
		// Recounts covers from gToc instead of reading coverNum, so it matches coverNum only after
		// readTOC has run.
		int countCover=0;
		if (!haveGTOC()) countCover=0;
		else{
			for(TOC t : gToc) 
				if(t.title.startsWith("COVER-")) countCover++;
		}
		int gcPage;
		if (countCover%2==0){ //even number of coverpages
			gcPage=page*2+1;
		}else
			gcPage=page*2;
		
		Log.d(logTag, "before: "+gcPage);
		if (numbering){
			// Reverses the position within a group of Nup spreads. Example Nup=2, page 0, even
			// covers: gcPage=1, group=1, total=4, cur=0, giving 4-1-1+0=2. Nup is only used when
			// numbering is true.
			int group=(int) Math.ceil((page+1)/(Nup*1.0F));
			int total=group*Nup*2;
			if (total>totalPage+2) total=totalPage+2;
			
			int cur=(group-1)*Nup*2; //all pages ahead current page
				
			gcPage=total-1-gcPage+cur;
		}
		Log.d(logTag, "after: "+gcPage);
		
		return gcPage;
	}
	
	public int getDisplayPage(int page){
		if (!haveGTOC()) return page;
		else{
			if ((page>0) && (page<=totalPage)){
				int titleShift=0;
				for(TOC t : gToc){
					// Counts entries at or before the page and adds them: entries at 1 and 2 turn
					// page 5 into 7. Out-of-range pages give -1.
					if (t.page<=page) titleShift++;
					else break;
				}
				return page+titleShift;
			}
			else return -1;
		}
	}
	
	/**
	 * Kept in its own method so the inMutable field is touched only on Honeycomb or later, as
	 * checked in getBitmapFactoryOptions.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setMutable(BitmapFactory.Options options){
		options.inMutable = true;
	}
	
	public BitmapFactory.Options getBitmapFactoryOptions(boolean smallSize){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
        options.inInputShareable = true;
        // A sample size of 4 decodes a quarter of the width and height, about a sixteenth of the
        // pixels.
        if(smallSize) options.inSampleSize = 4;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setMutable(options);
		return options;
	}
	
	public Bitmap getPreview(Context context, int page){
		Bitmap imgPreview=null;
		if ((page>0) && (page<=totalPage)){ //default top images list (for correct page)
			// On a failed decode the viewer_temp drawable is returned instead; pages outside
			// 1..totalPage return null.
			imgPreview= BitmapFactory.decodeFile(folder+"images/"+bookID+"-"+page+".png", getBitmapFactoryOptions(false));
			if (imgPreview==null) {
				Log.w(logTag,classTag+": getPreview fail @ "+page);
				imgPreview=((BitmapDrawable) context.getResources().getDrawable(R.drawable.viewer_temp)).getBitmap();
			}
		}
		return imgPreview;
	}
	
	public Point getPreviewSize(Context context, int page){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (BitmapFactory.decodeFile(folder+"images/"+bookID+"-"+page+".png", options)==null) {
			Log.w(logTag,classTag+": getPreview fail @ "+page);
			((BitmapDrawable) context.getResources().getDrawable(R.drawable.viewer_temp)).getBitmap();
		}
		
		return new Point(options.outWidth,options.outHeight);
	}	
	
	public Point getContentSize(Context context, int page, boolean smallSize){
		FileInputStream fis= null;
		Point imgPoint = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();	
        // Only bounds are decoded, so no pixels are allocated; with smallSize the reported size is
        // already divided by the sample size.
        options.inJustDecodeBounds = true; 
        options.inPurgeable = true;
        options.inInputShareable = true;
        if(smallSize) options.inSampleSize = 4;

        if ((page>0) && (page<=totalPage)){
    		try{
    			File f=new File(this.folder+"content/"+bookID+"-"+page);
    			fis=new FileInputStream(f);
    			// Content files are XOR-encoded with the decrypted key and start with dummy bytes
    			// that must be skipped before decoding.
    			XorInputStream xis= new XorInputStream(fis, getPassword(context));
				xis.skipDummy();//skip dummy bytes
				BitmapFactory.decodeStream(xis, null, options);
				imgPoint=new Point(options.outWidth,options.outHeight);
    		}catch(Exception e){
    			Log.e(logTag,classTag+": getContent() - "+e.toString(),e);
    		}finally{ 
    			if (fis != null){
    				try{ fis.close(); }catch(IOException e){ Log.e(logTag,classTag+": getContent() - "+e.toString(),e); }
    			}
    		}
        }
		
		// Failure or an out-of-range page is reported as (0,0) instead of null.
		if(imgPoint==null) return new Point(0,0);
		else return imgPoint;
	}
	
	public Bitmap getContent(Context context, int page, BitmapFactory.Options options){
		FileInputStream fis= null;
		Bitmap b = null;
		
		Log.v(logTag,classTag+": getContent() @ "+page);
		
		if ((page>0) && (page<=totalPage)){
    		try{
    			File f=new File(this.folder+"content/"+bookID+"-"+page);
    			fis=new FileInputStream(f);
    			XorInputStream xis= new XorInputStream(fis, getPassword(context));

    			long start = Calendar.getInstance().getTimeInMillis();
    			xis.skipDummy();
    			b= BitmapFactory.decodeStream(xis, null, options);
    			if(b==null) {
    				Log.e(logTag,"Cannot decode the bitmap~!");
    				// Throwing sends a failed decode through the same log and close path; the
    				// method then returns null.
    				throw new Exception("Cannot decode the bitmap~!");
    			}
    			// Below API 11 inMutable is not set, so a mutable RGB_565 copy is made instead.
    			if(android.os.Build.VERSION.SDK_INT < 11) b=b.copy(Bitmap.Config.RGB_565, true);
    			long end = Calendar.getInstance().getTimeInMillis();
    			Log.e(logTag,"Time spent on Page " + page + ": " + (end-start));
    		}catch(Exception e){
    			Log.e(logTag,classTag+": getContent() - "+e.toString(),e);
    		}finally{ 
    			if (fis != null){
    				try{ fis.close(); }catch(IOException e){ Log.e(logTag,classTag+": getContent() - "+e.toString(),e); }
    			}
    		}
        }
		
		return b;
	}
	
	public Bitmap getContent(Context context, int page, boolean smallSize){
		long start = (new Date()).getTime();
		
		Bitmap b = getContent(context, page, getBitmapFactoryOptions(smallSize));
		
		long end = (new Date()).getTime();
		if (b == null)
		{
			Log.v(logTag,classTag+" : getContent("+page+") return null");
			return null;
		}
		else{
			Log.v(logTag,classTag+" : usedTime: "+(end-start)+", size ["+b.getWidth()+", "+b.getHeight()+"]");
			if(smallSize==false) fullImgLoadingTime=end-start;
		}
		
		// Only full-size images drive the rich-media scaling, since quarter-size bitmaps would
		// give a ratio four times too small.
		if(smallSize==false) adjustRichMedia(new Point(b.getWidth(),b.getHeight()));
		
		return b;
	}
	
	public Bitmap getImage(Context context,String filename)
	{
		Bitmap tmpBmp=null;
		tmpBmp=BitmapFactory.decodeFile(folder+"images/"+filename);
		// A missing or undecodable file falls back to the viewer_touch_trigger_none_icon drawable.
		if (tmpBmp==null) tmpBmp=((BitmapDrawable) context.getResources().getDrawable(R.drawable.viewer_touch_trigger_none_icon)).getBitmap();
		return tmpBmp;
	}
	
	public String getTextWebPath(String filename){
		return folder+"html/"+filename;
	}
	public String getWebPath(String url){
		if (!(url.toLowerCase().startsWith("http://"))&&!(url.toLowerCase().startsWith("https://")) )
			url="file://"+folder+"html/"+url;
		return url;
	}

	public String getAudioPath(String url) {
		if (!(url.toLowerCase().startsWith("http://"))&&!(url.toLowerCase().startsWith("https://"))&&!(url.toLowerCase().startsWith("rtsp://")) )
			url=folder+"sound/"+url;
		return url;
	}

	public String getVideoPath(String url) {
		if (!(url.toLowerCase().startsWith("http://"))&&!(url.toLowerCase().startsWith("https://"))&&!(url.toLowerCase().startsWith("rtsp://")) )
			url=folder+"movie/"+url;
		return url;
	}
}
