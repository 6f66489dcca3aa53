/*
 * Builds a list of NewsGroup from XML, acting as a SAX handler. Each group_item start creates a
 * new NewsGroup, its child elements set fields from the trimmed text gathered since the last start
 * tag, and the group_item end appends it to the list. Outside a group_item, errorCode and msg are
 * stored in the APIResult.
 */
package com.zenvator.hotlib.api;

import android.graphics.Color;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.NewsGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsGroupParser extends DefaultHandler {

    private static final String logTag = NewsGroupParser.class.getSimpleName();

    private List<NewsGroup> list;
    APIResult result;
    private NewsGroup info;
    private String temp;
    boolean inNewsGroup = false;

    public NewsGroupParser(List<NewsGroup> l, APIResult r) {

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
        // Creates a new object for each group_item, so fields from one group are never carried
        // into the next.
        if (localName.equals("group_item")) {
            inNewsGroup = true;
            info = new NewsGroup();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        temp = temp.trim();

        if (inNewsGroup) {
            if (localName.equals("rid")) {
                info.setRid(Integer.parseInt(temp));
            } else if (localName.equals("platform_id")) {
                info.setPlatformID(Integer.parseInt(temp));
            } else if (localName.equals("group_name")) {
                info.setGroupName(temp);
            } else if (localName.equals("sorting")) {
                info.setSorting(Integer.parseInt(temp));
            } else if (localName.equals("color")) {
                // Expects "#RRGGBB": "#FF8000" splits into FF, 80 and 00 and becomes an opaque
                // color with red 255, green 128 and blue 0. Shorter or non-hex text throws inside
                // the try, which leaves the color unset.
                try {
                    String red = temp.substring(1, 3);
                    String green = temp.substring(3, 5);
                    String blue = temp.substring(5, 7);
                    int c = Color.argb(255, Integer.parseInt(red, 16),
                            Integer.parseInt(green, 16), Integer.parseInt(blue, 16));
                    info.setColor(c);
                } catch (Exception e) {

                }
            }
        } else {
            if (localName.equals("errorCode")) {
                result.resultID = temp;
            } else if (localName.equals("msg")) {
                result.resultMsg = temp;
            } else if (localName.equals("action")) {
            }
        }
        // Every group_item is appended in document order, even one with no recognised children.
        if (localName.equals("group_item")) {
            list.add(info);
            inNewsGroup = false;
        }
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        temp += new String(buffer, start, length);
    }
}
