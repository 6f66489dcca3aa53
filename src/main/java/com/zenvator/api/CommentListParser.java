/*
 * Turns a comment-list XML response into Comment objects, appends them to a caller-supplied list,
 * and copies the response's total count and result code and message into a caller-supplied
 * APIResult. startElement resets the text buffer for each element, characters adds text to it, and
 * endElement trims it and routes it by tag name. While a comment element is open, the value goes
 * to the current Comment; otherwise it is treated as response-level data. The list and the result
 * object belong to the caller and are filled in place during parsing.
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

public class CommentListParser extends DefaultHandler {
	APIResult _result;
	private List<Comment> _list;
	private Comment _info;
	/**
	 * Set by a comment start tag and cleared by its end tag; it decides whether a closing tag's
	 * text belongs to the current Comment or to the response header.
	 */
	boolean _inComment = false;
	/**
	 * Text gathered since the latest start tag; it is reset at every start tag, so a parent's own
	 * text is lost once a child element begins.
	 */
	private String _temp;
	private static String logTag = "CommentListParser";


	public CommentListParser(List<Comment> list, APIResult result){
		_list = list;
		_result = result;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		_temp = "";
		if (localName.equals("comment")){
			_info = new Comment();
			_inComment = true;
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		_temp = _temp.trim();
		if (_inComment){
			// Two tag spellings map to the same setter here, as they do for username, so either
			// response form fills the same field; if both appear in one comment, the later one
			// wins.
			if ((localName.equals("id")) || (localName.equals("comment_id"))) _info.setCommentID(_temp);
			else if (localName.equals("user_id")) _info.setUserID(_temp);
			else if ((localName.equals("username")) || (localName.equals("user_name"))) _info.setUserName(_temp);
			else if (localName.equals("nickname")) _info.setNickName(_temp);
			else if (localName.equals("is_guest")) _info.setGuest((_temp.equals("1")));
			else if (localName.equals("create_date")) {
				// The raw text is stored before parsing, so it survives even when the Date
				// conversion fails.
				_info.setCreateDateStr(_temp);
				// The pattern expects a value such as 4-digit year, month and day, then hours,
				// minutes and seconds; it is read in the device's default time zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				try {
					java.util.Date date  = format.parse(_temp);
					_info.setCreateDate(date);
				} catch (Exception e) {
					// A parse failure is only logged, so the Comment keeps its raw date string and
					// its Date field is left unset by this code.
					Log.e(logTag, e.getMessage(), e);
				}
				
			}
			else if (localName.equals("content")) _info.setContent(_temp);
			else if (localName.equals("enable")) _info.setEnable((_temp.equals("1")));
			else if (localName.equals("book_id")) _info.setBookID(_temp);
			else if (localName.equals("source_name")) _info.setSourceName(_temp);
			else if (localName.equals("source_desc")) _info.setSourceDescription(_temp);
			else if (localName.equals("source_cover")) _info.setSourceImageURL(_temp);
			else if (localName.equals("ip")) _info.setIp(_temp);
			else if(localName.equals("parent_id")) _info.setParentID(Integer.parseInt(_temp));
			else if(localName.equals("like_count")) _info.setLikeCount(Integer.parseInt(_temp));
			else if(localName.equals("child_count")) _info.setChildCount(Integer.parseInt(_temp));
			else if(localName.equals("date_diff_text")) _info.setDateDiffText(_temp);
			else if(localName.equals("uri")) _info.setURI(_temp);
			else if(localName.equals("book_detail_uri") || localName.equals("source_uri")) _info.setSourceURI(_temp);
			else if (localName.equals("user_nickname")) _info.setNickName(_temp);
			else if(localName.equals("user_avatar")) _info.setUserAvatar(_temp);
			else if(localName.equals("user_profile_uri")) _info.setUserProfileUri(_temp);
			else if (localName.equals("user_liked")) _info.setUserLiked((_temp.equals("1")));

			else if (localName.equals("comment")){
				// Closing the comment switches routing back to response-level fields; a new
				// Comment is created only at the next comment start tag.
				_inComment = false;
				// A null list is allowed: comments are then parsed and discarded, while total and
				// result still reach the APIResult.
				if (_list != null) _list.add(_info);
			}

		}
		else {
			// Integer.parseInt throws NumberFormatException on an empty or non-numeric total, and
			// that ends the parse, as it does for parent_id, like_count and child_count.
			if (localName.equals("total")) _result.listCnt = Integer.parseInt(_temp);
			else if (localName.equals("result")) _result.resultID = _temp;
			else if (localName.equals("result_msg")) _result.resultMsg = _temp;

		}

	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several chunks, so the chunks are joined rather than
		// assigned.
		_temp += new String(ch, start, length);
	}
	
	public void startDocument() throws SAXException {		
	}
	
	public void endDocument() throws SAXException {
	}

}
