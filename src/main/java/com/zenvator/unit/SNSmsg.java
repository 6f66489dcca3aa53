/*
 * Carries a share message for one SNS type: user input, post fields, and email subject, template
 * and app link, all empty until set.
 */
package com.zenvator.unit;

public class SNSmsg {
	public String snsType="";
	public String userInput="";
	
	public String name="";
	public String description="";
	public String link="";
	public String picture="";
	
	
	public String subject="";
	public String emailTemplate="";
	public String appLink="";
	
	public SNSmsg(String snsType){
		this.snsType=snsType;
	}
}
