/*
 * Turns a news-list XML response into News objects appended to a caller-supplied list, and writes
 * the total, result code and message into a caller-supplied APIResult. Each news opening tag
 * creates a fresh News and sets inNews. Closing tags inside it fill that News from the trimmed
 * text buffer, and the news closing tag appends it to the list. Outside news elements, total,
 * result and result_msg go to the APIResult. The field mapping is the same as in NewsDetailParser,
 * except that each news element yields a new object.
 */
package com.zenvator.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.News;

import java.text.SimpleDateFormat;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsListParser extends DefaultHandler
{
	private static final String logTag = "NewsListParser";

	// ===========================================================
	// Fields
	// ===========================================================
	private List<News> list;
	/**
	 * The News being filled; replaced at each news opening tag and still pointing at the last one
	 * after the parse.
	 */
	private News info;
	private String temp;
	APIResult result;
	/**
	 * True from a news opening tag to its closing tag. It sends closing tags either to info or to
	 * result.
	 */
	boolean inNews = false;
	// ===========================================================
	// Constructors
	// ===========================================================

	public NewsListParser(List<News> list, APIResult result)
	{
		this.list = list;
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
		if (localName.equals("news"))
		{
			inNews = true;
			info = new News();
		}
	}

	/** Gets be called on closing tags like: </tag> */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();
		if(inNews)
		{
			// id, total_count, large_banner_flag and url_type need numeric text, because
			// Integer.parseInt throws on anything else and ends the parse.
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
				// Text this pattern cannot parse is logged and skipped, so one bad date does not
				// end the list parse.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try
				{
					
					info.setDisplayDate( sdf.parse(temp));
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
			// total is taken as reported by the response; it is not a count of the news elements
			// parsed here.
			if (localName.equals("total"))
				result.listCnt = Integer.parseInt(temp);
			else if (localName.equals("result"))
				result.resultID = temp;
			else if (localName.equals("result_msg"))
				result.resultMsg = temp;
			else if (localName.equals("action"))
				;
		}
		
		if (localName.equals("news"))
		{
			// Appending needs a non-null list from the constructor. The News is added before
			// inNews is cleared.
			list.add(info);
			inNews = false;
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
