/*
 * Plain holder of a notice's message ID, content and URI.
 */
package com.zenvator.unit;

public class NoticeMsg {
	public int msgID;
	public String content;
	public String uri;
}
