/*
 * Reads a login response into a caller-supplied User.UserInfo. It copies the result code and
 * message both into a caller-supplied APIResult and into its own fields for the getters.
 * startElement resets the text buffer, characters appends to it, and endElement stores the buffer
 * in the field named by the closing tag. endElement does not trim the buffer, so whitespace around
 * the text stays in the stored strings.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginParser extends DefaultHandler
{
	// ===========================================================
	// Fields
	// ===========================================================

	String temp;

	User.UserInfo info;

	APIResult result;

	String resultID = "";
	String resultMsg = "";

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

	public LoginParser(User.UserInfo info, APIResult result)
	{
		this.info = info;
		this.result = result;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException
	{

	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue"> */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		temp = "";

	}

	/** Gets be called on closing tags like: </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (localName.equals("user_id"))
			info.userID = temp;
		else if (localName.equalsIgnoreCase("user_type"))
			info.userType = temp;
		else if (localName.equalsIgnoreCase("reminder"))
			info.reminder = temp;
		else if (localName.equalsIgnoreCase("parent_control_level"))
		{
			try
			{
				// A non-numeric level leaves parentControl unchanged instead of ending the parse.
				// Because the text is not trimmed, a value with a trailing newline also fails
				// Integer.parseInt and is skipped.
				info.parentControl = Integer.parseInt(temp);
			}
			catch (Exception ex)
			{

			}
		}
		else if (localName.equalsIgnoreCase("payment_method"))
			info.payment = temp;
		else if (localName.equalsIgnoreCase("newsctr_unread_count"))
		{
			try
			{
				info.newsUnreadCount = Integer.parseInt(temp);
			}
			catch (Exception ex)
			{

			}
		}
		else if (localName.equals("result"))
		{
			// Written to both places so callers can read it from the APIResult or through
			// getResultID.
			result.resultID = temp;
			resultID = temp;
		}
		else if (localName.equals("result_msg"))
		{
			result.resultMsg = temp;
			resultMsg = temp;
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
