/*
 * Lists the user's collections; a tap opens one in CollectionDetails, and a long press removes one
 * after a confirmation dialog. Loading and removal run on worker threads that change
 * collectionLists and then post a code to the updateUI handler, which refreshes the list view on
 * the main thread. Codes 1001, 2001 and 2002 answer a load, and 3001, 4001 and 4002 answer a
 * removal. A load failure replaces the list with an error row, while a removal failure only shows
 * a toast and leaves the list as it was.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.CollectionListAdapter;
import com.zenvator.unit.Collection;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class Collections extends BaseActivity {
	private static final String classTag = "PurchasedBooks";
	ListView collectionList;
	List<Collection> collectionLists = new ArrayList<Collection>();
	/**
	 * The collection chosen by the latest long press; editCollection sets it and reads its ID and
	 * name.
	 */
	Collection collection;
	CollectionListAdapter collectionAdapter;
	/**
	 * Position from the latest long press. The removal thread drops the selected collection itself
	 * after the server confirms.
	 */
	int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onCreate()");
		}
		this.setContentView(R.layout.collections);
		//initialize screen design
		collectionList = (ListView) findViewById(R.id.tracing_collectionList);
		collectionAdapter = new CollectionListAdapter(this, collectionLists);
		collectionList.setAdapter(collectionAdapter);
		collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Skips taps past the end of the list and on the placeholder row whose ID is
				// Constants.LOADING; otherwise passes the collection to CollectionDetails through
				// Env.collection.
				if (collectionLists.size() > pos
						&& !collectionLists.get(pos).collectionID.equals(Constants.LOADING)) {
					Env.collection = collectionLists.get(pos);
					startActivity(new Intent(Collections.this, CollectionDetails.class));
				}
			}
		});
		collectionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// Ignores long presses past the end of the list and on the loading row.
				if (collectionLists.size() > pos
						&& !collectionLists.get(pos).collectionID.equals(Constants.LOADING)) {
					Collections.this.pos = pos;
					editCollection(pos);
				}
				// Returning true consumes the long press in every case, so it is not also
				// delivered as a tap.
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onStart()");
		}
		// Runs on every start, so returning from CollectionDetails refreshes the list.
		loadCollectionList();
	}

	public void loadCollectionList() {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": loadPurchasedList()");
		}
		//init from api
		collectionList.setAdapter(collectionAdapter.setLoading());
		new Thread() {
			@Override
			public void run() {
				ArrayList<Collection> tempLists = new ArrayList<Collection>();
				switch (API.getCollectionList(tempLists)) {
					case Success:
						// Refilled only on Success; on failure collectionLists keeps its previous
						// entries, and only the adapter switches to an error.
						collectionLists.clear();
						collectionLists.addAll(tempLists);
						updateUI.sendEmptyMessage(1001);
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(2001);
						break;
					default:
						updateUI.sendEmptyMessage(2002);
						break;
				}
			}
		}.start();
	}

	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
					// Passes the refreshed collectionLists to the adapter and reattaches it, which
					// replaces the loading or error state.
					collectionAdapter.updateList(collectionLists);
					collectionList.setAdapter(collectionAdapter);
					break;
				case 2001:
					collectionList.setAdapter(collectionAdapter.setError(getString(R.string.error_network)));
					break;
				case 2002:
					collectionList.setAdapter(collectionAdapter.setError(getString(R.string.error_general)));
					break;
				case 3001:
					// The removal thread has already dropped the entry from collectionLists, the
					// list the adapter was built with, so a redraw is enough.
					collectionAdapter.notifyDataSetChanged();
					break;
				case 4001:
					Toast.makeText(Collections.this,
							R.string.error_network, Toast.LENGTH_LONG).show();
					break;
				case 4002:
					Toast.makeText(Collections.this, R.string.error_general,
							Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	public void editCollection(int pos) {
		// Captured as final so the dialog's OK handler removes this collection even if another
		// long press changes the collection field before the user confirms.
		final Collection target = collectionLists.get(pos);
		collection = target;
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": editBook() @ "
					+ collection.collectionID);

		}
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle(getString(R.string.collections_delete));
		bd.setMessage(collection.name);
		bd.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The loading dialog stays up until the removal thread finishes, whatever its
				// result.
				LoadingDialog.show(Collections.this,
						LoadingDialog.DialogType.networkLoading);
				new Thread() {
					public void run() {
						switch (API.removeTracing(target.collectionID)) {
							case Success:
								// Removes the collection selected at long press, matched by ID so
								// that a reload in between does not leave it listed, and only after
								// the server reports Success.
								for (int i = collectionLists.size() - 1; i >= 0; i--) {
									if (target.collectionID.equals(collectionLists.get(i).collectionID)) {
										collectionLists.remove(i);
									}
								}
								updateUI.sendEmptyMessage(3001);
								break;
							case Connection_Error:
								updateUI.sendEmptyMessage(4001);
								break;
							default:
								updateUI.sendEmptyMessage(4002);
								break;
						}
						// Reached after each of the three results, so the dialog is also dismissed
						// on failure.
						LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
					}
				}.start();
			}
		});
		bd.setNegativeButton(getResources().getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		bd.create().show();
	}

	public void displayMode(View v) {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": displayMode");
		}
		Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT)
				.show();
	}

	//show menu botton
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	//handle the item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.keepLog) {
			Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ "
					+ item.getItemId());
		}

		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			loadCollectionList();
		} else if (id == R.id.menu_exit) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
