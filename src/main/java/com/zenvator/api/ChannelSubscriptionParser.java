/*
 * Builds SubscriptionDetail entries, one for each "period" element in a subscription reply, and
 * appends them to a caller-supplied list. It also keeps the reply's result code and message. Text
 * is gathered in a buffer that resets at each opening tag. The buffer is trimmed and applied
 * through setters when the matching tag closes.
 */
package com.zenvator.api;

import com.zenvator.unit.SubscriptionDetail;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelSubscriptionParser extends DefaultHandler {
	String resultID = "";
	String resultMsg = "";
	private List<SubscriptionDetail> list;
	private String temp;
	private SubscriptionDetail info;

	public ChannelSubscriptionParser(List<SubscriptionDetail> list) {
		this.list = list;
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
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		temp = "";
		// Each "period" element starts a new SubscriptionDetail. The field tags that follow write
		// into it.
		if (localName.equals("period")) {
			info = new SubscriptionDetail();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		if (localName.equals("valid_days")) {
			// For example, "30" becomes 30 days. Text that cannot be parsed as an integer leaves
			// the days unset and does not stop the parse.
			try {
				info.setSubscriptionDays(Integer.parseInt(temp));
			} catch (Exception e) {
				// malformed values are ignored
			}
		} else if (localName.equals("price")) {
			try {
				// For example, "12.50" becomes 12.5f. A non-numeric price is skipped in the same
				// way as the days.
				info.setPrice(Float.parseFloat(temp));
			} catch (Exception e) {
				// malformed values are ignored
			}
		} else if (localName.equals("billing_id")) {
			info.setProductKey(temp);
		} else if (localName.equals("currency")) {
			info.setCurrency(temp);
		} else if (localName.equals("result")) {
			resultID = temp;
		} else if (localName.equals("result_msg")) {
			resultMsg = temp;
		}

		// The finished period is added only after its closing tag, so all of its fields are
		// already set.
		if (localName.equals("period")) {
			list.add(info);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		temp = temp + new String(ch, start, length);
	}

}
