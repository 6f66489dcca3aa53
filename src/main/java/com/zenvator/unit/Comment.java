/*
 * Carries one comment's fields between whoever fills it and the list that shows it; every accessor
 * stores or returns its field as is, with no parsing, checks or derived values, so fields that
 * belong together must be kept in step by the caller.
 */
package com.zenvator.unit;

import java.util.Date;

/**
 * One user comment on a book, as the comment replies list it. Strings default to "".
 */
public class Comment {

	private String commentID = "";

	private String userID = "";

	private String userName = "";

	private String nickName = "";

	private boolean guest;

	private String createDateStr = "";

	/**
	 * Kept apart from createDateStr: setting one leaves the other untouched, and this one starts
	 * as null.
	 */
	private Date createDate;

	private String content = "";

	private boolean enable;

	private String bookID = "";

	private String sourceName = "";

	private String sourceDescription = "";

	private String sourceImageURL = "";

	private String ip = "";

	/**
	 * An int, unlike the string commentID, and 0 until set; nothing here checks that a comment
	 * with that id exists.
	 */
	private int parentID;

	/**
	 * Stored as given: setUserLiked does not change it, so toggling a like must update both
	 * fields.
	 */
	private int likeCount;

	/**
	 * Stored as given, not counted; it is not tied to any list of replies held here.
	 */
	private int childCount;

	/**
	 * Ready-made display text; it is not computed from createDate, so it can drift from it if only
	 * one is updated.
	 */
	private String dateDiffText = "";

	private String URI = "";

	private String sourceURI = "";

	private String userAvatar = "";

	private String userProfileUri = "";

	/**
	 * False until set, so a comment built without this value reads as not liked.
	 */
	private boolean userLiked;

	public String getCommentID() {
		return commentID;
	}

	/**
	 * Accepts null, which then replaces the empty default; the same holds for every string setter
	 * here.
	 */
	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public String getCreateDateStr() {
		return createDateStr;
	}

	public void setCreateDateStr(String createDateStr) {
		this.createDateStr = createDateStr;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public String getSourceImageURL() {
		return sourceImageURL;
	}

	public void setSourceImageURL(String sourceImageURL) {
		this.sourceImageURL = sourceImageURL;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public String getDateDiffText() {
		return dateDiffText;
	}

	public void setDateDiffText(String dateDiffText) {
		this.dateDiffText = dateDiffText;
	}

	public String getURI() {
		return URI;
	}

	public void setURI(String URI) {
		this.URI = URI;
	}

	public String getSourceURI() {
		return sourceURI;
	}

	public void setSourceURI(String sourceURI) {
		this.sourceURI = sourceURI;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getUserProfileUri() {
		return userProfileUri;
	}

	public void setUserProfileUri(String userProfileUri) {
		this.userProfileUri = userProfileUri;
	}

	public boolean isUserLiked() {
		return userLiked;
	}

	public void setUserLiked(boolean userLiked) {
		this.userLiked = userLiked;
	}

}
