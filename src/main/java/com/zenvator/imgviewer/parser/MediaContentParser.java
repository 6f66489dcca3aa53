/*
 * Reads a book's media-content XML through SAX callbacks and fills two lists supplied by the
 * caller: one Page per page element and one RichMedia per trigger element. Each trigger is tied to
 * the most recent page element, so triggers must come after the page they belong to. Attribute
 * strings are turned into numbers, flags and animation settings as each start tag arrives, and the
 * end callbacks add nothing to the lists.
 */
package com.zenvator.imgviewer.parser;

import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.Page;
import com.zenvator.imgviewer.unit.RichMedia;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MediaContentParser extends DefaultHandler {

	/**
	 * list and pageList are the caller's own lists, filled in place, and page holds the last page
	 * element seen so that triggers can read its ID.
	 */
	private List<RichMedia> list = null;
	private String temp;
	private RichMedia rm;
	private List<Page> pageList;
	private Page page;
	
	public MediaContentParser(List<RichMedia> list, List<Page> pageList){
		this.list = list;
		this.pageList = pageList;
	}
	
	/**
	 * Clearing here means a parse replaces whatever the lists held before, rather than adding to
	 * it.
	 */
	public void startDocument() throws SAXException{
		this.list.clear();
		this.pageList.clear();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// temp is reset for each element and collects its text in characters.
		temp = "";
		if (localName.equals("page")) {
			page = new Page();
			// page_no is required: a missing or non-integer value makes parseInt throw and stops
			// the parse.
			page.setPageID(Integer.parseInt(attributes.getValue("page_no")));
			// Flags like this are true only for the text true in any letter case, and any other
			// value or a missing attribute gives false.
			boolean nonZoomable = attributes.getValue("non_zoomable") == null ? false : attributes.getValue("non_zoomable").toLowerCase().equals("true");
			page.setNonZoomable(nonZoomable);
			if(attributes.getValue("overviewImg") != null){
				page.setOverviewImg(attributes.getValue("overviewImg"));
			}
			if(attributes.getValue("overviewTimeout") != null){
				page.setOverviewTimeout(Float.parseFloat(attributes.getValue("overviewTimeout")));
			}
			// overviewSize holds two comma-separated ratios, width then height, such as 0.5,0.75.
			String overviewSize = attributes.getValue("overviewSize");
			if(overviewSize != null){
				String[] strs = overviewSize.split(",");
				page.setOverviewWidthRatio(Float.parseFloat(strs[0]));
				page.setOverviewHeightRatio(Float.parseFloat(strs[1]));
			}
			pageList.add(page);
		} else if (localName.equals("trigger")) {
			rm = new RichMedia();
			// This reads the current page, so a trigger placed before any page element has no page
			// to read.
			rm.page = page.getPageID();
			String type = attributes.getValue("type");
			rm.trigger = type;
			rm.mediaType = attributes.getValue("mediaType");
			rm.iconAlig = attributes.getValue("iconAlignment");
			rm.iconPath = attributes.getValue("iconPath");
			rm.iconPath2 = attributes.getValue("iconPath");
			rm.previewImg = attributes.getValue("preview");
			rm.path = attributes.getValue("path");
			// path is required and may list several paths separated by commas; for example,
			// a.mp4,b.mp4 gives paths a length of 2.
			rm.paths = rm.path.split(",");
			rm.embedUsername = attributes.getValue("embedUserName") == null ? false
					: attributes.getValue("embedUserName").toLowerCase().equals("true");
			rm.windowsMode = attributes.getValue("windowMode") == null ? false
					: attributes.getValue("windowMode").toLowerCase().equals("true");
			rm.continuePlay = attributes.getValue("continuePlay") == null ? false : (attributes.getValue("continuePlay").toLowerCase().equals("true"));
			// A missing playbackCount defaults to 999, and missing name, title and description
			// default to empty strings.
			rm.playbackCount = attributes.getValue("playbackCount") == null ? 999 : (Integer.parseInt(attributes.getValue("playbackCount")));
			rm.name = attributes.getValue("name") == null ? "" : (attributes.getValue("name"));
			rm.title = attributes.getValue("title") == null ? "" : (attributes.getValue("title"));
			rm.description = attributes.getValue("description") == null ? "" : (attributes.getValue("description"));
			
			String xy = attributes.getValue("xy");
			// xy gives a position only, marked by -1 width and height. xywh is read afterwards, so
			// when both are present its values win.
			if(xy != null){
				String[] xylist = xy.split(",");
				rm.x = Float.parseFloat(xylist[0]);
				rm.y = Float.parseFloat(xylist[1]);
				rm.w = -1f;
				rm.h = -1f;
			}
			String xywh = attributes.getValue("xywh");
			if(xywh != null){
				String[] xywhlist = xywh.split(",");
				rm.x = Float.parseFloat(xywhlist[0]);
				rm.y = Float.parseFloat(xywhlist[1]);
				rm.w = Float.parseFloat(xywhlist[2]);
				rm.h = Float.parseFloat(xywhlist[3]);
			}
			
			String iconSize = attributes.getValue("iconSize");
			if(iconSize != null){
				String[] iconSizeList = iconSize.split(",");
				rm.scaleX = Float.parseFloat(iconSizeList[0]);
				rm.scaleY = Float.parseFloat(iconSizeList[1]);
				// Animation icons are scaled to the screen against a 768 by 1024 base, using the
				// smaller ratio. On a 1080 by 1920 screen, min(1.40625, 1.875) gives 1.40625, so
				// an icon size of 100 becomes 140.625.
				if(rm.mediaType.equals("animation")){
					float deviceScale = Math.min(Device.getWidth() / 768f, Device.getHeight() / 1024f);
					rm.scaleX = rm.scaleX * deviceScale;
					rm.scaleY = rm.scaleY * deviceScale;
				}
			}
			
			//animation
			if( attributes.getValue("framerate") != null){
				rm.mediaImageAnimation.setFramerate( Integer.parseInt(attributes.getValue("framerate")) );
			}
			if(attributes.getValue("loop") != null){
				rm.mediaImageAnimation.setLoop(attributes.getValue("loop") == null ? false : attributes.getValue("loop").toLowerCase().equals("true"));
			}
			if(attributes.getValue("reverse") != null){
				rm.mediaImageAnimation.setReverse(attributes.getValue("reverse") == null ? false : attributes.getValue("reverse").toLowerCase().equals("true"));
			}
			if(attributes.getValue("delay") != null){
				rm.mediaImageAnimation.setDelay(Float.parseFloat(attributes.getValue("delay")));
			}
			if(attributes.getValue("alpha") != null){
				String[] values = attributes.getValue("alpha").split(",");
				// alpha needs exactly six values: start alpha, end alpha, delay, duration, loop
				// and reverse, with loop and reverse true only for 1. Any other count is skipped
				// without error.
				if(values.length == 6){
					rm.mediaImageAnimation.setAlphaAnimation(rm.mediaImageAnimation.new AlphaAnimation());
					rm.mediaImageAnimation.getAlphaAnimation().setStartAlpha(Float.parseFloat( values[0] ));
					rm.mediaImageAnimation.getAlphaAnimation().setEndAlpha(Float.parseFloat( values[1] ));
					rm.mediaImageAnimation.getAlphaAnimation().setDelay( Float.parseFloat( values[2] ));
					rm.mediaImageAnimation.getAlphaAnimation().setDuration( Float.parseFloat( values[3] ));
					rm.mediaImageAnimation.getAlphaAnimation().setLoop( (values[4] == null) ? false : values[4].toLowerCase().equals("1") );
					rm.mediaImageAnimation.getAlphaAnimation().setReverse( (values[5] == null) ? false : values[5].toLowerCase().equals("1") );
				}
			}
			
			if(attributes.getValue("transition") != null){
				String[] values = attributes.getValue("transition").split(",");
				if(values.length == 6){
					rm.mediaImageAnimation.setTransitionAnimation(rm.mediaImageAnimation.new TransitionAnimation());
					// The transition starts from the trigger's own x and y, so it relies on xy or
					// xywh having been read above. Its six values give end x, end y, delay,
					// duration, loop and reverse.
					rm.mediaImageAnimation.getTransitionAnimation().setStartX(rm.x);
					rm.mediaImageAnimation.getTransitionAnimation().setStartY(rm.y);
					rm.mediaImageAnimation.getTransitionAnimation().setEndX(Float.parseFloat( values[0] ));
					rm.mediaImageAnimation.getTransitionAnimation().setEndY( Float.parseFloat( values[1] ));
					rm.mediaImageAnimation.getTransitionAnimation().setDelay( Float.parseFloat( values[2] ));
					rm.mediaImageAnimation.getTransitionAnimation().setDuration( Float.parseFloat( values[3] ));
					rm.mediaImageAnimation.getTransitionAnimation().setLoop( (values[4] == null) ? false : values[4].toLowerCase().equals("1") );
					rm.mediaImageAnimation.getTransitionAnimation().setReverse( (values[5] == null) ? false : values[5].toLowerCase().equals("1") );
				}
			}
			
			if(attributes.getValue("scale") != null){
				String[] values = attributes.getValue("scale").split(",");
				// scale needs exactly eight values: start width and height, end width and height,
				// then delay, duration, loop and reverse, and other counts are skipped.
				if(values.length == 8){
					rm.mediaImageAnimation.setScaleAnimation(rm.mediaImageAnimation.new ScaleAnimation());
					rm.mediaImageAnimation.getScaleAnimation().setStartWidth(Float.parseFloat( values[0] ));
					rm.mediaImageAnimation.getScaleAnimation().setStartHeight(Float.parseFloat( values[1] ));
					rm.mediaImageAnimation.getScaleAnimation().setEndWidth(Float.parseFloat( values[2] ));
					rm.mediaImageAnimation.getScaleAnimation().setEndHeight(Float.parseFloat( values[3] ));
					rm.mediaImageAnimation.getScaleAnimation().setDelay( Float.parseFloat( values[4] ));
					rm.mediaImageAnimation.getScaleAnimation().setDuration( Float.parseFloat( values[5] ));
					rm.mediaImageAnimation.getScaleAnimation().setLoop( (values[6] == null) ? false : values[6].toLowerCase().equals("1") );
					rm.mediaImageAnimation.getScaleAnimation().setReverse( (values[7] == null) ? false : values[7].toLowerCase().equals("1") );
				}
			}
			// verify runs once all attributes are set and before the trigger joins the list.
			rm.verify();
			list.add(rm);
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver an element's text in several pieces, so each piece is appended.
		temp += new String(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		temp = temp.trim();
		
	}

	public void endDocument() throws SAXException {
		
	}

}
