/*
 * Parses a collection-list XML reply, where each "tracing" element describes one Collection. Each
 * finished Collection is appended to a caller-supplied list, and the reply's result code and
 * message are kept. The text buffer resets at every opening tag. It is trimmed and stored into the
 * matching field when a tag closes.
 */
package com.zenvator.api;

import com.zenvator.unit.Collection;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CollectionListParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	/**
	 * This is the caller's list, and it is never cleared here. Entries from repeated parses with
	 * the same list pile up.
	 */
	private List<Collection> list;
	private String temp;
	private Collection info;

	public CollectionListParser(List<Collection> collectionList) {
		list = collectionList;
	}

	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		temp = "";
		// The "tracing" tag marks each record. Field tags before the first one would find info
		// still null.
		if (localName.equals("tracing")) {
			info = new Collection();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (localName.equals("id")) {
			info.collectionID = temp;
		} else if (localName.equals("name")) {
			info.name = temp;
		} else if (localName.equals("cover")) {
			info.cover = temp;
		} else if (localName.equals("description")) {
			info.description = temp;
		} else if (localName.equals("volume")) {
			// The volume is kept as a string, with no numeric check.
			info.volume = temp;
		} else if (localName.equals("result")) {
			resultID = temp;
		} else if (localName.equals("result_msg")) {
			resultMsg = temp;
		}

		// The collection is added once its closing "tracing" tag arrives, after all of its fields
		// have been set.
		if (localName.equals("tracing")) {
			list.add(info);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		temp = temp + new String(ch, start, length);
	}

}
