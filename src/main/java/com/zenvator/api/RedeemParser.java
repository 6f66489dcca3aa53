/*
 * Captures the text of code and desc elements during a SAX parse, for reading afterwards through
 * getCode and getDesc.
 */
package com.zenvator.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RedeemParser extends DefaultHandler {
	String temp;
	/**
	 * Both start empty, so a response lacking either element yields an empty string rather than
	 * null.
	 */
	String code = "";
	String desc = "";
	
	public String getCode(){
		return this.code;
	}
	
	public String getDesc(){
		return this.desc;
	}
			
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		temp = "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("code"))
		{
			// The buffer is not trimmed here, so whitespace inside the element stays in the stored
			// value.
			code = temp;
			this.code = temp;
		}
		else if (localName.equals("desc"))
		{
			desc = temp;
			this.desc = temp;
		}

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
