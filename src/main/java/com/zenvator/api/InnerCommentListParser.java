/*
 * Turns a comment-list XML response into Comment objects appended to a caller-supplied list, and
 * writes the total, result code and message into a caller-supplied APIResult. Opening a comment
 * tag creates a fresh Comment and sets inComment. While that flag is set, each closing tag copies
 * the trimmed text buffer into the matching Comment field, and the comment closing tag appends the
 * object and clears the flag. Closing tags outside any comment go to the APIResult instead.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;

import java.text.SimpleDateFormat;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InnerCommentListParser extends DefaultHandler
{
	private static String logTag = "InnerCommentListParser";

	// ===========================================================
	// Fields
	// ===========================================================
	private List<Comment> list;
	/**
	 * The Comment being filled; null again after each comment closes.
	 */
	private Comment info;
	private String temp;
	APIResult result;
	/**
	 * True from a comment opening tag to its closing tag. It decides whether a closing tag's text
	 * goes to info or to result.
	 */
	boolean inComment = false;
	// ===========================================================
	// Constructors
	// ===========================================================

	public InnerCommentListParser(List<Comment> list, APIResult result)
	{
		this.list = list;
		this.result = result;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue"> */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		temp = "";
		if (localName.equals("comment"))
		{
			info = new Comment();
			inComment = true;
		}
	}

	/** Gets be called on closing tags like: </tag> */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();
		if(inComment)
		{
			// Both id and comment_id, and both username and user_name, use the same setter, so
			// within one comment whichever tag closes last wins.
			if (localName.equals("id") || localName.equals("comment_id")) {
				info.setCommentID(temp);
			} else if (localName.equals("user_id")) {
				info.setUserID(temp);
			} else if (localName.equals("username") || localName.equals("user_name")) {
				info.setUserName(temp);
			} else if (localName.equals("nickname")) {
				info.setNickName(temp);
			} else if (localName.equals("is_guest")) {
				// Only the exact text 1 counts as true; 0, empty or any other text gives false.
				info.setGuest(temp.equals("1"));
			} else if (localName.equals("create_date")) {
				// The raw text is kept even if date parsing fails. A parse failure is logged and
				// setCreateDate is not called, so one bad date does not end the parse.
				info.setCreateDateStr(temp);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					info.setCreateDate(sdf.parse(temp));
				} catch (Exception e) {
					Log.e(logTag, e.getMessage(), e);
				}
			} else if (localName.equals("content")) {
				info.setContent(temp);
			} else if (localName.equals("enable")) {
				// An empty enable tag leaves the enabled flag as Comment already holds it;
				// otherwise only 1 means enabled.
				if (temp == null || temp.length() <= 0)
					;
				else
					info.setEnable(temp.equals("1"));
			} else if (localName.equals("book_id")) {
				info.setBookID(temp);
			} else if (localName.equals("source_name")) {
				info.setSourceName(temp);
			} else if (localName.equals("source_desc")) {
				info.setSourceDescription(temp);
			} else if (localName.equals("source_cover")) {
				info.setSourceImageURL(temp);
			} else if (localName.equals("ip")) {
				info.setIp(temp);
			} else if (localName.equals("parent_id")) {
				// parent_id, like_count and child_count go through Integer.parseInt, so their text
				// must be numeric. Empty or other text throws NumberFormatException out of
				// endElement and ends the parse.
				info.setParentID(Integer.parseInt(temp));
			} else if (localName.equals("like_count")) {
				info.setLikeCount(Integer.parseInt(temp));
			} else if (localName.equals("child_count")) {
				info.setChildCount(Integer.parseInt(temp));
			} else if (localName.equals("date_diff_text")) {
				info.setDateDiffText(temp);
			} else if (localName.equals("uri")) {
				info.setURI(temp);
			} else if (localName.equals("book_detail_uri") || localName.equals("source_uri")) {
				info.setSourceURI(temp);
			} else if (localName.equals("user_nickname")) {
				info.setNickName(temp);
			} else if (localName.equals("user_avatar")) {
				info.setUserAvatar(temp);
			} else if (localName.equals("user_profile_uri")) {
				info.setUserProfileUri(temp);
			} else if (localName.equals("user_liked")) {
				info.setUserLiked(temp.equals("1"));
			} else if (localName.equals("comment")) {
				// Comments are appended here at their closing tag; with a null list the parsed
				// comment is dropped.
				inComment = false;
				if (list != null)
					list.add(info);
				info = null;
			}
		}
		else 
		{
			// total, result and result_msg are read only outside comments. total needs numeric
			// text for the same parseInt reason.
			if (localName.equals("total"))
				result.listCnt = Integer.parseInt(temp);
			else if (localName.equals("result"))
				result.resultID = temp;
			else if (localName.equals("result_msg"))
				result.resultMsg = temp;
		}
		
		// This check runs whatever inComment is. Because info is set to null when a comment
		// closes, it adds only a Comment whose comment tag has not yet closed.
		if (localName.equals("book"))
		{
			if (list != null && info != null)
				list.add(info);
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
