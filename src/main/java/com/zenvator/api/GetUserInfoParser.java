/*
 * Fills a caller-supplied User.SocialUserInfo from a user-info XML response, and keeps the
 * response's result code and message for the getters. startElement clears the text buffer and
 * characters appends to it. endElement trims the buffer and copies it into the field that matches
 * the closing tag's local name. The object passed to the constructor is written in place, so the
 * caller reads the parsed values from that object once the parse finishes.
 */
package com.zenvator.api;

import com.zenvator.unit.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetUserInfoParser extends DefaultHandler
{
	/**
	 * Owned by the caller; each matching closing tag overwrites one of its fields.
	 */
	private User.SocialUserInfo userInfo;
	/**
	 * Stays empty until a result tag closes, so getResultID returns an empty string when the
	 * response has no result tag.
	 */
	String resultID = "";
	String resultMsg = "";
	/**
	 * Holds the text of the element now open. It is reset at each opening tag and built up by
	 * characters, because SAX may deliver one text node in several pieces.
	 */
	String temp;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public String getResultID()
	{
		return resultID;
	}
	
	public String getResultMsg()
	{
		return resultMsg;
	}
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public GetUserInfoParser(User.SocialUserInfo userInfo)
	{
		this.userInfo = userInfo;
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
	}

	/** Gets be called on closing tags like: </tag> */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();
		if (localName.equals("user_id"))
			userInfo.userID = temp;
		else if (localName.equals("user_nickname"))
			userInfo.nickname = temp;
		else if (localName.equals("user_fb_id"))
		{
			// An empty Facebook ID is ignored, so fbInfo stays null unless non-blank text arrives.
			// An existing fbInfo is reused, not replaced.
			if (temp != null && temp.length() > 0)
			{
				if (userInfo.fbInfo == null)
					userInfo.fbInfo = new User.FbAccInfo();
				userInfo.fbInfo.fbID = temp;
			}
		}
		else if (localName.equals("user_avatar"))
			userInfo.userAvator = temp;
		else if (localName.equals("user_description"))
			userInfo.userDescription = temp;
		else if (localName.equals("result"))
			resultID = temp;
		else if (localName.equals("result_msg"))
			resultMsg = temp;
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
