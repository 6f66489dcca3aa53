/*
 * Advances the home-screen widget to its next page if at least one widget instance is placed, then
 * finishes at once.
 */
package com.zenvator.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import com.zenvator.config.Constants;

public class UpdateWidget extends Activity {

    private static final String classTag = "UpdateWidget";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (Constants.keepLog)
	        Log.v(Constants.logTag, classTag + ": onCreate()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Constants.keepLog)
	        Log.v(Constants.logTag, classTag + ": onStart()");

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        // An empty array means no widget is placed, so no refresh is started.
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class));
        if (ids.length > 0)
        	new WidgetProvider().loadNextPage(this);

        finish();
    }

}
