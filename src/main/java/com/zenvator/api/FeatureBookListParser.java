/*
 * Reads a featured-books response into categories, each with its own list of books. Categories are
 * appended to the caller's category list and mapped to their books in the caller's map. Three
 * flags follow the nesting of category, book_list and book, and endElement uses them to decide
 * whether a tag such as id or name belongs to the category or to the current book. A new list is
 * made at each book_list start, and that list is the one mapped when the enclosing category
 * closes. Result code and message go to the shared APIResult at any depth.
 */
package com.zenvator.api;

import android.graphics.Color;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeatureBookListParser extends DefaultHandler {
	APIResult result;
	private List<Book> list;
	private Category category;
	/**
	 * The constructor replaces this initializer and the one on categoryList with the caller's
	 * collections, so the results land there.
	 */
	private Map<Category, List<Book>> categoryBookList  = new HashMap<Category, List<Book>>();
	private List<Category> categoryList = new ArrayList<Category>();
	private Book info;
	private String temp;	
	boolean inCategory = false;
	boolean inBook = false;
	boolean inBookList = false;
	private static final String classTag = "FeatureBookListParser";
	
	public FeatureBookListParser(List<Category> cateList, Map<Category, List<Book>> catBookList, APIResult _result){
		categoryBookList = catBookList;		
		categoryList = cateList;		
		result = _result;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		temp = "";
		if (localName.equals("category")){
			inCategory = true;
			category = new Category();
		}
		else if (localName.equals("book_list")){
			inBookList = true;
			list = new ArrayList<Book>();
		}
		else if (localName.equals("book")){
			inBook = true;
			info = new Book();
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		// Category fields are read only outside book_list, so a book's id or name never overwrites
		// the category's.
		if (inCategory && !inBook && !inBookList){
			if (localName.equals("id")) category.categoryID = temp;
			else if (localName.equals("name")) category.name = temp;
			else if (localName.equals("highlight_color")) {
				// The colour text is four comma-separated numbers in r,g,b,a order; for example,
				// "255,128,0,200" becomes Color.argb(200, 255, 128, 0).
				String[] numlist = temp.split(",");
				try {
					category.highLightColor = Color.argb(Integer.parseInt(numlist[3]), Integer.parseInt(numlist[0]), Integer.parseInt(numlist[1]), Integer.parseInt(numlist[2]));						
				} 
				// a malformed colour value is ignored
				catch (Exception e) { }
			}	
			else if (localName.equals("highlight_color_text")) {
				// Uses the same r,g,b,a layout as highlight_color; with fewer than four parts or a
				// non-number, the exception is caught and the colour is left unchanged.
				String[] numlist2 = temp.split(",");
				try {
					category.highLightColorText = Color.argb(Integer.parseInt(numlist2[3]), Integer.parseInt(numlist2[0]), Integer.parseInt(numlist2[1]), Integer.parseInt(numlist2[2]));						
				} 
				catch (Exception e) { }
			}			
			else if (localName.equals("highlight_text")) category.highLightText = temp;
			else if (localName.equals("total")) category.booksNum = temp;			
		}
		
		else if (inBook){
			// A total inside a book goes to the APIResult list count, while a total directly under
			// the category sets booksNum.
			if (localName.equals("total")) result.listCnt = Integer.parseInt(temp);
			else if (localName.equals("id")) info.bookID = temp;
			else if (localName.equals("name")) info.title = temp;
			else if (localName.equals("author")) info.author = temp;
			else if (localName.equals("publisher")) info.publisher = temp;
			else if (localName.equals("is_subscribed")) info.subscribed = temp.equals("1");
			else if (localName.equals("is_purchased")) info.purchased = temp.equals("1");
			else if (localName.equals("is_channel_book")) info.isChannelBook = temp.equals("1");
			else if (localName.equals("restricted")) {				
				// The raw restricted text is kept and also turned into a flag that is true only
				// for "1".
				info.restricted = temp;
				info.regionalRestricted = temp.equals("1");
			}
			else if (localName.equals("price")) info.price = temp;
			else if (localName.equals("currency")) info.currency = temp;
			else if (localName.equals("book_version")) info.bookVer = temp;
			else if (localName.equals("book_version_text")) info.bookVersionText = temp;
			else if (localName.equals("status")) info.status = (temp.length()>0)?Integer.parseInt(temp):0;
			else if (localName.equals("collections_id")) info.collectionID = temp;
			else if (localName.equals("collections_name")) info.collectionName = temp;
			else if (localName.equals("source")) info.regionName = temp;
			else if (localName.equals("has_image_hq")) info.hasImageHQ = temp.equals("1");
			else if (localName.equals("label")) info.label = temp;
			else if (localName.equals("label_text")) info.labelText = temp;
			else if (localName.equals("latestBookText")) info.latestBookText = temp;
			
			else if (localName.equals("bkcover")) {
				// One Cover is built for each bkcover tag from a base path; for example, "img/12"
				// gives "img/12.jpg", "img/12_m.jpg" and "img/12_l.jpg".
				Book.Cover cover = info.new Cover();
				cover.cover_s = temp + ".jpg";
				cover.cover_m = temp + "_m.jpg";
				cover.cover_l = temp + "_l.jpg";
				info.cover.add(cover);
			}
		}
		
		if (localName.equals("result")){
			result.resultID = temp;
		}
		else if (localName.equals("result_msg")) {
			result.resultMsg = temp;
		}	

		// A closing book is appended to the list from the latest book_list start, and inBook is
		// cleared so that later category tags reach the category again.
		if (localName.equals("book")){
			list.add(info);
			inBook = false;
		}
		else if(localName.equals("book_list")){
			inBookList = false;
		}
		else if(localName.equals("category")){
			// The category is stored only when its element closes, after its fields and books are
			// complete; categoryList keeps document order.
			categoryBookList.put(category, list);
			categoryList.add(category);
			inCategory = false;
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text chunks are joined, because SAX may split one text node across several calls.
		temp += new String(ch, start, length);
	}
	
	public void startDocument() throws SAXException {		
	}
	
	public void endDocument() throws SAXException {
	}

}
