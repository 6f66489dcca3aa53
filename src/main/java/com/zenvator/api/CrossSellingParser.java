/*
 * Builds one CrossSellEntity per message element into a caller-supplied list, and records the
 * response's result code and message both in its own fields and in a shared APIResult. The uri
 * text of a message is split into parameters by URIHandler, and only action and keyword are
 * copied. Text is buffered between the start and end tags and trimmed before use.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.CrossSellEntity;
import com.zenvator.utilities.URIHandler;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CrossSellingParser extends DefaultHandler {
	APIResult result;
	String resultID = "";
	String resultMsg = "";
	private List<CrossSellEntity> list;
	private CrossSellEntity info;
	private String temp;
	public CrossSellingParser(List<CrossSellEntity> _list, APIResult _result){
		list = _list;
		result = _result;
	}
	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}
	@Override
	public void startDocument() throws SAXException {		
	}
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("message")){
			info = new CrossSellEntity();
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (localName.equals("uri")){
			// Only keys present in the map are copied, so a missing action or keyword leaves that
			// field as the new entity had it.
			Map<String, String> param = URIHandler.getURIDictionary(temp);
			if (param.get("action")!=null) info.setCrossSellAction(param.get("action"));
			if (param.get("keyword")!=null) info.setCrossSellKeyword(param.get("keyword"));
		}
		else if (localName.equals("content")) info.setCrossSellMessage(temp);
		
		// This chain is separate from the message fields, so result tags are stored wherever they
		// appear in the document.
		if (localName.equals("result")){
			result.resultID = temp;
			resultID = temp;
		}
		else if (localName.equals("result_msg")) {
			result.resultMsg = temp;
			resultMsg = temp;
		}	

		if (localName.equals("message")){
			// The entity is added when its message element closes, after its uri and content have
			// been applied.
			list.add(info);
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		temp += new String(ch, start, length);
	}
}
