/*
 * Builds a QueAns for each record element and appends it to the caller's list, taking its id from
 * the record's id attribute and its question and answer from child elements. It also keeps the
 * response's result code and message.
 */
package com.zenvator.api;

import com.zenvator.unit.QueAns;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FAQParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	private QueAns info;
	private String temp;
	private List<QueAns> list;
	
	public FAQParser(List<QueAns> l){
		list = l;	
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("record")){
			info = new QueAns();
			// getValue returns null when the id attribute is absent, so faqID is then null.
			info.faqID = attr.getValue("id");
		}

	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		
		if (localName.equals("faq_question")) info.que = temp;
		else if (localName.equals("faq_answers")) info.ans = temp;
		if (localName.equals("record")){
			// The record is appended only at its closing tag, after its question and answer
			// children have been read.
			list.add(info);
		}
		else if (localName.equals("result")){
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
