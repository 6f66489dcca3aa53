/*
 * Shows the user's saved favourites in a list, lets them choose a sort order, and hands the chosen
 * favourite back to the calling screen. The sort order is kept in MyFavouriteManager, and each
 * reload reads it from there. loadFavouriteList rebuilds two lists that match by position:
 * myFavList holds the favourite objects and favouriteNameList holds their titles, which the
 * adapter displays. A tap returns name, URI and position in the result and closes the screen. A
 * long press asks for confirmation, removes the favourite, and reloads the list.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.MyFavouriteItemAdapter;
import com.zenvator.unit.Device;
import com.zenvator.utilities.MyFavouriteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyFavoutiteList extends BaseActivity {
	private static final String classTag = MyFavoutiteList.class.getSimpleName();

	public static final int RESULT_CODE_OK_CLICK = 1356;
	public static final int RESULT_CODE_OK_LONG_CLICK = 1357;

	Spinner myFavouriteSorting;
	TextView totalResultView;

	RecyclerView myFavouriteListView;
	LinearLayoutManager manager;
	MyFavouriteItemAdapter adapter;
	/**
	 * The adapter keeps a reference to this list object, so loadFavouriteList clears and refills
	 * it in place rather than assigning a new list.
	 */
	List<String> favouriteNameList = new ArrayList<String>(); 
	/**
	 * Matches favouriteNameList by index, so adapter positions in the callbacks can index both
	 * lists.
	 */
	List<MyFavouriteManager.MyFavourite> myFavList = new ArrayList<MyFavouriteManager.MyFavourite>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title window feature has to be requested before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		Device.init(this, false);

		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onCreate()");
		}

		setContentView(R.layout.myfavoutite_list);

		myFavouriteSorting = (Spinner)findViewById(R.id.myfav_sorting);

		// The saved enum ordinal is used as the spinner position, so the spinner entries must
		// follow MY_FAV_SORTING's declaration order.
		myFavouriteSorting.setSelection(MyFavouriteManager.getInstance().getFavSorting().ordinal());
		myFavouriteSorting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Converts the position back to an enum with values()[pos], which relies on the
				// same ordering as the line that sets the initial selection.
				MyFavouriteManager.getInstance().setFavSorting(MyFavouriteManager.MY_FAV_SORTING.values()[pos]);
				loadFavouriteList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		myFavouriteListView = (RecyclerView)findViewById(R.id.myfav_listview);
		totalResultView = (TextView)findViewById(R.id.total_result);

		// Stays hidden until loadFavouriteList fills in the count.
		totalResultView.setVisibility(View.GONE);

		manager = new LinearLayoutManager(this);
		myFavouriteListView.setLayoutManager(manager);

		adapter = new MyFavouriteItemAdapter(this, favouriteNameList, new MyFavouriteItemAdapter.AdapterCallback() {
			@Override
			public void onItemClick(MyFavouriteItemAdapter.FavouriteItemHolder v, int pos) {
				// Updates the favourite through touchFavourite before the result is returned to
				// the caller.
				MyFavouriteManager.getInstance().touchFavourite(myFavList.get(pos).uri);
				Intent data = new Intent();
				data.putExtra("FAVOURITE_NAME", favouriteNameList.get(pos));
				data.putExtra("FAVOURITE_URI", myFavList.get(pos).uri);
				data.putExtra("FAVOURITE_POS", pos);
				// The caller recognises a tap by RESULT_CODE_OK_CLICK and reads the extras
				// FAVOURITE_NAME, FAVOURITE_URI and FAVOURITE_POS.
				setResult(RESULT_CODE_OK_CLICK, data);
				finish();
			}

			@Override
			public void onItemLongClick(MyFavouriteItemAdapter.FavouriteItemHolder v, final int pos) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyFavoutiteList.this);
				builder.setTitle(R.string.bookstore_myfavourite);
				builder.setMessage(R.string.bookstore_remove_favourite_question);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// pos indexes the list as it was when the dialog opened; the reload
						// afterwards realigns the positions with the reduced data.
						MyFavouriteManager.getInstance().removeFavourite(myFavList.get(pos).uri);
						dialog.dismiss();
						loadFavouriteList();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		myFavouriteListView.setAdapter(adapter);

		loadFavouriteList();
	}

	public void loadFavouriteList() {
		// This local list shadows the field. It is filled first and then copied into the adapter's
		// list.
		List<String> favouriteNameList = new ArrayList<String>();
		myFavList.clear();

		myFavList.addAll(MyFavouriteManager.getInstance().getFavouriteList());

		if (MyFavouriteManager.getInstance().getFavSorting() == MyFavouriteManager.MY_FAV_SORTING.MY_FAV_TIME) {
			// Compares o2 with o1, so the newest createDate comes first: dates 200 and 100 end up
			// in the order 200, 100.
			Collections.sort(myFavList, new Comparator<MyFavouriteManager.MyFavourite>() {
			         public int compare(MyFavouriteManager.MyFavourite o1, MyFavouriteManager.MyFavourite o2) {
			             Long a = new Long(o2.createDate);
			             Long b = new Long(o1.createDate);
			             return a.compareTo(b);
			         }
			 });			
		} else if (MyFavouriteManager.getInstance().getFavSorting() == MyFavouriteManager.MY_FAV_SORTING.MY_FAV_UPDATE) {
			// Also sorts in descending order, here by touchDate. Any other sorting value keeps the
			// order the manager returned.
			Collections.sort(myFavList, new Comparator<MyFavouriteManager.MyFavourite>() {
		         public int compare(MyFavouriteManager.MyFavourite o1, MyFavouriteManager.MyFavourite o2) {
		             Long a = new Long(o2.touchDate);
		             Long b = new Long(o1.touchDate);
		             return a.compareTo(b);
		         }
			});
		}

		for (MyFavouriteManager.MyFavourite fav : myFavList) {
			favouriteNameList.add(fav.title);
		}

		this.favouriteNameList.clear();
		this.favouriteNameList.addAll(favouriteNameList);
		adapter.notifyDataSetChanged();

		totalResultView.setVisibility(View.VISIBLE);
		// Fills the count format string with the number of favourites. An empty list shows 0.
		totalResultView.setText(String.format(getString(R.string.account_myfavourite_count), myFavList.size()));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
