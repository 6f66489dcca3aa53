package com.zenvator.imgviewer.unit;

/**
 * 目錄
 */
public class TOC {
	/**
	 * 超連結至哪一頁
	 */
	public int page;

	/**
	 * 項目名稱
	 */
	public String title;
}
