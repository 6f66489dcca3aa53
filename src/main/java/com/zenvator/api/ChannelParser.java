/*
 * Turns a channel-list XML reply into Channel objects and records the reply's result code and
 * message. startElement clears the text buffer and opens a new Channel when a "channel" element
 * starts. characters appends raw text to that buffer. endElement trims the buffer and copies it
 * into the Channel field or result string that matches the closing tag. Closing "channel" appends
 * the finished object to the caller's list.
 */
package com.zenvator.api;

import com.zenvator.unit.Channel;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelParser extends DefaultHandler {
	/**
	 * Both result strings stay empty if the reply has no result or result_msg element.
	 */
	String resultID = "";
	String resultMsg = "";
	/**
	 * This is the caller's own list, and finished channels are appended to it. Nothing here clears
	 * it, so reusing a list across parses adds to what it already holds.
	 */
	private List<Channel> list;
	private String temp;
	private Channel info;

	public ChannelParser(List<Channel> channelList) {
		list = channelList;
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
		// The buffer resets at every opening tag. A closing tag therefore sees only the text that
		// came after the most recent opening tag.
		temp = "";
		if (localName.equals("channel")) {
			info = new Channel();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		// The field tags expect an open channel element. info stays null until the first "channel"
		// start, and a field tag before it would dereference null.
		if (localName.equals("id")) {
			info.channelID = temp;
		} else if (localName.equals("name")) {
			info.name = temp;
		} else if (localName.equals("description")) {
			info.description = temp;
		} else if (localName.equals("cover")) {
			info.coverLink = temp;
		} else if (localName.equals("bkcover")) {
			info.bkCoverLink = temp;
		} else if (localName.equals("billing_id")) {
			info.billingID = temp;
		} else if (localName.equals("price")) {
			info.price = temp;
		} else if (localName.equals("currency")) {
			info.currency = temp;
		} else if (localName.equals("start_date")) {
			info.start_date = temp;
		} else if (localName.equals("expire_date")) {
			info.expire_date = temp;
		} else if (localName.equals("payment")) {
			info.payment = temp;
		} else if (localName.equals("status")) {
			info.status = temp;
		} else if (localName.equals("status_desc")) {
			info.status_desc = temp;
		} else if (localName.equals("total")) {
			// The "total" element is stored in the channel's volume field.
			info.volume = temp;
		} else if (localName.equals("result")) {
			resultID = temp;
		} else if (localName.equals("result_msg")) {
			resultMsg = temp;
		}

		// This check sits outside the chain above because "channel" has no field of its own and
		// only needs to add the object.
		if (localName.equals("channel")) {
			list.add(info);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may split one text node across several calls, so each piece is appended rather
		// than replacing the buffer.
		temp = temp + new String(ch, start, length);
	}

}
