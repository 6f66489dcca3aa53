package com.zenvator.unit;

/**
 * The bookmark copy restored from the server: content is the JSON that BookmarkDB exported,
 * updateDate the server's save time as sent.
 */
public class DownloadBookmark {

	private String content = "";

	private String updateDate = "";

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
}
