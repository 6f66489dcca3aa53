package com.zenvator.api;

import com.zenvator.unit.NoticeMsg;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills the caller's NoticeMsg in place and keeps result and result_msg for the getters.
 */
public class NoticeMsgParser extends DefaultHandler
{
	private String temp;
	private NoticeMsg info;
	/**
	 * No default, so the getters return null when the response lacks these elements.
	 */
	private String resultID;
	private String resultMsg;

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
	public NoticeMsgParser(NoticeMsg info)
	{
		this.info = info;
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
		// id must be an integer. Empty or non-numeric text throws NumberFormatException and ends
		// the parse.
		if (localName.equals("id"))
			info.msgID = Integer.parseInt(temp);
		else if (localName.equals("content"))
			info.content = temp;
		else if (localName.equals("uri"))
			info.uri = temp;
		else if (localName.equals("result"))
			resultID = temp;
		else if (localName.equals("result_msg"))
			resultMsg = temp;
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char[] ch, int start, int length)
	{
		// Chunks of one text node are appended and read at the closing tag.
		temp += new String(ch, start, length);
	}
}
