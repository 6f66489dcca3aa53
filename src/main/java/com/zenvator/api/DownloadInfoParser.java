/*
 * Fills a caller's Book with download fragments and its assignment id from a download-info
 * response. startDocument empties the book's fragment list, so each parse replaces earlier
 * fragments instead of appending to them. Inside a fragment element, closing tags fill the current
 * Book.Fragment; outside it, they fill assignID and the result fields.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.Book;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadInfoParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	Book info;
	Book.Fragment fragment;
	String temp;
	boolean inFragment = false;
	
	public DownloadInfoParser(Book b){
		info = b;	
	}
	
	public void startDocument() throws SAXException {		
		// Clearing the list here means a repeated parse on the same Book leaves only the newest
		// fragments.
		info.fragment.clear();
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		
		if (localName.equals("fragment")){
			inFragment = true;
			// Fragment is an inner class, so it is created through the owning Book instance.
			fragment = info.new Fragment();
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (inFragment){
			if (localName.equals("id")) fragment.fragmentID = temp;
			else if (localName.equals("file_url")) fragment.link = temp;
			else if (localName.equals("pdf_key")) fragment.pKey = temp;
			else if (localName.equals("shared_key")) fragment.sKey = temp;
			else if (localName.equals("md5")) fragment.md5 = temp;
			else if (localName.equals("epub_key")) fragment.epubKey = temp;
			else if (localName.equals("image_key")) fragment.imageKey = temp;
			else if (localName.equals("mc_key")) fragment.mcKey = temp;
			else if (localName.equals("viewer_type")) fragment.viewerType = temp;
			else if (localName.equals("fragment_size_byte")) fragment.fragmentSize = Integer.parseInt(temp);
			else if (localName.equals("page_number")) {
				// pageNumber is set to 0 first, so empty or non-numeric text leaves it at zero
				// instead of ending the parse; fragment_size_byte, by contrast, throws.
				fragment.pageNumber = 0;
				try{
					fragment.pageNumber = Integer.parseInt(temp);
				}catch(Exception e){
					Log.e(Constants.logTag, e.getMessage(), e);
				}
			}
			else if (localName.equals("fragment")){
				// The keys are aligned: viewer type "4" copies mcKey into imageKey, and any other
				// type copies imageKey into mcKey, so both fields hold the same key afterwards;
				// viewer_type must have been read before the fragment closes.
				if (fragment.viewerType.equals("4")) fragment.imageKey = fragment.mcKey;
				else fragment.mcKey = fragment.imageKey;
				inFragment = false;
				// Fragments are appended in document order, each once it has been fully read.
				info.fragment.add(fragment);
			}
		}
		else {
			if (localName.equals("assign_id")) info.assignID = temp;
			else if (localName.equals("result")) resultID = temp;
			else if (localName.equals("result_msg")) {
				resultMsg = temp;
			}
		}
		

	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		temp += new String(ch, start, length);
	}
	
	public void endDocument() throws SAXException {
	}

}
