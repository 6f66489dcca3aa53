/*
 * Collects every notification_id value into the caller's list and copies result and result_msg
 * into the caller's APIResult during a SAX parse, buffering text per element.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PaymentParser extends DefaultHandler{
	private String temp;
	private APIResult result;
	private List<String> list;
	public PaymentParser(List<String> list, APIResult result){
		this.list = list;
		this.result = result;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		temp = "";	
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Trimming drops the indentation and line breaks around each value, so no surrounding
		// whitespace reaches the list or the result.
		temp = temp.trim();
		if (localName.equals("notification_id")) {
			// Each occurrence is appended, so duplicate ids are kept, in document order.
			list.add(temp);
		} else if (localName.equals("result")) {
			result.resultID = temp;
		} else if (localName.equals("result_msg")) {
			result.resultMsg = temp;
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
