/*
 * Fills one existing Book, and a shared SNSmsg, from a SAX stream that describes a single book.
 * startDocument resets the book's view state and empties its lists. startElement opens a nested
 * section (channel, related book, topic, collection, social details, coin or download selection)
 * and creates the object that section will fill. endElement first offers the trimmed text to
 * whichever section is open and adds the finished object to its list on the section's end tag;
 * only otherwise is the tag treated as a top-level book field. The result code and message stay on
 * the parser for the caller to read after parsing.
 */
package com.zenvator.api;

import android.content.Context;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.unit.Book;
import com.zenvator.unit.Channel;
import com.zenvator.unit.Coin;
import com.zenvator.unit.SNSmsg;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for book information
 */
public class BookInfoParser extends DefaultHandler {
	private static final String classTag = "BookInfoParser";

	/**
	 * This may be null; it is used only when setting a coin's type.
	 */
	private Context mContext;
	String resultID = "";
	String resultMsg = "";
	Book.Cover cover;
	Book related;
	Channel channel;
	Book collectionBook;
	/**
	 * Caller-owned message object; the social_detail fields are written straight into it.
	 */
	SNSmsg socialMsg;
	Coin coin;
	Book.DownloadSource dlSource;

	/**
	 * Text of the current element, reset at each start tag and built up by characters.
	 */
	String temp;
	boolean inBookCover = false;
	boolean inChannel = false;
	boolean inRelatedBook = false;
	boolean inTopic = false;
	boolean inBookCollection = false;
	boolean inSocialDetails = false;
	boolean inCoin = false;
	boolean inSource = false;

	Book info;

	public String getResultID() {
		return this.resultID;
	}

	public String getResultMsg() {
		return this.resultMsg;
	}

	public BookInfoParser(Book b, SNSmsg social, Context context) {
		info = b;
		this.socialMsg = social;
		this.mContext = context;
	}

	@Override
	public void startDocument() throws SAXException {
		// A book that is downloading keeps that state; any other state is replaced with View
		// before fields are read.
		if (info.state != Enumeration.BookState.Downloading) {
			info.state = Enumeration.BookState.View;
		}

		// remove old content
		info.cover.clear();
		// Every list that this parser fills is cleared before it is filled again.
		info.topic.clear();
		info.channels.clear();
		info.relatedBook.clear();
		info.coinList.clear();
		info.collectionBookList.clear();
		info.downloadSourceList.clear();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		temp = "";

		// A cover tag inside a channel or a related book belongs to that object, so it opens a
		// book cover only outside those two sections.
		if (!inChannel && !inRelatedBook && localName.equals("cover")) {
			inBookCover = true;
			cover = info.new Cover();
		} else if (localName.equals("channel")) {
			inChannel = true;
			channel = new Channel();
		} else if (localName.equals("related_book")) {
			inRelatedBook = true;
			related = new Book();
		} else if (localName.equals("topic")) {
			inTopic = true;
		} else if (localName.equals("book_collection")) {
			inBookCollection = true;
			collectionBook = new Book();
		} else if (localName.equals("social_detail")) {
			inSocialDetails = true;
		} else if (localName.equals("coin")) {
			inCoin = true;
			coin = new Coin();
		} else if (localName.equals("selection")) {
			inSource = true;
			// DownloadSource is an inner class, so a fresh Book serves as its enclosing instance
			// rather than the book being filled.
			dlSource = new Book().new DownloadSource();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Trimming drops the indentation and line breaks that the XML layout adds around values.
		temp = temp.trim();
		// Sections are tested before the top-level fields and in this fixed order. For example, an
		// id inside a channel sets the channel's ID and leaves the book's ID untouched.
		if (inChannel) {
			if (localName.equals("id")) {
				channel.channelID = temp;
			} else if (localName.equals("cover")) {
				channel.coverLink = temp;
			} else if (localName.equals("channel")) {
				inChannel = false;
				info.channels.add(channel);
				// Any channel entry marks the book as a channel book.
				info.isChannelBook = true;
			}
		} else if (inRelatedBook) {
			if (localName.equals("id")) {
				related.bookID = temp;
			} else if (localName.equals("bkcover")) {
				Book.Cover cc = related.new Cover();
				// bkcover gives a base path from which three sizes are built: a base of
				// "covers/42" yields covers/42.jpg, covers/42_m.jpg and covers/42_l.jpg.
				cc.cover_s = temp + ".jpg";
				cc.cover_m = temp + "_m.jpg";
				cc.cover_l = temp + "_l.jpg";
				related.cover.add(cc);
			} else if (localName.equals("related_book")) {
				inRelatedBook = false;
				info.relatedBook.add(related);
			}
		} else if (inTopic) {
			// Inside a topic, every tag except the topic's own closing tag is skipped.
			if (localName.equals("topic")) {
				inTopic = false;
			}
		} else if (inBookCollection) {
			if (localName.equals("id")) {
				collectionBook.bookID = temp;
			} else if (localName.equals("label")) {
				collectionBook.title = temp;
			} else if (localName.equals("book_collection")) {
				inBookCollection = false;
				info.collectionBookList.add(collectionBook);
			}
		} else if (inSocialDetails) {
			if (localName.equals("social_subject")) {
				// Subject and description each fill two fields of the message with the same text.
				socialMsg.name = temp;
				socialMsg.subject = temp;
			} else if (localName.equals("social_desc")) {
				socialMsg.description = temp;
				socialMsg.userInput = temp;
			} else if (localName.equals("social_google_link")) {
				socialMsg.appLink = temp;
			} else if (localName.equals("social_link")) {
				socialMsg.link = temp;
			} else if (localName.equals("social_image")) {
				socialMsg.picture = temp;
			} else if (localName.equals("social_email_template")) {
				socialMsg.emailTemplate = temp;
			} else if (localName.equals("social_detail")) {
				inSocialDetails = false;
			}
		} else if (inCoin) {
			if (localName.equals("currency")) {
				// Without a context the coin keeps its default type, but it is still added to the
				// list when the coin closes.
				if (mContext != null) {
					coin.setCoinType(Coin.COIN_TYPE.createCoin(temp), mContext);
				}
			} else if (localName.equals("amount")) {
				try {
					// A non-numeric amount is logged, and the coin keeps its earlier amount.
					coin.setAmount(Integer.parseInt(temp));
				} catch (Exception e) {
					Log.e(Constants.logTag, "" + e.getMessage(), e);
				}
			} else if (localName.equals("coin")) {
				if (coin != null) {
					info.coinList.add(coin);
				}
				inCoin = false;
			}
		} else if (inSource) {
			if (localName.equals("platform")) {
				dlSource.sourceName = temp;
			} else if (localName.equals("platform_text")) {
				dlSource.sourceText = temp;
			} else if (localName.equals("book_id")) {
				dlSource.sourceBookID = temp;
			} else if (localName.equals("selection")) {
				if (dlSource != null) {
					info.downloadSourceList.add(dlSource);
				}
				inSource = false;
			}
		} else if (localName.equals("name")) {
			// The fields from here on go directly onto the book being filled, once no section is
			// open.
			info.title = temp;
		} else if (localName.equals("id")) {
			info.bookID = temp;
		} else if (localName.equals("bkcover")) {
			Book.Cover cc = info.new Cover();
			cc.cover_s = temp + ".jpg";
			cc.cover_m = temp + "_m.jpg";
			cc.cover_l = temp + "_l.jpg";
			info.cover.add(cc);
		} else if (localName.equals("price")) {
			info.price = temp;
		} else if (localName.equals("billing_id")) {
			info.billingID = temp;
		} else if (localName.equals("currency")) {
			info.currency = temp;
		} else if (localName.equals("isbn")) {
			info.isbn = temp;
		} else if (localName.equals("author")) {
			info.author = temp;
		} else if (localName.equals("author_desc")) {
			info.authorDesc = temp;
		} else if (localName.equals("publisher")) {
			info.publisher = temp;
		} else if (localName.equals("publish_date")) {
			info.publishDate = temp;
		} else if (localName.equals("description")) {
			info.description = temp;
		} else if (localName.equals("short_description")) {
			info.description_s = temp;
		} else if (localName.equals("tags")) {
			info.tags = temp;
		} else if (localName.equals("source")) {
			info.source = temp;
		}

		else if (localName.equals("flip_mode")) {
			// An empty value maps to -1; otherwise the text is read as a decimal integer, so "2"
			// gives 2.
			info.flipMode = temp.length() > 0 ? Integer.parseInt(temp) : -1;
		} else if (localName.equals("snsType")) {
			info.snsType = temp.length() > 0 ? Integer.parseInt(temp) : -1;
		} else if (localName.equals("facebook_download")) {
			info.facebook = temp.length() > 0 ? Integer.parseInt(temp) : -1;
		} else if (localName.equals("collections_id")) {
			info.collectionID = temp;
		} else if (localName.equals("collections_name")) {
			info.collectionName = temp;
		} else if (localName.equals("collections_cover")) {
			info.collectionCover = temp;
		} else if (localName.equals("show_collection")) {
			// The boolean fields here are true only for exactly "1", except tracing, which is true
			// for anything but "0".
			info.isCollectionType = temp.equals("1");
		} else if (localName.equals("tracing")) {
			info.tracing = !temp.equals("0");
		} else if (localName.equals("purchased")) {
			info.purchased = temp.equals("1");
		} else if (localName.equals("subscribed")) {
			info.subscribed = temp.equals("1");
		} else if (localName.equals("restricted")) {
			// The raw restricted text is kept alongside its boolean reading.
			info.restricted = temp;
			info.regionalRestricted = temp.equals("1");
		} else if (localName.equals("preview")) {
			info.preview = Integer.parseInt(temp);
		} else if (localName.equals("preview_prefix")) {
			info.previewPrefix = temp;
		} else if (localName.equals("preview_suffix")) {
			info.previewSuffix = temp;
		} else if (localName.equals("downloadable")) {
			info.downloadable = temp.equals("1");
		} else if (localName.equals("file_size")) {
			info.fileSize = Long.parseLong(temp);
		} else if (localName.equals("prev_book_id")) {
			info.prevBook = temp;
		} else if (localName.equals("next_book_id")) {
			info.nextBook = temp;
		} else if (localName.equals("video_mode")) {
			info.videoMode = temp;
		} else if (localName.equals("sound_mode")) {
			info.soundMode = temp;
		} else if (localName.equals("text_mode")) {
			info.textMode = temp;
		} else if (localName.equals("book_version")) {
			info.bookVer = temp;
		} else if (localName.equals("purchase_status")) {
			info.purchaseStatus = temp;
		} else if (localName.equals("subscribe_status")) {
			info.subscribeStatus = temp;
		} else if (localName.equals("download_status")) {
			info.downloadStatus = temp;
		} else if (localName.equals("latest_book_text")) {
			info.updateText = temp;
		} else if (localName.equals("label")) {
			info.label = temp;
		} else if (localName.equals("label_text")) {
			info.labelText = temp;
		} else if (localName.equals("coin_button")) {
			info.showCoinBtn = temp.equals("1");
		} else if (localName.equals("purchase_button")) {
			info.showPurchaseBtn = temp.equals("1");
		} else if (localName.equals("result")) {
			this.resultID = temp;
		} else if (localName.equals("result_msg")) {
			this.resultMsg = temp;
		} else {
			// Tags with no handler, including the closing tags of containers not listed above, are
			// logged with their text and otherwise ignored.
			Log.e(Constants.logTag, "BookInfoParser: unknown return - " + localName + "=" + temp);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so chunks are concatenated.
		temp = temp + new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {

	}
}
