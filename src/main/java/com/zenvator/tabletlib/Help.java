/*
 * Shows the FAQ list held in Env.faq through a QueAnsListAdapter. onStart loads the list only
 * while Env.faq is empty, and the refresh menu item forces a reload. Loading runs Env.initFAQ on a
 * worker thread, which reports back to the updateUI handler with a code: 1001 shows the new list,
 * while 2001 and 2002 put the adapter back into its loading state. The exit item sends the user to
 * the home screen.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.QueAnsListAdapter;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;

public class Help extends BaseActivity 
{
	QueAnsListAdapter faqAdapter;
	ListView faqList = null;
	
	private final static String classTag = "Help";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Device.init(this,false);
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		
		setContentView(R.layout.help_new);	
		
		faqList = (ListView) findViewById(R.id.help_faqList);
		
		// The adapter starts from whatever Env.faq holds, possibly nothing; loadFAQList fills it
		// in onStart.
		faqList.setAdapter(faqAdapter = new QueAnsListAdapter(this,Env.faq));
		
		faqList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
			}
		});
		
		initTopMenuBar(false, true, false, false, false, false, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
		
		loadFAQList(false);
	}
	
	Handler updateUI = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes come from loadFAQList's thread; this handler was created with the activity on
			// the main thread, so it may touch the list view.
			switch(msg.what)
			{				
				case 1001:	// FAQ
					faqAdapter.updateList(Env.faq);
					faqList.setAdapter(faqAdapter);
					faqAdapter.notifyDataSetChanged();
					break;
				case 2001:	// Connection Error
					// Both error codes leave the list in its loading state; the refresh item is
					// how the user retries.
					faqList.setAdapter(faqAdapter.setLoading());
					break;
				case 2002:	// Unknown Error
					faqList.setAdapter(faqAdapter.setLoading());
					break;
			}
		}
	};
	

	public void loadFAQList(final boolean force)
	{
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadFAQList()");
		// The network is skipped when FAQs are already cached unless force is set; the loading
		// view is shown before the thread starts.
		if(Env.faq.size() == 0 || force)
		{
			faqList.setAdapter(faqAdapter.setLoading());
			new Thread()
			{
				public void run()
				{
					switch(Env.initFAQ(force))
					{
						case Success:
							updateUI.sendEmptyMessage(1001);	// FAQ
							break;
						case Connection_Error:
							updateUI.sendEmptyMessage(2001);	// Connection Error
							break;
						default:
							updateUI.sendEmptyMessage(2002);	// Unknown Error
							break;
					}
				}
			}.start();
		}
	}
	
	/*=== >>> option menu part === */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu, menu);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			loadFAQList(true);
		} else if (itemId == R.id.menu_exit) {
			// A HOME intent with NEW_TASK sends the app to the background rather than finishing
			// this activity.
			Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
		}
		// super is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	

}
