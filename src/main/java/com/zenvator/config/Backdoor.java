/*
 * Reports whether a book ID may be deleted: false for any ID in the fixed list, true for all
 * others.
 */
package com.zenvator.config;

public class Backdoor {
	static String[] bookList = new String[] { "40072", "40073", "40074", "40075", "40076", "40077", "40078" }; 

	public static boolean deleteable(String bookID) {
		boolean deleteable = true;

		for (String item : bookList) {
			if (bookID.equals(item)) {
				deleteable = false;
			}
		}

		return deleteable;
	}
}
