/*
 * Fills a caller-supplied BookPayment, a list of ChannelPayment entries and an APIResult while a
 * SAX parser reads a payment-list XML response. startElement clears the text buffer and raises a
 * flag on entering book_payment or channel_payment, and characters accumulates text. endElement
 * then routes the buffered text by element name to whichever object the flags select. Channel
 * entries are looked up by channel_id among objects already in the list, so a list reused across
 * parses gains one period per matching block.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.ChannelPayment;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PaymentListParser extends DefaultHandler {

	/**
	 * Caller-owned objects; the parser writes into them but never replaces the references, so
	 * results are read from the caller's own instances after the parse.
	 */
	BookPayment bookPayment;
	List<ChannelPayment> paymentList;
	String temp;
	/**
	 * Flags select the target object: name, currency, price, pid, billing_id and description occur
	 * in both blocks, so the same tag goes to a different object depending on these.
	 */
	boolean insideBookPayment = false;
	boolean insideChannelPayment = false;
	private APIResult result;
	/**
	 * Entry and period being built for the current channel_payment; both are looked up or created
	 * at channel_id and cleared when the block ends.
	 */
	ChannelPayment currentChannelPayment;
	ChannelPayment.ChannelPaymentPeriod currentChannelPaymentPeriod;
	
	public PaymentListParser(BookPayment bookPayment, List<ChannelPayment> paymentList,APIResult result) {
		this.bookPayment = bookPayment;
		this.paymentList = paymentList;
		this.result = result;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Cleared at every start tag, so at an end tag temp holds only the text after the last
		// child's start; for a leaf such as <price>99</price> it is exactly 99.
		temp = "";
		
		if (localName.equals("book_payment"))
			this.insideBookPayment = true;
		else if(localName.equals("channel_payment"))
			this.insideChannelPayment = true;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if(this.insideBookPayment){
			if (localName.equals("name"))
				bookPayment.name = temp;
			else if(localName.equals("currency"))
				bookPayment.currency = temp;
			else if(localName.equals("price"))
				bookPayment.price = temp;
			else if(localName.equals("pid"))
				bookPayment.pid = temp;
			else if(localName.equals("billing_id"))
				bookPayment.billingID = temp;
			else if(localName.equals("description"))
				bookPayment.description = temp;
			else if(localName.equals("book_payment")){
				this.insideBookPayment = false;
			}
		}
		
		if(this.insideChannelPayment){
			if (localName.equals("channel_id")) {
				// On a matching channel id the existing entry is taken out of the list, and the
				// break right after remove stops the for-each before its iterator advances over
				// the modified list.
				for(ChannelPayment payment : this.paymentList){
					if(payment.channelID.equals(temp)){
						this.currentChannelPayment = payment;
						this.paymentList.remove(currentChannelPayment);
						break;
					}
				}
				
				// Without a match currentChannelPayment is still null, because the previous
				// block's end reset it, so a fresh entry is made.
				if(currentChannelPayment == null){
					currentChannelPayment = new ChannelPayment();
				}
				// One new period is created for each channel_payment block; it is null here
				// because the previous block's end cleared it.
				if(currentChannelPaymentPeriod == null){
					currentChannelPaymentPeriod = new ChannelPayment.ChannelPaymentPeriod();
				}
				currentChannelPayment.channelID = temp;
			} else if(localName.equals("name"))
				currentChannelPayment.name = temp;
			else if(localName.equals("description"))
				currentChannelPayment.description = temp;
			else if(localName.equals("valid_days"))
				currentChannelPaymentPeriod.validDays = Integer.parseInt(temp);
			else if(localName.equals("currency"))
				currentChannelPaymentPeriod.currency = temp;
			else if(localName.equals("price"))
				currentChannelPaymentPeriod.price = temp;
			else if(localName.equals("pid"))
				currentChannelPaymentPeriod.pid = temp;
			else if(localName.equals("billing_id"))
				currentChannelPaymentPeriod.billingID = temp;
			else if(localName.equals("period_desc"))
				currentChannelPaymentPeriod.periodDesc = temp;
			else if(localName.equals("channel_payment")){
				// Closing a block appends its single period and puts the entry back at the end of
				// the list, so an entry matched again gains another period and moves to the end.
				currentChannelPayment.periodList.add(currentChannelPaymentPeriod);
				this.paymentList.add(currentChannelPayment);
				currentChannelPaymentPeriod = null;
				currentChannelPayment = null;
				this.insideChannelPayment = false;
			}
		}
		
		// The status is taken only outside both payment blocks, so same-named tags nested inside
		// them are not read as the result.
		if(!this.insideBookPayment && !this.insideChannelPayment){
			if (localName.equals("result")) 
				result.resultID = temp;	
			else if (localName.equals("result_msg")) 
				result.resultMsg = temp;
		}
		
	}
	
	@Override
	public void  characters(char[] ch, int start, int length)
	{
		// SAX may deliver one text node in several calls, so chunks are appended rather than
		// assigned.
		temp += new String(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}	
}
