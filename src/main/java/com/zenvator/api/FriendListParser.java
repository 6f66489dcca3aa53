/*
 * Collects Friend entries into the caller's list and records the result code and message. Friends
 * inside a reader24List element are flagged as such accounts when they are created, since
 * is24ReaderFriend is set at that element's start and cleared at its end. Each friend's fields are
 * filled while isFriend is true, and the friend is added at its closing tag.
 */
package com.zenvator.api;

import com.zenvator.unit.Friend;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FriendListParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}
	List<Friend> friendList;
	Friend mFriend;
	String temp;
	boolean is24ReaderFriend = false;
	boolean isFriend = false;
	private static final String classTag = "BookInfoParser";

	public FriendListParser(List<Friend> flist){
		friendList = flist;	
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("reader24List")){
			is24ReaderFriend = true;
		}
		if (localName.equals("friend")){
			isFriend = true;
			mFriend = new Friend();
			// The flag is copied at creation, so it records whether this friend began inside
			// reader24List.
			mFriend.setIs24ReaderAcc(is24ReaderFriend);
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if(isFriend){
			// Integer.valueOf throws NumberFormatException on empty or non-numeric priority text,
			// which ends the parse.
			if (localName.equals("priority")) mFriend.setType(Integer.valueOf(temp));
			else if (localName.equals("fd_id")){
				// An empty fd_id is skipped, so the friend keeps whatever id it was created with.
				if (temp!=null && temp.length()>0)
					mFriend.setFriendID(temp);
			}
			else if (localName.equals("fd_name")) mFriend.setFriendName(temp);
			else if (localName.equals("reader24_id")) mFriend.setReader24ID(temp);
		}
		if (localName.equals("reader24List")){
			is24ReaderFriend = false;
		}
		if (localName.equals("friend")){
			// The friend is appended and isFriend is cleared, so tags after it no longer change
			// its fields.
			if(mFriend!=null)friendList.add(mFriend);
			isFriend = false;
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
