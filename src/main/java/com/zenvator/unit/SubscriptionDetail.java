/*
 * Holds one subscription offer: its length in days, its price, a product key and a currency
 * string. The numbers start at zero and the strings start null.
 */
package com.zenvator.unit;

public class SubscriptionDetail {

	int subscriptionDays;
	/**
	 * A float, so decimal amounts may not be stored exactly.
	 */
	float price;
	String productKey;
	String currency;

	public int getSubscriptionDays() {
		return subscriptionDays;
	}
	public void setSubscriptionDays(int subscriptionDays) {
		this.subscriptionDays = subscriptionDays;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getProductKey() {
		return productKey;
	}
	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
}
