/*
 * Holds a feature's ID, name and list of categories, and looks categories up by ID or by list
 * position.
 */
package com.zenvator.unit;

import java.util.ArrayList;
import java.util.List;

public class Feature {

	public String featureID, name;

	public List<Category> cate;

	public Feature ()
	{
		featureID="-1";
		name="";
		cate = new ArrayList<Category>();
	}
	
	public String getName ()
	{
		return name;
	}
	
	/**
	 * Returns a new empty Category instead of null when no ID matches, so callers can use the
	 * result directly.
	 */
	public Category getCategory (String id)
	{
		for (Category c: cate)
		{
			if (c.categoryID.equals(id))
				return c;
		}
		return new Category();
	}
	
	public String[] getCategoryNames ()
	{
		String[] rtn = new String[cate.size()];
		
		for (int i=0; i<cate.size(); i++)
			rtn[i] = cate.get(i).getName();
		
		return rtn;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when pos is outside 0 to cate.size()-1.
	 */
	public String getCategoryIDbyPos (int pos)
	{
		return cate.get(pos).categoryID;
	}
	
	/**
	 * Linear scan by categoryID; an unknown ID yields "" here and 0 in getCategoryCnt.
	 */
	public String getCategoryName (String id)
	{
		for (Category c: cate)
		{
			if (c.categoryID.equals(id))
				return c.getName();
		}
		return "";
	}
	
	public int getCategoryCnt (String id)
	{
		for (Category c: cate)
		{
			if (c.categoryID.equals(id))
				return c.getBookNum();
		}
		return 0;
	}
	
}
