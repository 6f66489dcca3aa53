/*
 * Lists the book's table of contents; tapping an entry returns that entry's page number as the
 * "page" extra with RESULT_OK and closes the screen.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.reader.adapter.TCListAdapter;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.TOC;

public class TTOC extends Activity {
	
	private static final String classTag = "TTOC";
	
	ListView cList;
	TCListAdapter cAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ImageViewer", classTag + ": onCreate()");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imgviewer_ttoc);
		
		cList = (ListView)findViewById(R.id.ttoc_toc);
		
		// The adapter and the click handler both read Book.getInstance(), and the click position
		// indexes gettToc() directly, so the adapter's rows must follow that list's order.
		cAdapter = new TCListAdapter(this, Book.getInstance());
		cList.setAdapter(cAdapter);
		cList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Intent intent = new Intent();
		    	intent.putExtra("page", ((TOC) Book.getInstance().gettToc().get(position)).page);
		    	setResult(RESULT_OK, intent);
		    	finish();
		    }
		});
		
		
	}
}
