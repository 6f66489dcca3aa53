/*
 * Describes one news group as a mutable bean with a name, an int colour, a platform ID, a rid and
 * a sorting value. The three int IDs start at zero, while color defaults to 0 and groupName to
 * null.
 */
package com.zenvator.unit;

public class NewsGroup {
	int color;
	String groupName;
	int platformID=0;
    int rid=0;
	
    int sorting=0;
    
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public int getPlatformID() {
		return platformID;
	}
	public void setPlatformID(int platformID) {
		this.platformID = platformID;
	}
	
	public int getRid() {
		return rid;
	}
	public void setRid(int rid) {
		this.rid = rid;
	}
	
	
	public int getSorting() {
		return sorting;
	}
	public void setSorting(int sorting) {
		this.sorting = sorting;
	}
	/**
	 * Static, so it returns the same constant tag for every instance.
	 */
	public static String getClasstag() {
		return classTag;
	}
	private static final String classTag="NewsGroup";
}
