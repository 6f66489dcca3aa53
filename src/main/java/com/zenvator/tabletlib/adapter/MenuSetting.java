/*
 * Inflates the settings menu layout into this LinearLayout and keeps references to its entries in
 * public fields, so the hosting screen can attach listeners and change text. At construction it
 * shows or hides panels according to flags in Constants and the deploy target. After construction,
 * callers run updateAlertNum whenever the unread count may have changed, so that both unread
 * badges are refreshed.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;

public class MenuSetting extends LinearLayout {
	
	/**
	 * Kept for updateAlertNum, which needs it to read the unread count.
	 */
	private Context context; 
	
	public ImageView avatarImg;
	
	/**
	 * Each public view field is bound once in the constructor. If the layout lacks its id,
	 * findViewById returns null and the field stays null.
	 */
	public TextView bookStore;
	public TextView channel;
	public TextView region;
	public TextView myBook;
	public TextView index;
	public TextView newsCenter;
	
	public TextView account;
	public TextView collection;
	public TextView purchased;
	public TextView faq;//问题反馈
	public TextView message;
	public TextView aboutUs;
	
	public TextView redeem;//优惠码兑换
	public TextView language;
	public TextView fontSize;
	public TextView devicePerformance;//选择设备性能
	
	public TextView loginStatus;
	public TextView loginName;
	
	public Button loginBtn;
	public TextView refreshBtn; 
	
	/**
	 * These two badges are only filled and toggled by updateAlertNum; until it is first called
	 * they keep the state set in the layout.
	 */
	public TextView alertNum;
	public TextView newsAlertNum;
	
	/**
	 * The (Context, AttributeSet) constructor is the one Android calls when this view is declared
	 * in an XML layout.
	 */
	public MenuSetting(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		
		// With attachToRoot set to true, the inflated children are added to this layout and the
		// returned view is this layout itself, so every lookup below searches this menu.
		View menuView = LayoutInflater.from(context).inflate(R.layout.menu_settings, this, true);
		avatarImg = (ImageView) menuView.findViewById(R.id.avatar_img);
		
		bookStore = (TextView) menuView.findViewById(R.id.menu_bookstore);
		channel = (TextView) menuView.findViewById(R.id.menu_channels);
		region = (TextView) menuView.findViewById(R.id.menu_bookregion);
		myBook = (TextView) menuView.findViewById(R.id.menu_mybooks);
		index = (TextView) menuView.findViewById(R.id.menu_bookindex);
		newsCenter = (TextView) menuView.findViewById(R.id.menu_newscenter);
		
		account = (TextView) menuView.findViewById(R.id.setting_acc);
		collection = (TextView) menuView.findViewById(R.id.setting_collections);
		purchased = (TextView) menuView.findViewById(R.id.setting_purchased);//已购买书籍
		faq = (TextView) menuView.findViewById(R.id.setting_faq);//问题反馈
		message = (TextView) menuView.findViewById(R.id.setting_message);
		aboutUs = (TextView) menuView.findViewById(R.id.setting_aboutus);
		
		redeem = (TextView) menuView.findViewById(R.id.setting_redeem);//优惠码兑换
		language = (TextView) menuView.findViewById(R.id.setting_language);
		fontSize = (TextView) menuView.findViewById(R.id.setting_fontsize);
		devicePerformance = (TextView) menuView.findViewById(R.id.device_performance_option);//选择设备性能
		
		loginStatus = (TextView) menuView.findViewById(R.id.menu_loginstatus);
		loginName = (TextView) menuView.findViewById(R.id.menu_loginname);
		
		loginBtn = (Button) menuView.findViewById(R.id.menu_loginbtn);
		refreshBtn = (TextView) menuView.findViewById(R.id.menu_refresh);
		
		// On non-tablet devices the refresh entry is left in place but its label is emptied.
		if(!Device.isTablet(context))
			refreshBtn.setText("");
		
		if(alertNum == null) {
			alertNum = (TextView) menuView.findViewById(R.id.menu_setting_alert_num);
		}
		if(newsAlertNum == null) {
			newsAlertNum = (TextView) menuView.findViewById(R.id.menu_news_alert_num);
		}
		
		LinearLayout regionFrame = (LinearLayout) menuView.findViewById(R.id.menu_bookregion_panel);
		//region select
		if(Constants.ENABLE_REGION_SELECTION)
			regionFrame.setVisibility(View.VISIBLE);
		else
			regionFrame.setVisibility(View.GONE);
			
		//booklist structure
		LinearLayout indexFrame = (LinearLayout) menuView.findViewById(R.id.menu_bookindex_panel);
		//是否显示已购买书籍
		LinearLayout purchasedFrame = (LinearLayout) menuView.findViewById(R.id.setting_purchased_panel);
		
		
		// The basic-channel deploy hides five panels. The index and purchased panels are set again
		// by the flag checks below, so for those two the later flags win. The channel, region and
		// faq panels stay hidden.
		if(Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL)){
			LinearLayout channelFrame = (LinearLayout) menuView.findViewById(R.id.menu_channels_panel);
			LinearLayout faqFrame = (LinearLayout) menuView.findViewById(R.id.setting_faq_panel);//问题反馈
			channelFrame.setVisibility(View.GONE);
			regionFrame.setVisibility(View.GONE);
			indexFrame.setVisibility(View.GONE);
			//是否显示已购买书籍
			purchasedFrame.setVisibility(View.GONE);
			faqFrame.setVisibility(View.GONE);//问题反馈
		}
		
		// This toggles the redeem TextView itself rather than a surrounding panel.
		if(Constants.SHOULD_SHOW_REDEEM){
			redeem.setVisibility(View.VISIBLE);//优惠码兑换
		}else{
			redeem.setVisibility(View.GONE);//优惠码兑换
		}
			
		// This runs after the deploy check, so SHOULD_SHOW_BOOKINDEX_PAGE decides the index panel
		// even in the basic-channel build.
		if(Constants.SHOULD_SHOW_BOOKINDEX_PAGE)
			indexFrame.setVisibility(View.VISIBLE);
		else
			indexFrame.setVisibility(View.GONE);
		
		//是否显示已购买书籍
		if(Constants.SHOW_PURCHASED_BOOK_PAGE)
			purchasedFrame.setVisibility(View.VISIBLE);
		else
			purchasedFrame.setVisibility(View.GONE);
		
	}
	
	
	/**
	 * Both badges are driven by the same User.getNewsUnreadCount value, read again at each check.
	 * Counts format as follows: 5 becomes " 5 ", 42 becomes "42", and 120 becomes " N ". A count
	 * of 0 or below hides the badge. This method touches views, so it must run on the UI thread.
	 */
	public void updateAlertNum() {
		if(User.getNewsUnreadCount(context) > 0) {
			alertNum.setVisibility(View.VISIBLE);
			if(User.getNewsUnreadCount(context) > 99) {//通知大于99条
				alertNum.setText(" " + "N" + " ");
			}
			else if(User.getNewsUnreadCount(context) < 10) {//通知1-9条
				alertNum.setText(" " + User.getNewsUnreadCount(context) + " ");
			}
			else {//通知10-99条
				alertNum.setText("" + User.getNewsUnreadCount(context));
			}
		}
		else {
			alertNum.setVisibility(View.GONE);//通知0条
		}
		//系统通知
		if(User.getNewsUnreadCount(context) > 0) {
			newsAlertNum.setVisibility(View.VISIBLE);
			if(User.getNewsUnreadCount(context) > 99) {//通知大于99条
				newsAlertNum.setText(" " + "N" + " ");
			}
			else if(User.getNewsUnreadCount(context) < 10) {//通知1-9条
				newsAlertNum.setText(" " + User.getNewsUnreadCount(context) + " ");
			}
			else {//通知10-99条
				newsAlertNum.setText("" + User.getNewsUnreadCount(context));
			}
		}
		else {
			newsAlertNum.setVisibility(View.GONE);//通知0条
		}
	}

}
