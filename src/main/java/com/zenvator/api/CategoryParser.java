/*
 * Builds Category objects from a SAX category listing and appends each one to the caller's list
 * when its category tag closes; the result code and message are stored on the parser.
 */
package com.zenvator.api;

import com.zenvator.unit.Category;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	private Category info;
	private List<Category> list;

	public CategoryParser(List<Category> list) {
		this.list = list;
	}

	public String getResultID() {
		return this.resultID;
	}

	public String getResultMsg() {
		return this.resultMsg;
	}

	String temp;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		temp = "";
		if (localName.equals("category")) {
			// Each category tag starts a fresh object, and the id, name and total that follow are
			// written to the most recent one.
			info = new Category();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		temp = temp.trim();
		if (localName.equals("id")) {
			info.categoryID = temp;
		} else if (localName.equals("name")) {
			info.name = temp;
		} else if (localName.equals("total")) {
			// The total is kept as text, such as "12", and is not converted to a number.
			info.booksNum = temp;
		} else if (localName.equals("category")) {
			list.add(info);
		} else if (localName.equals("result")) {
			this.resultID = temp;
		} else if (localName.equals("result_msg")) {
			this.resultMsg = temp;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		temp = temp + new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

}
