/*
 * Reads a bookmark restore reply with SAX into a caller-supplied DownloadBookmark. Inside
 * bookmark_copy, the content is URL-decoded and stored along with its update date, while the
 * result code and message are kept on the parser.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.unit.DownloadBookmark;

import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookmarkRestoreParser extends DefaultHandler {
	private static String logTag = "BookmarkRestoreParser";

	String resultID = "";
	String resultMsg = "";
	DownloadBookmark dlBookmark;

	public BookmarkRestoreParser(DownloadBookmark info) {
		this.dlBookmark = info;
	}

	public String getResultID() {
		return this.resultID;
	}

	public String getResultMsg() {
		return this.resultMsg;
	}

	String temp;
	boolean inBookmarkCopy = false;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		temp = "";
		if (localName.equals("bookmark_copy")) {
			inBookmarkCopy = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		temp = temp.trim();
		if (inBookmarkCopy) {
			if (localName.equals("content")) {
				try {
					// Content arrives URL-encoded, and decoding it as UTF-8 turns "a%20b" into "a
					// b". If decoding fails, the error is logged and the content stays as it was.
					dlBookmark.setContent(URLDecoder.decode(temp, "UTF-8"));
				} catch (Exception e) {
					Log.e(logTag, e.getMessage(), e);
				}
			} else if (localName.equals("update_date")) {
				dlBookmark.setUpdateDate(temp);
			}
		}

		if (localName.equals("result")) {
			this.resultID = temp;
		} else if (localName.equals("result_msg")) {
			this.resultMsg = temp;
		}

		// The flag is cleared only after the field checks, none of which match bookmark_copy
		// itself.
		if (localName.equals("bookmark_copy")) {
			inBookmarkCopy = false;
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
