/*
 * Turns a SAX stream of a book listing into Book objects appended to the caller's list.
 * Advertisement entries are kept too when a list is given, and the total count and result go to an
 * APIResult. startElement begins a new Book at each book tag, an Advertisement at ad_detail, or a
 * Cover on the current book. endElement routes trimmed text to the open ad, the open cover or the
 * current book, and appends the book when its tag closes.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Book;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookListParser extends DefaultHandler {
	private Book info;
	private List<Book> list;
	private List<Advertisement> adList;
	APIResult result;
	private Book.Cover cover;
	private Advertisement ad;

	/**
	 * With this constructor adList is null, so ad entries are still parsed but not kept.
	 */
	public BookListParser(List<Book> list, APIResult result) {
		this.list = list;
		this.adList = null;
		this.result = result;
	}

	public BookListParser(List<Book> list, List<Advertisement> adList, APIResult result) {
		this.list = list;
		this.adList = adList;
		this.result = result;
	}

	private String temp;
	boolean inAd = false;
	boolean inBookCover = false;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		temp = "";
		if (localName.equals("ad_detail")) {
			inAd = true;
			ad = new Advertisement();
		} else if (!inAd && localName.equals("cover")) {
			inBookCover = true;
			cover = info.new Cover();
		} else if (localName.equals("book")) {
			info = new Book();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		temp = temp.trim();

		// The ad and cover sections take priority, so tags inside them go to their owner and not
		// to the book.
		if (inAd) {
			if (localName.equals("book_id")) {
				ad.bookID = temp;
			} else if (localName.equals("cover")) {
				ad.cover = temp;
			} else if (localName.equals("cover_hd")) {
				ad.coverHD = temp;
			} else if (localName.equals("ad_detail")) {
				inAd = false;
				if (adList != null) {
					adList.add(ad);
				}
			}
		} else if (inBookCover) {
			if (localName.equals("small")) {
				cover.cover_s = temp;
			} else if (localName.equals("medium")) {
				cover.cover_m = temp;
			} else if (localName.equals("large")) {
				cover.cover_l = temp;
			} else if (localName.equals("cover")) {
				inBookCover = false;
				info.cover.add(cover);
			}
		} else if (localName.equals("total")) {
			// The listing's total count is stored on the result, not on a book.
			result.listCnt = Integer.parseInt(temp);
		} else if (localName.equals("id")) {
			info.bookID = temp;
		} else if (localName.equals("name")) {
			info.title = temp;
		} else if (localName.equals("author")) {
			info.author = temp;
		} else if (localName.equals("publisher")) {
			info.publisher = temp;
		} else if (localName.equals("is_subscribed")) {
			info.subscribed = temp.equals("1");
		} else if (localName.equals("is_purchased")) {
			info.purchased = temp.equals("1");
		}

		else if (localName.equals("restricted")) {
			info.regionalRestricted = temp.equals("1");
		} else if (localName.equals("is_channel_book")) {
			info.isChannelBook = temp.equals("1");
		} else if (localName.equals("price")) {
			info.price = temp;
		} else if (localName.equals("currency")) {
			info.currency = temp;
		}

		else if (localName.equals("book_version")) {
			info.bookVer = temp;
		} else if (localName.equals("book_version_text")) {
			info.bookVersionText = temp;
		} else if (localName.equals("status")) {
			// An empty status becomes 0.
			info.status = temp.length() > 0 ? Integer.parseInt(temp) : 0;
		} else if (localName.equals("collections_id")) {
			info.collectionID = temp;
		} else if (localName.equals("collections_name")) {
			info.collectionName = temp;
		} else if (localName.equals("source")) {
			// The source tag is stored as the book's region name.
			info.regionName = temp;
		} else if (localName.equals("has_image_hq")) {
			info.hasImageHQ = temp.equals("1");
		} else if (localName.equals("label")) {
			info.label = temp;
		} else if (localName.equals("label_text")) {
			info.labelText = temp;
		} else if (localName.equals("latestBookText")) {
			info.latestBookText = temp;
		} else if (localName.equals("result")) {
			this.result.resultID = temp;
		} else if (localName.equals("result_msg")) {
			this.result.resultMsg = temp;
		}

		// This check sits outside the chain above, so the book is appended whenever its tag
		// closes, whatever fields it contained.
		if (localName.equals("book")) {
			list.add(info);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		temp = temp + new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}
}
