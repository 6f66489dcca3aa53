/*
 * Reads features, each with nested categories, into the caller's feature list, and writes the
 * default feature and category ids into a caller-supplied DefaultFeatureCategory. The inCate flag
 * decides whether id and name tags belong to the current Category or to the enclosing Feature. A
 * category is attached to its feature at the category's end tag, and the feature is added to the
 * list at its own end tag.
 */
package com.zenvator.api;

import com.zenvator.unit.Category;
import com.zenvator.unit.DefaultFeatureCategory;
import com.zenvator.unit.Feature;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeatureParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	List<Feature> list;
	Feature info;
	Category cate;
	String temp;
	/**
	 * True between a category's start and end tags; id and name are routed by it.
	 */
	boolean inCate = false;
	DefaultFeatureCategory dfc;
	
	public FeatureParser(List<Feature> feature, DefaultFeatureCategory cat){
		list = feature;	
		dfc = cat;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("feature")){
			info = new Feature();
		}
		else if (localName.equals("category")){
			inCate = true;
			cate = new Category();
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		// Only the first matching branch runs, so the order of these tests sets which object
		// receives each tag.
		if ((!inCate) && localName.equals("id")) info.featureID = temp;
		else if (inCate && localName.equals("id")) cate.categoryID = temp;
		else if ((!inCate) && localName.equals("name")) info.name = temp;
		else if (inCate && localName.equals("name")) cate.name = temp;
		else if (localName.equals("total")) cate.booksNum = temp;
		else if (localName.equals("feature")) list.add(info);
		else if (localName.equals("category")){
			// The category is attached to the most recently started feature, so categories must
			// appear inside their feature.
			info.cate.add(cate);
			inCate = false;
		}
		else if (localName.equals("default_feature_id")){
			// parseInt throws NumberFormatException on empty or non-numeric text, which ends the
			// parse; the same holds for default_category_id.
			dfc.defaultFeatureID = Integer.parseInt(temp);
		}
		else if (localName.equals("default_category_id")){
			dfc.defaultCategoryID = Integer.parseInt(temp);
		}
		else if (localName.equals("result")){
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
