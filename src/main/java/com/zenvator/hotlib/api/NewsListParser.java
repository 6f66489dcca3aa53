/*
 * Turns a news-list XML response into News objects, acting as a SAX handler. Each news_item_item
 * start creates a News, its child elements set fields from the trimmed text gathered since the
 * last start tag, and its end appends the News to the supplied list. Outside an item, total,
 * errorCode and msg fill the APIResult. Field handling matches NewsDetailParser element for
 * element.
 */
package com.zenvator.hotlib.api;

import android.util.Log;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.News;

import java.text.SimpleDateFormat;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsListParser extends DefaultHandler {

    private static final String logTag = NewsListParser.class.getSimpleName();

    private List<News> list;
    APIResult result;
    private News info;
    private String temp;
    boolean inNews = false;

    public NewsListParser(List<News> l, APIResult r) {

        list = l;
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
        if (localName.equals("news_item_item")) {
            inNews = true;
            info = new News();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        temp = temp.trim();

        if (inNews) {
            if (localName.equals("id")) {
                // Integer fields use Integer.parseInt, so empty or non-numeric text throws
                // NumberFormatException and stops the parse.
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
                // Dates must match yyyy-MM-dd HH:mm:ss; on failure the error is logged and the
                // date stays as it was.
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
                info.setUrlType(News.URL_TYPE.valueOf(Integer.parseInt(temp)));
            }
        } else {
            // total is read only outside an item and stored as listCnt, which is kept apart from
            // the number of items added to the list.
            if (localName.equals("total")) {
                result.listCnt = Integer.parseInt(temp);
            } else if (localName.equals("errorCode")) {
                result.resultID = temp;
            } else if (localName.equals("msg")) {
                result.resultMsg = temp;
            } else if (localName.equals("action")) {
            }
        }
        // Appends after the dispatch, in document order, and clears inNews so that later status
        // tags go to the APIResult.
        if (localName.equals("news_item_item")) {
            list.add(info);
            inNews = false;
        }
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        temp += new String(buffer, start, length);
    }
}
