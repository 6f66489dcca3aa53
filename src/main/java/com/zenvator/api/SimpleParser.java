/*
 * Extracts only the result and result_msg texts from a SAX-parsed response, ignoring every other
 * element, for reading through getResultID and getResultMsg.
 */
package com.zenvator.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleParser extends DefaultHandler{
	String resultID = "";
	String resultMsg = "";
	String temp;
	
	public String getResultID(){
		return this.resultID;
	}
	
	public String getResultMsg(){
		return this.resultMsg;
	}
			
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		temp = "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Values are stored untrimmed, so whitespace inside the element is kept; if either tag is
		// absent, its getter returns the empty default.
		if (localName.equals("result"))
			this.resultID = temp ;
		else if (localName.equals("result_msg"))
			this.resultMsg = temp;
	}
	
	@Override
	public void  characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}	
}
