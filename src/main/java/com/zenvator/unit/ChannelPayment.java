/*
 * Plain data for a channel's purchase options, holding one ChannelPaymentPeriod per offered period
 * with its price, billing id and valid days.
 */
package com.zenvator.unit;

import java.util.ArrayList;
import java.util.List;

public class ChannelPayment {
	public String channelID;
	public String name;
	public String description;
	public List<ChannelPaymentPeriod> periodList = new ArrayList<ChannelPayment.ChannelPaymentPeriod>();

	public static class ChannelPaymentPeriod {
		public String currency;
		public String price;
		public String billingID;
		public String pid;
		public String periodDesc;
		public int validDays;
	}
}
