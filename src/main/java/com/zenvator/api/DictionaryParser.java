/*
 * Flattens the children of a dictionary element into the caller's map, keyed by tag name with the
 * trimmed text as the value, and keeps the response's result code and message apart.
 */
package com.zenvator.api;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DictionaryParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}
	
	private Map<String,String> dictionary;
	String temp;
	/**
	 * Starts true, so before a dictionary element closes, every closing tag, including result and
	 * result_msg, is also written into the map.
	 */
	boolean inDictionary = true;
	
	public DictionaryParser(Map<String,String> dic){
		dictionary = dic;	
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		
		if (localName.equals("dictionary")){
			inDictionary = true;
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (inDictionary){
			// A repeated tag name overwrites the earlier entry; the closing dictionary tag itself
			// is also stored, before the flag is cleared below.
			dictionary.put(localName, temp);
		}
		
		if (localName.equals("dictionary")){
			inDictionary = false;
		}
		
		if (localName.equals("result")){
			resultID = temp;
		}
		else if (localName.equals("result_msg")) {
			resultMsg = temp;
		}	

	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		temp += new String(ch, start, length);
	}
	
	public void startDocument() throws SAXException {		
		
	}
	
	public void endDocument() throws SAXException {
	}

}
