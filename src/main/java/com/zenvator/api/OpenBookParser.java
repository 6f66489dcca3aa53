package com.zenvator.api;

import com.zenvator.unit.OpenBook;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads flip_mode, open_msg and close_msg into an OpenBook and keeps result and result_msg for the
 * getters.
 */
public class OpenBookParser extends DefaultHandler
{
	// ===========================================================
	// Fields
	// ===========================================================

	private String temp;

	private OpenBook info;

	/**
	 * Empty strings, so the getters return "" when these elements are absent.
	 */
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

	public OpenBookParser(OpenBook info)
	{
		this.info = info;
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
		// A record element only wraps the fields, so fields read after it land in the OpenBook
		// passed in.
		if (localName.equals("record"))
			return;
	}

	/** Gets be called on closing tags like: </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();
		// Empty flip_mode becomes -1. Non-numeric text throws NumberFormatException.
		if (localName.equals("flip_mode"))
			info.flipMode = (temp.length() > 0) ? Integer.parseInt(temp) : -1;
		else if (localName.equals("open_msg"))
			info.openMsg = temp;
		else if (localName.equals("close_msg"))
			info.closeMsg = temp;
		
		else if (localName.equals("result"))
			resultID = temp;
		else if (localName.equals("result_msg"))
			resultMsg = temp;
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Chunks of one text node are appended and read at the closing tag.
		temp += new String(ch, start, length);
	}
}
