/*
 * Turns each shortcut element of a SAX-parsed response into an IndexGroup holding its name, id,
 * cover, background image and uri, and appends it to the caller's list when the element closes.
 * Result status tags are captured at any depth for getResultID and getResultMsg.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.IndexGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShortcutListParser extends DefaultHandler{

	private static final String classTag = "ShortcutListParser";
	private List<IndexGroup> list;
	private String temp;
	IndexGroup indexGroup; 
	boolean indexStarted = false;
	String resultID = "";
	String resultMsg = "";
	
	public ShortcutListParser(List<IndexGroup> list){
		this.list = list;
	}
	
	public String getResultID(){
		return this.resultID;
	}
	
	public String getResultMsg(){
		return this.resultMsg;
	}
			
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		temp = "";
		
		if (localName.equals("shortcut")){
			// A fresh IndexGroup per shortcut keeps one element's fields out of the next.
			indexGroup = new IndexGroup();
			indexStarted = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		temp = temp.trim();
		if (localName.equals("result"))
			resultID = temp;
		else if(localName.equals("result_msg"))
			resultMsg = temp;
		
		if(indexStarted){
			if (localName.equals("name")){
				indexGroup.setIndexName(temp);
			}else if (localName.equals("id"))
				try{
					indexGroup.setIndexID(Integer.parseInt(temp));
				}catch(Exception e){
					if(Constants.keepLog){
						Log.e(Constants.logTag, classTag + e.getMessage(), e);
					}
				}
			else if(localName.equals("cover")){
				indexGroup.setIconURL(temp);
			}
			else if(localName.equals("background_image")){
				indexGroup.setBgImageURL(temp);
			}
			else if(localName.equals("uri")){
				indexGroup.setUri(temp);
			}
		}
		
		// Adding at the closing tag means only completed groups reach the list, and they arrive in
		// document order.
		if (localName.equals("shortcut")){
			this.list.add(indexGroup);
			indexStarted = false;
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
