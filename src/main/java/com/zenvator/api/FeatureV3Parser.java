/*
 * Reads a flat list of features, each with only an id and a name, into the caller's list. It
 * stores the default feature and category ids in a caller-supplied DefaultFeatureCategory, and
 * keeps the result code and message.
 */
package com.zenvator.api;

import com.zenvator.unit.DefaultFeatureCategory;
import com.zenvator.unit.Feature;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeatureV3Parser extends DefaultHandler {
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
	String temp;
	DefaultFeatureCategory dfc;
	
	public FeatureV3Parser(List<Feature> feature, DefaultFeatureCategory cat){
		list = feature;	
		dfc = cat;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("feature")){
			info = new Feature();
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		// id and name are not tied to any nesting, so an id or name tag anywhere is written to the
		// current feature.
		if (localName.equals("id")) info.featureID = temp;
		else if (localName.equals("name")) info.name = temp;
		else if (localName.equals("feature")) list.add(info);
		// This chain is separate from the one above, so each closing tag is tested against both
		// chains, and at most one branch in each runs.
		if (localName.equals("default_feature_id")){
			// parseInt throws NumberFormatException on empty or non-numeric text, which ends the
			// parse.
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
