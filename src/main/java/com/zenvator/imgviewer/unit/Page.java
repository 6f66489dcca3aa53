/*
 * Plain mutable holder for one page's settings. Every field starts at zero, false or an empty
 * string, and is read and written only through its paired getter and setter, with nothing derived
 * or checked in between.
 */
package com.zenvator.imgviewer.unit;

/**
 * 頁
 */
public class Page {	
	/**
	 * Stays 0 until setPageID is called, so a Page that is never assigned an ID reports 0.
	 */
	private int pageID = 0;
	
	/**
	 * 是否禁止縮放
	 */
	private boolean nonZoomable = false;
	
	/**
	 * 縮圖影像
	 */
	private String overviewImg = "";
	
	/**
	 * 縮圖顯示時間
	 */
	private float overviewTimeout = 0;	
	
	/**
	 * 縮圖相對於主圖寬度的百分比
	 */
	private float overviewWidthRatio = 0;	
	
	/**
	 * 縮圖相對於主圖高度的百分比
	 */
	private float overviewHeightRatio = 0;	
	

	public int getPageID() {
		return pageID;
	}
	public void setPageID(int pageID) {
		this.pageID = pageID;
	}

	/*
	 * overview
	 */
	public boolean isNonZoomable() {
		return nonZoomable;
	}
	public void setNonZoomable(boolean nonZoomable) {
		this.nonZoomable = nonZoomable;
	}
	public String getOverviewImg() {
		return overviewImg;
	}
	public void setOverviewImg(String overviewImg) {
		this.overviewImg = overviewImg;
	}
	public float getOverviewTimeout() {
		return overviewTimeout;
	}
	/**
	 * Stored exactly as given, with no unit conversion or range check.
	 */
	public void setOverviewTimeout(float overviewTimeout) {
		this.overviewTimeout = overviewTimeout;
	}
	public float getOverviewWidthRatio() {
		return overviewWidthRatio;
	}
	/**
	 * Like the height ratio, taken as given with no clamping, so any float, negative included, is
	 * kept.
	 */
	public void setOverviewWidthRatio(float overviewWidthRatio) {
		this.overviewWidthRatio = overviewWidthRatio;
	}
	public float getOverviewHeightRatio() {
		return overviewHeightRatio;
	}
	public void setOverviewHeightRatio(float overviewHeightRatio) {
		this.overviewHeightRatio = overviewHeightRatio;
	}
}
