/*
 * Builds Index entries, each with its own list of Index.Dimension sizes, from icon and dimension
 * elements in a SAX parse and appends them to the caller's list. startElement opens a new Index at
 * icon and a new Dimension at dimension. endElement fills whichever is open, giving the dimension
 * precedence, then attaches a finished Dimension to the current Index and a finished Index to the
 * list. The result status is kept for getResultID and getResultMsg.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.Index;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShortcutDetailParser extends DefaultHandler{

	private static final String classTag = "ShortcutListParser";
	private List<Index> list;
	private String temp;
	Index index;
	Index.Dimension currentDimension;
	/**
	 * While dimensionStarted is true, child tags go to the Dimension even though an Index is also
	 * open.
	 */
	boolean indexStarted = false;
	boolean dimensionStarted = false;
	String resultID = "";
	String resultMsg = "";
	
	public ShortcutDetailParser(List<Index> list){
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
		
		if (localName.equals("icon")){
			index = new Index();
			indexStarted = true;
		}
		else if(localName.equals("dimension")){
			currentDimension = new Index.Dimension();
			dimensionStarted = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		temp = temp.trim();
		// Status tags are read at any depth, regardless of the open flags.
		if (localName.equals("result"))
			resultID = temp;
		else if(localName.equals("result_msg"))
			resultMsg = temp;
		
		// Checked first so that a dimension's size, width and height are never taken as icon
		// fields; size is stored as the dimension's name.
		if(dimensionStarted){
			if(localName.equals("size")){
				currentDimension.setName(temp);;
			}else if(localName.equals("width")){
				// A non-numeric width or height is logged and leaves that field unset instead of
				// aborting the parse.
				try{
					currentDimension.setWidth(Integer.parseInt(temp));
				}catch(Exception e){
					Log.e(Constants.logTag,e.getMessage(),e);
				}
			}else if(localName.equals("height")){
				try{
					currentDimension.setHeight(Integer.parseInt(temp));
				}catch(Exception e){
					Log.e(Constants.logTag,e.getMessage(),e);
				}
			}
		}else if(indexStarted){
			if (localName.equals("name")){
				index.setIndexName(temp);
			}else if (localName.equals("id"))
				try{
					index.setIndexID(Integer.parseInt(temp));
				}catch(Exception e){
					// An unparsable id is logged only when Constants.keepLog is set.
					if(Constants.keepLog){
						Log.e(Constants.logTag, classTag + e.getMessage(), e);
					}
				}
			else if(localName.equals("name")){
				index.setIndexName(temp);
			}
			else if(localName.equals("description")){
				index.setIndexDescription(temp);
			}
			else if(localName.equals("caption")){
				index.setIndexCaption(temp);
			}
			else if(localName.equals("cover")){
				index.setIconURL(temp);
			}
			else if(localName.equals("background_image")){
				index.setBgImageURL(temp);
			}
			else if(localName.equals("caption_bgcolor")){
				String[] color;
				try{
					// Expects four comma-separated integers in R,G,B,A order: "255,128,0,200" sets
					// R=255, G=128, B=0, A=200. With fewer parts, reading the missing index
					// throws, components already set stay set, and the failure is logged at
					// verbose level.
					color = temp.split(",");
					index.setCaptionR(Integer.parseInt(color[0]));
					index.setCaptionG(Integer.parseInt(color[1]));
					index.setCaptionB(Integer.parseInt(color[2]));
					index.setCaptionA(Integer.parseInt(color[3]));
				}catch(Exception e){
					Log.v(Constants.logTag, classTag + " - fail to decode color: " + temp);
				}
			}
			else if(localName.equals("uri")){
				index.setUri(temp);
			}
		}
		
		// The Index joins the list only at its closing tag, after all of its children have been
		// applied.
		if (localName.equals("icon")){
			this.list.add(index);
			indexStarted = false;
		}
		
		// A dimension is attached to the Index open at that moment, so dimension elements are
		// expected inside an icon.
		if(localName.equals("dimension")){
			index.getDimensionList().add(currentDimension);
			dimensionStarted = false;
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
