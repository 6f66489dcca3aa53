/*
 * Builds the landing page from XML: LandingPageBlock objects with their LandingPageItem entries go
 * into one caller-supplied list, and Banner objects go into another. Opening block, item_list,
 * item and banner tags create fresh objects and set flags. Closing tags send the trimmed text to
 * whichever object the flags select, and closing block, item_list, item and banner tags hand
 * finished objects to their container. Items collect in itemList and are copied into the current
 * block when item_list closes, so that step uses whichever block opened last.
 */
package com.zenvator.api;

import com.zenvator.unit.APIResult;
import com.zenvator.unit.Banner;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.unit.LandingPageItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LandingPageParser extends DefaultHandler
{
	private static final String classTag = "LandingPageParser";

	// ===========================================================
	// Fields
	// ===========================================================

	List<LandingPageBlock> blockList;

	/**
	 * Optional; when null, parsed banners are discarded.
	 */
	List<Banner> bannerList;

	LandingPageBlock block;
	
	LandingPageItem item;
	
	Banner banner;
	
	/**
	 * Holds the items of the current item_list. It is replaced with a new list at each item_list
	 * opening tag, so blocks never share one list of items.
	 */
	List<LandingPageItem> itemList = new ArrayList<LandingPageItem>();

	String temp;

	APIResult result;

	/**
	 * inBlock, inItem and inBanner choose the object that receives a closing tag's text. The item
	 * and banner checks are separate ifs, so with both flags set one id tag is written to both
	 * objects.
	 */
	boolean inBlock = false;

	boolean inItem = false;
	
	boolean inBanner = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	public LandingPageParser(List<LandingPageBlock> bkCaseList, List<Banner> bannerList, APIResult result)
	{
		this.blockList = bkCaseList;
		this.bannerList = bannerList;
		this.result = result;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException
	{
		// Only blockList is cleared at document start; bannerList keeps what the caller put in it,
		// and new banners are appended after that.
		if(blockList != null)
			blockList.clear();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue"> */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		temp = "";
		
		if(localName.equals("block"))
		{
			inBlock = true;
			block = new LandingPageBlock();
		}
			
		if(localName.equals("item_list"))
		{
			itemList = new ArrayList<LandingPageItem>();
		}
		
		if(localName.equals("item"))
		{
			inItem = true;
			item = new LandingPageItem();
		}
		
		if(localName.equals("banner"))
		{
			inBanner = true;
			banner = new Banner();
		}
	}

	/** Gets be called on closing tags like: </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		temp = temp.trim();

		if (localName.equals("block"))
		{
			inBlock = false;
			// The block is added at its closing tag, before the field checks below, which then
			// skip it because inBlock is now false. This step needs a non-null blockList.
			blockList.add(block);
		}

		// Block fields are read only outside items, so an item's id or total does not overwrite
		// the block's. For type, text 1, 2 and 3 map to the full-banner, four-image and banner
		// block types; any other text leaves the type unchanged.
		if (inBlock && inItem == false)
		{
			if (localName.equals("id"))
			{
				// An empty id is skipped. total, column and ratio have no such guard and need
				// numeric text.
				if (temp.length() > 0)
					block.setId(Integer.parseInt(temp));
			}
			else if (localName.equals("title"))
				block.setTitle(temp);
			else if (localName.equals("more_uri"))
				block.setMoreURI(temp);
			else if (localName.equals("total"))
				block.setTotal(Integer.parseInt(temp));
			else if (localName.equals("column"))
				block.setColumn(Integer.parseInt(temp));
			else if (localName.equals("ratio"))
				block.setRatio(Float.parseFloat(temp));
			else if (localName.equals("type"))
				if (temp.equals("1"))
					block.setType(LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeFullBanner);
				else if (temp.equals("2"))
					block.setType(LandingPageBlock.LandingPageBlockType.LandingPageBlockType4Images);
				else if (temp.equals("3"))
					block.setType(LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeBanner);
		}
		
		if(localName.equals("item_list"))
		{
			// Copies the finished items into the list of the block opened most recently.
			block.getLandingPageitemList().addAll(itemList);
		}
		
		if (localName.equals("item"))
		{
			// inItem is cleared before the check below, so the item closing tag itself is never
			// read as an item field.
			inItem = false;
			itemList.add(item);
		}
		
		if(inItem)
		{
			if(localName.equals("id"))
			{
				if(temp.length()>0)
					item.setId(Integer.parseInt(temp));
			}
			else if(localName.equals("bkcover"))
			{
				// Each bkcover adds another path, so one item can hold several images in document
				// order.
				item.getImgPathList().add(temp);				
			}
			else if(localName.equals("caption1"))
			{
				item.setCaption1(temp);			
			}
			else if(localName.equals("caption2"))
			{
				item.setCaption2(temp);				
			}
			else if(localName.equals("uri"))
			{
				item.setURI(temp);				
			}	
			else if(localName.equals("total"))
			{
				item.setTotal(Integer.parseInt(temp));
			}
		}
		
		if(inBanner)
		{
			if(localName.equals("id"))
			{
				// A banner's id is kept as text, while score is parsed only when non-empty.
				banner.setId(temp);
			}
			else if(localName.equals("cover"))
			{
				banner.setCover(temp);
			}
			else if(localName.equals("bkcover"))
			{
				banner.setBkCover(temp);
			}
			else if(localName.equals("uri"))
			{
				banner.setURI(temp);
			}
			else if(localName.equals("score"))
			{
				if(temp.length()>0)
					banner.setScore(Integer.parseInt(temp));
			}			
		}
		
		if (localName.equals("banner"))
		{
			inBanner = false;
			// Banners are added at their closing tag, after the field checks above; none of those
			// checks match the banner tag itself.
			if(bannerList != null)
				bannerList.add(banner);
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		temp += new String(ch, start, length);
	}
}
