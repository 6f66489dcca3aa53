/*
 * Hosts the news center. On creation it sets the news unread count to zero, records the current
 * time through Env.setNewsUpdateDate and puts the fragment from MainFragment.createFragment into
 * the content frame. The action button is set up after that and refreshed on each resume and
 * configuration change.
 */
package com.zenvator.hotlib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.hotlib.fragment.MainFragment;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.view.MyActionButton;

import java.util.Date;

public class NewsPage extends com.zenvator.tabletlib.BaseActivity {
	MyActionButton actionBtn;
	private static String classTag = "NewsPage";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.newspage_activity);

		initTopMenuBar(false, false, false, false, false, false, false);
		this.setSelectedMenuItem(R.id.menu_newscenter);
		
		User.setNewsUnreadCount(this, 0);
		Env.setNewsUpdateDate(this, 0, new Date());
		loadNewsPage();

		// Set up in onCreate, which always runs before onResume and onConfigurationChanged, where
		// the button is refreshed.
		actionBtn = (MyActionButton) this.findViewById(R.id.action_btn);
		actionBtn.init(this);
	}

	public void onStart() {
		super.onStart();
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onStart()");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		actionBtn.refresh();
	}
	
	@Override
	public void onReload(boolean website){
		super.onReload(website);
	}
	
	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBtn.refresh();
	}
	
	private void loadNewsPage() {
		Fragment newsFragment = MainFragment.createFragment(this, this);
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// replace swaps out any fragment already in content_frame, and commit applies the change
		// asynchronously.
		fragmentManager.beginTransaction().replace(R.id.content_frame, newsFragment).commit();
	}

}
