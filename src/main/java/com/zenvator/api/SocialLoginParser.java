/*
 * Fills a caller-supplied User.SocialUserInfo from a SAX-parsed social login response, including
 * one account object per linked login type. It writes the result status both to the caller's
 * APIResult and to its own fields. Account details depend on element order: a type element creates
 * the email or Facebook account object, and the unlinkable, username, fb_id and fb_name elements
 * that follow write into it.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SocialLoginParser extends DefaultHandler{
	String temp;
	String resultID = "";
	String resultMsg = "";
	/**
	 * Last parsed login type; it persists across elements so that later account tags know which
	 * object to fill.
	 */
	int currentLoginType = 0;
	User.SocialUserInfo info;
	APIResult result;
	
	public SocialLoginParser(User.SocialUserInfo info, APIResult result){
		this.info = info;
		this.result = result;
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
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// user_id, result and result_msg match case-sensitively, while the other tags match
		// ignoring case.
		if (localName.equals("user_id"))
			info.userID = temp;
		else if(localName.equalsIgnoreCase("user_type"))
			info.userType = temp;
		else if(localName.equalsIgnoreCase("payment_method"))
			info.payment = temp;
		else if(localName.equalsIgnoreCase("reminder"))
			info.reminder = temp;
		else if(localName.equalsIgnoreCase("parent_control_level")){
			try{
				// A non-numeric value is silently ignored, leaving the earlier value in place.
				info.parentControl = Integer.parseInt(temp);
			}catch(Exception e){}
		}else if(localName.equalsIgnoreCase("newsctr_unread_count")){
			try{
				info.newsUnreadCount = Integer.parseInt(temp);
			}catch(Exception e){}
		}else if(localName.equalsIgnoreCase("user_avatar")){
			info.userAvator = temp;
		}else if(localName.equalsIgnoreCase("user_nickname")){
			info.nickname = temp;
		}else if(localName.equalsIgnoreCase("user_description")){
			info.userDescription = temp;
		}else if(localName.equalsIgnoreCase("type")){
			try{
				// If parsing fails, currentLoginType keeps the earlier type, which then decides
				// which account object is created again.
				currentLoginType = Integer.parseInt(temp);
			}catch(Exception e){}
			if(currentLoginType == API.PRIORITY.EMAIL.getCode()){
				info.emailInfo = new User.EmailAccInfo();
			}else if(currentLoginType == API.PRIORITY.FACEBOOK.getCode()){
				info.fbInfo = new User.FbAccInfo();
			}
		}else if(localName.equalsIgnoreCase("unlinkable")){
			// Picks the target account by the literal codes 2 and 3; only the exact text "1"
			// counts as true.
			if(currentLoginType == 2){
				info.emailInfo.unlinkable = temp.equals("1");
			}else if(currentLoginType == 3){
				info.fbInfo.unlinkable = temp.equals("1");
			}
		}else if(localName.equalsIgnoreCase("username")){
			info.emailInfo.username = temp;
		}else if(localName.equalsIgnoreCase("fb_id")){
			info.fbInfo.fbID = temp;
		}else if(localName.equalsIgnoreCase("fb_name")){
			info.fbInfo.fbName = temp;
		}else if(localName.equals("result")){
			// The status is mirrored to both places, so callers can read it from the shared
			// APIResult or from the getters.
			result.resultID = temp;
			this.resultID = temp;
		}else if(localName.equals("result_msg")){
			result.resultMsg = temp;
			this.resultMsg = temp;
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
