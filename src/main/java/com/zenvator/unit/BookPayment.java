/*
 * Plain holder for one book payment item: identifiers, display text and a string price with its
 * currency.
 */
package com.zenvator.unit;

public class BookPayment {
	public String pid, currency, billingID;
	public String bookID;
	public String name, description, price;
}
