/*
 * Holds one news item as a mutable bean: ID, title and body text, link targets for normal and
 * mobile views, banner and square image paths, dates, a view count, a banner flag and display
 * strings. Every String field starts empty and urlType starts as INTERNAL_LINK, so getters return
 * non-null text unless a setter stores null; both Date fields start null. The nested enum turns a
 * stored integer into a link type, and getClasstag exposes a constant tag.
 */
package com.zenvator.unit;

import java.util.Date;

public class News {
	private int newsID=0;
	private Date createDate,displayDate;
	private String newsContext="";
	private String newsTitle="";
	private String url="";
	private String mobileUrl="";
	/**
	 * Link type of url. The order of constants matters because valueOf(int) indexes into values(),
	 * so 0 is INTERNAL_LINK and 1 is EXTERNAL_LINK.
	 */
	public static enum URL_TYPE{
		INTERNAL_LINK,
		EXTERNAL_LINK;
		/**
		 * Overloads the built-in valueOf(String) with an index lookup that never throws. For
		 * example, 1 gives EXTERNAL_LINK, while -1 or 5 fall outside 0..1 and give INTERNAL_LINK.
		 */
		public static URL_TYPE valueOf(int en){
			URL_TYPE[] enArr=values();
			if(en>=0&&en<enArr.length){
				return enArr[en];
			}
			return URL_TYPE.INTERNAL_LINK;
		}
	}
	private URL_TYPE urlType=URL_TYPE.INTERNAL_LINK;
	
	private String newsBannerImgPath="";
	private String newssquareImgPath="";
	private String displayName="";
	private int viewCount=0;
	private int largeBannerFlag=0;
	private String bookID="";
	private String timeDiff="";
	private String timeDiffStr="";
	public int getNewsID() {
		return newsID;
	}
	public void setNewsID(int newsID) {
		this.newsID = newsID;
	}
	public String getNewsContext() {
		return newsContext;
	}
	public void setNewsContext(String newsContext) {
		this.newsContext = newsContext;
	}
	public String getNewsTitle() {
		return newsTitle;
	}
	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}
	public String getNewsBannerImgPath() {
		return newsBannerImgPath;
	}
	public void setNewsBannerImgPath(String newsBannerImgPath) {
		this.newsBannerImgPath = newsBannerImgPath;
	}
	public String getNewssquareImgPath() {
		return newssquareImgPath;
	}
	public void setNewssquareImgPath(String newssquareImgPath) {
		this.newssquareImgPath = newssquareImgPath;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	public String getBookID() {
		return bookID;
	}
	public void setBookID(String bookID) {
		this.bookID = bookID;
	}
	
	
	public Date getDisplayDate() {
		return displayDate;
	}
	public void setDisplayDate(Date displaDate) {
		this.displayDate = displaDate;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	
	public int getLargeBannerFlag() {
		return largeBannerFlag;
	}
	public void setLargeBannerFlag(int largeBannerFlag) {
		this.largeBannerFlag = largeBannerFlag;
	}
	public String getTimeDiff() {
		return timeDiff;
	}
	public void setTimeDiff(String timeDiff) {
		this.timeDiff = timeDiff;
	}
	public String getTimeDiffStr() {
		return timeDiffStr;
	}
	public void setTimeDiffStr(String timeDiffStr) {
		this.timeDiffStr = timeDiffStr;
	}
	
	
	
	/**
	 * Static, so it needs no instance. classTag is a compile-time constant, so declaring it
	 * further down the class does not matter.
	 */
	public static String getClasstag() {
		return classTag;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public URL_TYPE getUrlType() {
		return urlType;
	}
	public void setUrlType(URL_TYPE urlType) {
		this.urlType = urlType;
	}
	public String getMobileUrl() {
		return mobileUrl;
	}
	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}
	private static final String classTag="News";
	
	
}
