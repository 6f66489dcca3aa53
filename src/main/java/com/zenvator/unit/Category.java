/*
 * Holds a catalogue category's name, book count as a string and highlight colours; getName appends
 * the count in parentheses, and getBookNum parses it.
 */
package com.zenvator.unit;

import android.graphics.Color;

public class Category {
	public String categoryID; 
	
	public String name, booksNum;
	public int    highLightColor, highLightColorText;
	public String highLightText;
	
	public Category() {
		categoryID 		 = "";
		name 	   		 = "";
		booksNum   		 = "0";
		highLightColor 	 = 0;
		highLightColorText = Color.argb(255, 0, 0, 0);
		highLightText 	 = "";
	}
	
	public String getName() {
		return name + " ( " + booksNum + " )";
	}
	
	public int getBookNum() {
		// Throws NumberFormatException when booksNum is not an integer string.
		return Integer.parseInt(booksNum);
	}
}
