/*
 * Fills one News and an APIResult from a news-detail XML response, acting as a SAX handler. Each
 * element start clears the text buffer, characters appends to it, and endElement trims that text
 * and assigns it by element name. Inside news_detail the names map to News setters; outside it,
 * result and result_msg go to the APIResult.
 */
package com.zenvator.hotlib.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.News;

import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsDetailParser extends DefaultHandler {

    private static final String logTag = NewsDetailParser.class.getSimpleName();

    private News info;
    APIResult result;
    /**
     * Text of the element being closed; it is reset at every start tag, so a parent element's text
     * is only what follows its last child.
     */
    private String temp;
    boolean inNews = false;

    public NewsDetailParser(News n, APIResult r) {

        info = n;
        result = r;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        temp = "";
        // Matching uses localName, which SAX fills in only when the parser is namespace-aware.
        if (localName.equals("news_detail")) {
            inNews = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        temp = temp.trim();

        if (inNews) {
            if (localName.equals("id")) {
                // Numeric fields use Integer.parseInt, so empty or non-numeric text throws
                // NumberFormatException out of the parse.
                info.setNewsID(Integer.parseInt(temp));
            } else if (localName.equals("total_count")) {
                info.setViewCount(Integer.parseInt(temp));
            } else if (localName.equals("book_id")) {
                info.setBookID(temp);
            } else if (localName.equals("title")) {
                info.setNewsTitle(temp);
            } else if (localName.equals("short_desc")) {
                info.setNewsContext(temp);
            } else if (localName.equals("banner_img")) {
                info.setNewsBannerImgPath(temp);
            } else if (localName.equals("displayDate")) {
                // The date must match yyyy-MM-dd HH:mm:ss; a value that doesn't parse is logged
                // and the date is left unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    info.setDisplayDate(sdf.parse(temp));
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }

            } else if (localName.equals("square_img")) {
                info.setNewssquareImgPath(temp);
            } else if (localName.equals("large_banner_flag")) {
                info.setLargeBannerFlag(Integer.parseInt(temp));
            } else if (localName.equals("crtDatetime")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    info.setCreateDate(sdf.parse(temp));
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            } else if (localName.equals("display_name")) {
                info.setDisplayName(temp);
            } else if (localName.equals("time_diff")) {
                info.setTimeDiff(temp);
            } else if (localName.equals("time_diff_str")) {
                info.setTimeDiffStr(temp);
            } else if (localName.equals("url")) {
                info.setUrl(temp);
            } else if (localName.equals("mobile_url")) {
                info.setMobileUrl(temp);
            } else if (localName.equals("url_type")) {
                // The integer code is mapped through News.URL_TYPE.valueOf.
                info.setUrlType(News.URL_TYPE.valueOf(Integer.parseInt(temp)));
            }
        } else {
            // Outside news_detail only the status fields are read, so a same-named tag such as id
            // found there is ignored.
            if (localName.equals("result")) {
                result.resultID = temp;
            } else if (localName.equals("result_msg")) {
                result.resultMsg = temp;
            } else if (localName.equals("action")) {
            }
        }
        // Cleared after the dispatch above, so News fields are read only between the news_detail
        // start and end tags.
        if (localName.equals("news_detail")) {
            inNews = false;
        }

    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        temp += new String(buffer, start, length);
    }
}
