package com.zenvator.bookmark.unit;

import java.util.Date;

/**
 * One row of bookmark_record. The field names are the keys of the bookmark backup JSON that
 * BookmarkDB writes with Gson and reads back on restore.
 */
public class BookMark {

	private int bookmarkID;

	private int folderID;

	private String bookID = "";

	private String name = "";

	private int pageNum;

	private String comment = "";

	private Date modifyDate;

	public int getBookmarkID() {
		return bookmarkID;
	}

	public void setBookmarkID(int bookmarkID) {
		this.bookmarkID = bookmarkID;
	}

	public int getFolderID() {
		return folderID;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
