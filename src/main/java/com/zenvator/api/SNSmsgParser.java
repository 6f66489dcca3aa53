/*
 * Fills the caller's SNSmsg from element text during a SAX parse and keeps the result status in
 * its own fields for getResultID and getResultMsg. Each start tag clears the buffer, characters
 * appends to it, and endElement assigns it by tag name.
 */
package com.zenvator.api;

import com.zenvator.unit.SNSmsg;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SNSmsgParser extends DefaultHandler {
	private String temp;
	private SNSmsg info;
	/**
	 * Empty defaults mean a response without status tags reads as empty strings, not null.
	 */
	String resultID = "";
	String resultMsg = "";
	
	public SNSmsgParser(SNSmsg info){
		this.info = info;
	}
	
	public String getResultID(){
		return resultID;
	}
	
	public String getResultMsg(){
		return resultMsg;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		temp = "";	
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Values are trimmed before assignment; a tag that appears twice overwrites the earlier
		// value.
		temp = temp.trim();
		if(localName.equals("user_input"))
			info.userInput = temp;
		else if(localName.equals("name"))
			info.name= temp;
		else if(localName.equals("description"))
			info.description= temp;
		else if(localName.equals("link"))
			info.link= temp;
		else if(localName.equals("picture"))
			info.picture= temp;
		else if(localName.equals("result"))
			resultID = temp;
		else if(localName.equals("result_msg"))
			resultMsg = temp;
		else if(localName.equals("subject"))
			info.subject = temp;
		
	}


	@Override
	public void characters(char[] ch, int start, int length) {
		temp += new String(ch, start, length);
	}


	@Override
	public void endDocument() throws SAXException {
		
	}


	@Override
	public void startDocument() throws SAXException {
		
	}
}
