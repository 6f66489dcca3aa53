/*
 * Parses a book-list XML reply into Book objects and writes the reply's total count, result code
 * and message into an APIResult. startDocument empties the target list, so after a parse it holds
 * only that reply's books. Each "book" element opens a new Book that the following field tags fill
 * in. Closing "book" appends it. Flag fields count as true only when their text is exactly "1".
 * Each "bkcover" tag adds a Cover whose three file names are built from one base name.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CollectionBookListParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	List<Book> collectionBookList;
	Book currentCollectionBook;
	boolean inBookCover;
	Book.Cover cover;
	String currentCover;
	String temp;
	APIResult result;

	/**
	 * A null list is swapped for a new ArrayList so the clear and add calls never hit null.
	 */
	public CollectionBookListParser(List<Book> homePage, APIResult result) {
		this.collectionBookList = homePage;
		if (homePage == null)
			collectionBookList = new ArrayList<Book>();
		this.result = result;
	}

	public String getResultID() {
		return resultID;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
		// Unlike the other handlers, this one clears the list at the start of every parse.
		collectionBookList.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		temp = "";

		if (localName.equals("book")) {
			currentCollectionBook = new Book();
		} else if (localName.equals("cover")) {
			inBookCover = true;
			// Cover is an inner class of Book, so it is created through the current book instance.
			// A "cover" tag therefore needs an open "book" element first.
			cover = currentCollectionBook.new Cover();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (localName.equals("id")) {
			currentCollectionBook.bookID = temp;
		} else if (localName.equals("label")) {
			currentCollectionBook.collectionLabel = temp;
		} else if (localName.equals("name")) {
			currentCollectionBook.title = temp;
		} else if (localName.equals("price")) {
			currentCollectionBook.price = temp;
		} else if (localName.equals("status")) {
			// A status that is not an integer throws NumberFormatException here. This is not a
			// SAXException, and it stops the parse.
			currentCollectionBook.status = Integer.parseInt(temp);
		} else if (localName.equals("restricted")) {
			// The raw text is kept, and its "1" test is also stored as a boolean. For example, "0"
			// gives regionalRestricted false.
			currentCollectionBook.restricted = temp;
			currentCollectionBook.regionalRestricted = temp.equals("1");
		} else if (localName.equals("is_purchased")) {
			currentCollectionBook.purchased = temp.equals("1");
		} else if (localName.equals("is_subscribed")) {
			currentCollectionBook.subscribed = temp.equals("1");
		} else if (localName.equals("is_channel_book")) {
			currentCollectionBook.isChannelBook = temp.equals("1");
		} else if (localName.equals("collections_id")) {
			currentCollectionBook.collectionID = temp;
		} else if (localName.equals("collections_name")) {
			currentCollectionBook.collectionName = temp;
		} else if (localName.equals("collections_cover")) {
			currentCollectionBook.collectionCover = temp;
		} else if (localName.equals("show_collection")) {
			currentCollectionBook.isCollectionType = temp.equals("1");
		} else if (localName.equals("book")) {
			collectionBookList.add(currentCollectionBook);
		}
		// builds small, medium and large cover file names from the base name
		else if (localName.equals("bkcover")) {
			// For example, a base name "b12" gives "b12.jpg", "b12_m.jpg" and "b12_l.jpg". The new
			// Cover is appended to the book's cover collection.
			Book.Cover newCover = currentCollectionBook.new Cover();
			newCover.cover_s = temp + ".jpg";
			newCover.cover_m = temp + "_m.jpg";
			newCover.cover_l = temp + "_l.jpg";
			currentCollectionBook.cover.add(newCover);
		} else if (localName.equals("total")) {
			// The list total goes into result.listCnt. It must be an integer, or parseInt throws.
			result.listCnt = Integer.parseInt(temp);
		} else if (localName.equals("result")) {
			// The result code and message are stored both here and on the shared APIResult, so
			// they can be read either way.
			resultID = temp;
			result.resultID = temp;
		} else if (localName.equals("result_msg")) {
			resultMsg = temp;
			result.resultMsg = temp;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		temp = temp + new String(ch, start, length);
	}

}
