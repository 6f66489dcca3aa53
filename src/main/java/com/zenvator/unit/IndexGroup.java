/*
 * Plain holder for one index entry: name, numeric ID, icon and background image URLs, a URI and a
 * map of extra values. String fields start empty rather than null and indexID starts at 0.
 */
package com.zenvator.unit;

import java.util.HashMap;
import java.util.Map;

public class IndexGroup {

	private String indexName=""; 
	
	private int indexID;
	
	private String iconURL="";
	
	private String bgImageURL="";
	
	private Map<String, Object> miscData = new HashMap<String, Object>();
	
	private String uri="";
	
	public String getIndexName() {
		return indexName;
	}
	
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	public int getIndexID() {
		return indexID;
	}
	
	public void setIndexID(int indexID) {
		this.indexID = indexID;
	}
	
	public String getIconURL() {
		return iconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	
	/**
	 * Returns the live map, so changes made by the caller are seen by this object; setMiscData
	 * replaces it outright and accepts null.
	 */
	public Map<String, Object> getMiscData() {
		return miscData;
	}
	
	public void setMiscData(Map<String, Object> miscData) {
		this.miscData = miscData;
	}

	public String getBgImageURL() {
		return bgImageURL;
	}

	public void setBgImageURL(String bgImageURL) {
		this.bgImageURL = bgImageURL;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	
	
}
