/*
 * Fills a caller-supplied banner list, a BannerAdvConfig and an APIResult from a SAX stream of
 * banner XML. startElement raises a flag for the list or config section being entered and creates
 * a BannerAdv for each banner or full_ad element. characters gathers element text, and endElement
 * routes that text by the active flags. When a banner closes, it gets a type from the list that
 * encloses it and is appended. The caller owns all three targets and reads the result either from
 * the APIResult or from the getters.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.BannerAdvConfig;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BannerListParser extends DefaultHandler {
	private static String logTag = "BannerListParser";
	private BannerAdv info;

	private List<BannerAdv> bannerList;
	private BannerAdvConfig config;
	APIResult result;
	/**
	 * These mirror the values written into the APIResult, so a caller holding only the parser can
	 * still read the result.
	 */
	String resultID = "";
	String resultMsg = "";

	public BannerListParser(List<BannerAdv> list, BannerAdvConfig config, APIResult r) {
		this.bannerList = list;
		this.config = config;
		this.result = r;
	}

	public String getResultID() {
		return this.resultID;
	}

	public String getResultMsg() {
		return this.resultMsg;
	}

	/**
	 * Text of the current element. It is reset at every start tag and extended by characters, so
	 * at an end tag it holds everything seen since the last start tag.
	 */
	String temp;

	/**
	 * Section flags are set on a container's start tag and cleared on its end tag. They decide
	 * where field text goes and which type a finished banner gets.
	 */
	boolean inBannerList = false;
	boolean inFullAdvList = false;
	boolean inFooterAdvlist = false;
	boolean inConfig = false;
	boolean inBanner = false;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		temp = "";

		if (localName.equals("banner_list")) {
			inBannerList = true;
		} else if (localName.equals("full_ad_list")) {
			inFullAdvList = true;
		} else if (localName.equals("footer_ad_list")) {
			inFooterAdvlist = true;
		} else if (localName.equals("banner_config")) {
			inConfig = true;
		} else if (localName.equals("full_ad") || localName.equals("banner")) {
			inBanner = true;
			info = new BannerAdv();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Text is used untrimmed in this class, so comparisons such as equals("1") also see any
		// whitespace around the element's value.
		if (inBanner) {
			if (localName.equals("id")) {
				info.setBannerID(temp);
			} else if (localName.equalsIgnoreCase("bkcover")) {
				info.setBannerURL(temp);
			} else if (localName.equalsIgnoreCase("uri")) {
				info.setURI(temp);
			} else if (localName.equalsIgnoreCase("score")) {
				// A score that is not a whole number is ignored, and the banner keeps whatever
				// score it already had.
				try {
					info.setScore(Integer.parseInt(temp));
				} catch (NumberFormatException e) {
				}
			}
		}

		if (inConfig) {
			if (localName.equals("landing_banner_enable")) {
				// The landing banner is on only for exactly "1", while the flags below are on for
				// anything but "0". For example, an empty full_ad_enable turns fullscreen ads on.
				config.setLandingBannerEnable(temp.equals("1"));
			} else if (localName.equalsIgnoreCase("landing_banner_link")) {
				config.setLandingBannerLink(temp);
			} else if (localName.equalsIgnoreCase("full_ad_enable")) {
				config.setFullscreenAdvEnable(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("full_ad_counter_display")) {
				config.setFullscreenAdvCounterDisplay(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("full_ad_counter_second")) {
				try {
					config.setFullscreenAdvCounterSecond(Integer.parseInt(temp));
				} catch (Exception e) {
					Log.e(logTag, e.getMessage(), e);
				}
			} else if (localName.equalsIgnoreCase("full_ad_app_open")) {
				config.setFullAdvAppOpen(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("full_ad_app_resume")) {
				config.setFullAdvAppResume(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("full_ad_book_open")) {
				config.setFullAdvBookOpen(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("full_ad_book_download")) {
				config.setFullAdvBookDownload(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("footer_ad_enable")) {
				config.setFooterAdvEnable(!temp.equals("0"));
			} else if (localName.equalsIgnoreCase("footer_ad_interval")) {
				try {
					config.setFooterAdvInterval(Integer.parseInt(temp));
				} catch (Exception e) {
					Log.e(logTag, e.getMessage(), e);
				}
			} else if (localName.equalsIgnoreCase("footer_admob_enable")) {
				config.setFooterAdvMobEnable(!temp.equals("0"));
			}
		}

		// Result tags are read at any depth, outside the section checks.
		if (localName.equals("result")) {
			this.result.resultID = temp;
			this.resultID = temp;
		} else if (localName.equals("result_msg")) {
			this.result.resultMsg = temp;
			this.resultMsg = temp;
		}

		if (localName.equals("banner_list")) {
			inBannerList = false;
		} else if (localName.equals("full_ad_list")) {
			inFullAdvList = false;
		} else if (localName.equals("footer_ad_list")) {
			inFooterAdvlist = false;
		} else if (localName.equals("banner_config")) {
			inConfig = false;
		} else if (localName.equals("full_ad") || localName.equals("banner")) {
			inBanner = false;
			// The first matching list flag decides the type. A banner outside all three lists is
			// still added, with no type set by this parser.
			if (inBannerList) {
				info.setBannerType(BannerAdv.BANNER_TYPE.BANNER_TYPE_BANNER);

			} else if (inFullAdvList) {
				info.setBannerType(BannerAdv.BANNER_TYPE.BANNER_TYPE_FULL_ADV);

			} else if (inFooterAdvlist) {
				info.setBannerType(BannerAdv.BANNER_TYPE.BANNER_TYPE_FOOTER_ADV);
			}
			bannerList.add(info);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so each piece is appended rather than
		// replacing the last.
		temp = temp + new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

}
