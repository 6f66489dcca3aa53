/*
 * Fills one caller-supplied News from a news-detail XML response and stores the result code and
 * message in a caller-supplied APIResult. Opening news_detail sets inNews. Until its closing tag,
 * each closing tag copies the trimmed text buffer into the matching News field; outside it, the
 * result tags go to the APIResult. The flag is cleared only after the field checks, so the
 * news_detail closing tag is itself tested against the news fields and matches none.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.News;

import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsDetailParser extends DefaultHandler
{
	private static final String logTag = "NewsDetailParser";

	// ===========================================================
	// Fields
	// ===========================================================
	private News info;
	private String temp;
	APIResult result;
	/**
	 * Keeps news fields apart from response-level tags, so a result tag inside news_detail is not
	 * taken as the response's result.
	 */
	boolean inNews = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	public NewsDetailParser(News info, APIResult result)
	{
		this.info = info;
		this.result = result;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue"> */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		temp = "";
		if (localName.equals("news_detail"))
			inNews = true;
	}

	/** Gets be called on closing tags like: </tag> */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();
		if (inNews)
		{
			// id, total_count, large_banner_flag and url_type go through Integer.parseInt, so
			// their text must be numeric; the other fields are stored as text.
			if (localName.equals("id"))
				info.setNewsID(Integer.parseInt(temp));
			else if (localName.equals("total_count"))
				info.setViewCount(Integer.parseInt(temp));
			else if (localName.equals("book_id"))
				info.setBookID(temp);
			else if (localName.equals("title"))
				info.setNewsTitle(temp);
			else if (localName.equals("short_desc"))
				info.setNewsContext(temp);
			else if (localName.equals("banner_img"))
				info.setNewsBannerImgPath(temp);
			else if (localName.equals("displayDate"))
			{
				// A new SimpleDateFormat is built for each date tag. Text that this pattern cannot
				// parse is logged, and the date setter is not called.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try
				{
					info.setDisplayDate(sdf.parse(temp));
				}
				catch (Exception e)
				{
					Log.e(logTag, e.getMessage(), e);
				}
			}
			else if (localName.equals("square_img"))
				info.setNewssquareImgPath(temp);
			else if (localName.equals("large_banner_flag"))
				info.setLargeBannerFlag(Integer.parseInt(temp));
			else if (localName.equals("crtDatetime"))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try
				{
					info.setCreateDate(sdf.parse(temp));
				}
				catch (Exception e)
				{
					Log.e(logTag, e.getMessage(), e);
				}
			}
			else if (localName.equals("display_name"))
				info.setDisplayName(temp);
			else if (localName.equals("time_diff"))
				info.setTimeDiff(temp);
			else if (localName.equals("time_diff_str"))
				info.setTimeDiffStr(temp);
			else if (localName.equals("url"))
				info.setUrl(temp);
			else if (localName.equals("mobile_url"))
				info.setMobileUrl(temp);
			else if (localName.equals("url_type"))
				info.setUrlType(News.URL_TYPE.valueOf(Integer.parseInt(temp)));
		}
		else
		{

			// Only result and result_msg are kept from outside news_detail; an action tag is
			// matched and ignored.
			if (localName.equals("result"))
				result.resultID = temp;
			else if (localName.equals("result_msg"))
				result.resultMsg = temp;
			else if (localName.equals("action"))
				;
		}

		// Cleared here, after the checks above, so tags that follow news_detail are read as
		// response-level tags.
		if (localName.equals("news_detail"))
			inNews = false;
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
