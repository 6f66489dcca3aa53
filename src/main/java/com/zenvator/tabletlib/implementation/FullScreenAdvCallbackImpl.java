/*
 * Handles click and close events from the full-screen advert through a singleton that registers
 * itself with FullScreenAdv.setCallback when it is first created. A clicked link goes to
 * URIHandler along with the base activity stored earlier by setCurrentBaseActivity. The advert is
 * finished only if the handler accepts the link, and both the accepted-click path and the close
 * path invalidate BaseActivity's resume record.
 */
package com.zenvator.tabletlib.implementation;

import android.app.Activity;

import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.FullScreenAdv;
import com.zenvator.unit.BannerAdv;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;

public class FullScreenAdvCallbackImpl implements FullScreenAdv.FullScreenAdvCallback{
	private static FullScreenAdvCallbackImpl _instance; 
	public static FullScreenAdvCallbackImpl getInstance(){
		if(_instance == null){
			_instance = new FullScreenAdvCallbackImpl();
		}
		return _instance;
	}

	private static BaseActivity currentBase;
	private FullScreenAdvCallbackImpl(){
		FullScreenAdv.setCallback(this);
	}
	public static void setCurrentBaseActivity(BaseActivity base){
		currentBase = base;
	}

	@Override
	public void FullScreenAdvDidClicked(String link, Activity adv, BannerAdv bannerAdv) {
		URIHandler.setFromSource(ActionLogger.Source.FULL_ADV);
		// The source is set before handleURI so the handler sees FULL_ADV. If currentBase was
		// never set, null is passed.
		if(URIHandler.handleURI(link, adv, currentBase, bannerAdv.getBannerID())){
			adv.finish();
			BaseActivity.invalidateResumeRecord();
		}
	}
	
	@Override
	public void FullScreenAdvDidClosed(Activity fullscreenAdv, BannerAdv bannerAdv) {
		BaseActivity.invalidateResumeRecord();
	}

}
