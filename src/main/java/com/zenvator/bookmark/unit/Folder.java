package com.zenvator.bookmark.unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of bookmark_folder. folderID, parentFolderID, folderName and modifyDate are the keys of
 * the bookmark backup JSON (Gson); folderLevel (depth in the tree, root 0) and folderList (the
 * child folders, filled by the manager screen) are screen state and are not exported.
 */
public class Folder {

	private int folderID;

	private int parentFolderID;

	private String folderName = "";

	private Date modifyDate;

	private transient int folderLevel;

	private transient List<Folder> folderList = new ArrayList<Folder>();

	public int getFolderID() {
		return folderID;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	public int getParentFolderID() {
		return parentFolderID;
	}

	public void setParentFolderID(int parentFolderID) {
		this.parentFolderID = parentFolderID;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getFolderLevel() {
		return folderLevel;
	}

	public void setFolderLevel(int folderLevel) {
		this.folderLevel = folderLevel;
	}

	public List<Folder> getFolderList() {
		return folderList;
	}
}
