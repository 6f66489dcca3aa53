/*
 * Adapter that fills a grid of store books. It binds each Book to a recycled row through a
 * ViewHolder and shows a purchase-status label, an optional version badge and an open/download
 * button. The button state depends on bookIDList, which update() rebuilds from the local database,
 * and on DownloadService. For high-quality books, a download click starts a worker thread that
 * posts codes 1001, 1000 and 1002 to updateUI. The handler then shows a loading dialog, offers a
 * quality choice when there are several download sources, queues the download and dismisses the
 * dialog. The worker hands the fetched book to the handler through the static Env.book. updateView
 * repeats getView's binding for a row that is already bound, so a change to one binding must be
 * made in both.
 */
package com.zenvator.tabletlib.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.view.CustomImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreBookGridAdapter extends BaseAdapter {
	/**
	 * Receives the Book of a tapped grid cell. The book is read from the cell's ViewHolder tag at
	 * click time, so a recycled cell reports its current book.
	 */
	public interface StoreBookGridAdapterCallback {
		public void bookSelected(Book book );
	}
	
	boolean isDoingDownloadAnimation=false;
	private static final String classTag = "StoreBookGridAdapter";
	/**
	 * IDs of books stored locally, refilled by update(). A book whose ID is listed gets an open
	 * button instead of a download button.
	 */
	public List<String> bookIDList = new ArrayList<String>();
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the adapter. The adapter must be built on the main thread for the dialog and
	 * view work in handleMessage.
	 */
	Handler updateUI;
	StoreBookGridAdapterCallback callback;
	// list view model object
	List<Book> lists;
	// inflate用的物件
	LayoutInflater mInflater;
	// 此Activity的Context(基底Activity)
	BaseActivity mActivity;

	/**
	 * Cached child views of one inflated row, stored as the row's tag. The book field is
	 * reassigned on every bind, and the click listeners read it.
	 */
	public static class ViewHolder {
		CustomImageView cover;
		TextView title;
		TextView price;
		TextView region;
		TextView state;
		public String bookID;
		TextView bookVersionText;
		Book book;
		public TextView downloadBtn;
	}

	// Customized constructor
	public StoreBookGridAdapter(BaseActivity activity,
			List<Book> list, StoreBookGridAdapterCallback callback) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		lists = list; // 指定要使用的物件list
		this.callback = callback;
		
		this.updateUI = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		            // Code 1000 comes from the download worker. msg.obj is a map whose "TextView"
		            // entry is the row's download button, and the book itself is read from
		            // Env.book.
		            case 1000:
		            	final Book book = Env.book;
						Map<String, Object> map = (Map<String, Object>) msg.obj;
						final TextView v = (TextView) map.get("TextView");
						// With zero or one download source the download is queued at once with
						// source index -1. With more sources the user picks one, and the picked
						// position is passed as the source index.
						if (book.downloadSourceList.size() <= 1) {
							book.state = Enumeration.BookState.Downloading;
							DownloadService.addDownload(book, mActivity, -1);

							v.setVisibility(View.VISIBLE);
							v.setText(R.string.details_downloading);
							v.setClickable(false);
						} else {
							List<String> sourceList = new ArrayList<String>();
							for (Book.DownloadSource source : book.downloadSourceList) {
								sourceList.add(source.sourceText);
							}
							// The dialog items keep the order of downloadSourceList, so the
							// clicked position "which" is the index of the chosen source.
							final CharSequence[] items = sourceList.toArray(new CharSequence[sourceList.size()]);
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle(R.string.please_choose_quality);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									book.state = Enumeration.BookState.Downloading;
									Env.book = book;
									DownloadService.addDownload(book, mActivity, which);

									v.setVisibility(View.VISIBLE);
									v.setText(R.string.details_downloading);
									v.setClickable(false);
								}
							});
							builder.show();
						}
		                break;
		            // Codes 1001 and 1002 show and dismiss the network loading dialog around the
		            // worker's fetch.
		            case 1001:
						LoadingDialog.show(mActivity, LoadingDialog.DialogType.networkLoading);
		               break;
		            case 1002:
						LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
		                break;
		            default:
		                break;
		        }
		    }
		};
	}
	
	/**
	 * Replaces every entry of the caller's list (the same list object is held, not a copy) with
	 * one placeholder Book built from Constants.LOADING. getView blanks the status label for that
	 * ID. Returns this for chaining.
	 */
	public StoreBookGridAdapter setLoading() {
		lists.clear();
		lists.add(new Book( mActivity, Constants.LOADING));
		return this;
	}

	/**
	 * Like setLoading, but the single placeholder is built from the given error text.
	 */
	public StoreBookGridAdapter setError(String error) {
		lists.clear();
		lists.add(new Book(mActivity, error));
		return this;
	}

	public int getCount() {
		return lists.size();
	}

	/**
	 * Returns the position itself, not the Book, so callers that need the book must index lists
	 * themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Rebuilds bookIDList from every locally stored book. It does not refresh any views, so rows
	 * keep their old button until they are rebound.
	 */
	public void update(){
		List<Book> bookList = DB.getBooks(mActivity, "_ALL");

		bookIDList.clear();
		for (Book book : bookList) {
			bookIDList.add(book.bookID);
		}
	}
	
	/**
	 * Re-binds a row already produced by getView, reading the book from the row's ViewHolder tag.
	 * It assumes getView has set that tag and book. Unlike getView, it does not reload the cover
	 * or replace the cell's click listener.
	 */
	public void updateView(View convertView){
		final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Book bk = holder.book;
        
        // Status codes 0, 3, 4 and 6 all show the buy label. A value not listed here leaves the
        // label a recycled row already had.
        switch (bk.status) {
		case 0:
		case 3:
		case 4:
		case 6:
			holder.state.setText(R.string.booklist_buy);
			holder.state.setBackgroundResource(R.drawable.normal_color);
			break;
		case 1:
			holder.state.setText(R.string.booklist_bought);
			holder.state.setBackgroundResource(R.drawable.purchased_color);
			break;
		case 2:
			holder.state.setText(R.string.booklist_subscribed);
			holder.state.setBackgroundResource(R.drawable.subscribed_color);
			break;
		case 5:
			holder.state.setText(R.string.booklist_free);
			holder.state.setBackgroundResource(R.drawable.free_color);
			break;
		case 7:
			holder.state.setText(R.string.booklist_channel);
			holder.state.setBackgroundResource(R.drawable.channel_color);
			break;
		case 8:
			holder.state.setText(R.string.booklist_region);
			holder.state.setBackgroundResource(R.drawable.regional_color);
			break;
		case 9:
			holder.state.setText(R.string.booklist_basicchannel);
			holder.state.setBackgroundResource(R.drawable.basicchannel_color);
			break;
		}

		// The loading placeholder shows no status text or background.
		if (bk.bookID.equals(Constants.LOADING)){
			holder.state.setText("");
			holder.state.setBackgroundDrawable(null);
		}

		holder.region.setText(bk.regionName);

		holder.bookID = bk.bookID;
		holder.title.setText(bk.title);

		// Book version background.
		GradientDrawable backShape = null;
		// bookVersionText is expected as "R,G,B,label". For "255,0,0,New" the fill becomes
		// argb(150,255,0,0), the 2-pixel stroke becomes argb(255,255,0,0) and the text becomes
		// "New". A non-numeric colour part throws NumberFormatException, which the try below does
		// not catch.
		if (bk.bookVersionText.length() > 0) {
			String []bookVersion = bk.bookVersionText.split(",");

			if (bookVersion.length == 4) {
				// Draw background according to the version specified.
				int white, black;

				white = Color.argb(150, Integer.parseInt(bookVersion[0]), Integer.parseInt(bookVersion[1]),
						Integer.parseInt(bookVersion[2]));
				black = Color.argb(255, Integer.parseInt(bookVersion[0]), Integer.parseInt(bookVersion[1]),
						Integer.parseInt(bookVersion[2]));

				int colors[] = {white, white};
				GradientDrawable shape = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);
				shape.setStroke(2, black);

				backShape = shape;
			} else {
				// Draw background in default color.
				int colors[] = { 0xa0ffffff, 0xa0ffffff }; // AA RR GG BB

				GradientDrawable shape = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);
				backShape = shape;
			}

			backShape.setCornerRadius(5f);

			// Update version text.
			holder.bookVersionText.setVisibility(View.VISIBLE);
			// Only a four-part value sets the text, so with any other count a recycled row keeps
			// its earlier badge text.
			if (bookVersion.length == 4) {
				holder.bookVersionText.setText(bookVersion[3]);
			}

			// Update version background.
			try {
				// Looks up setBackground on API 16 and later and setBackgroundDrawable before
				// that. Any reflection failure is swallowed, and the badge keeps its previous
				// background.
				Method setBgMethod = holder.bookVersionText.getClass().getMethod(
						Build.VERSION.SDK_INT >= 16 ? "setBackground" : "setBackgroundDrawable",
						Drawable.class);
				setBgMethod.invoke(holder.bookVersionText, backShape);
			} catch (Exception e) { }
		} else {
			// Hide version text
			holder.bookVersionText.setVisibility(View.GONE);
		}

		// Button priority: stored locally gives open, an active download gives a disabled
		// "downloading" label, a downloadable collection book gives download, and anything else
		// hides the button.
		if (bookIDList.contains(bk.bookID)) {
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.button_open);
			holder.downloadBtn
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							OpenBookManager.getInstance().readBook(mActivity, bk, -1);
						}
					});
		} else if (DownloadService.isDownloading(bk.bookID)) {
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.details_downloading);
			// Only this branch disables the button. The other visible branches set a new click
			// listener, and setOnClickListener makes the view clickable again.
			holder.downloadBtn.setClickable(false);
		} else if (bk.bookDetailCollectionBookDownloadable()) { // collection book
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.button_download);
			final TextView v = holder.downloadBtn;
			holder.downloadBtn
					.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View convertView) {
							// When offline, the click only shows a toast and nothing is queued.
							if (!Device
									.isOnline(mActivity)) {
									Toast.makeText(
										mActivity,
											R.string.error_network,
										Toast.LENGTH_SHORT).show();
								return;
							}

							// Checked again at click time because a download may have started
							// after the row was bound.
							if (!DownloadService
									.isDownloading(bk.bookID)) {
								// The ID and title come from the holder's book at click time,
								// while the collection fields and hasImageHQ come from bk, which
								// was captured when the row was bound.
								final Book book = new Book(
										holder.book.bookID,
										holder.book.title);
								book.collectionID = bk.collectionID;
								book.collectionName = bk.collectionName;
								book.collectionCover = bk.collectionCover;
								book.isCollectionType = bk.isCollectionType;
								book.bookType = bk.bookType;
								book.hasImageHQ = bk.hasImageHQ;
							
								new Thread() {
									@Override
									public void run() {
										book.getInfo(
												new SNSmsg("1"),
												mActivity);
									}
								}.start();

								// For HQ books the info fetch runs on a worker between 1001 (show
								// dialog) and 1002 (dismiss). The finally block posts 1002 even
								// when getInfo fails or throws, so the dialog never stays open.
								// Only a successful fetch posts 1000 with the button.
								if (book.hasImageHQ) {
									updateUI.sendEmptyMessage(1001);
									new Thread() {
										@Override
										public void run() {
											try {
												Book cloneBook = new Book(book);
												if (cloneBook.getInfo(
														new SNSmsg("1"),
														mActivity)) {
													Env.book = cloneBook;
													
													if (DB.getBook(mActivity, book.bookID) != null) {
														cloneBook.state = Enumeration.BookState.OnDevice;
													}
													
													Map<String, Object> map = new HashMap<String, Object>();
													map.put("TextView", v);
													Message msg = new Message();
													msg.what = 1000;
													msg.obj = map;
													updateUI.sendMessage(msg);
												}
											} finally {
												updateUI.sendEmptyMessage(1002);
											}
										}
									}.start();
								} else {
									// Without HQ images the download is queued directly on the UI
									// thread with source index -1, and the button turns into a
									// disabled "downloading" label.
									book.state = Enumeration.BookState.Downloading;
									DownloadService.addDownload(
											book, mActivity, -1);
									TextView tv = (TextView) v;
									tv.setVisibility(View.VISIBLE);
									tv.setText(R.string.details_downloading);
									tv.setClickable(false);
								}
							} else {
								TextView tv = (TextView) v;
								tv.setVisibility(View.VISIBLE);
								tv.setText(R.string.details_downloading);
								tv.setClickable(false);
							}	
						}
					});
		} else {
			holder.downloadBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates a new row when convertView is null and otherwise reuses the holder from its tag,
	 * then binds every view from lists.get(position).
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final Book bk = lists.get(position); // 取得model list的item
		ViewHolder holder;
		// 判斷作為傳入用來重複使用的convertView是否存在(第一次建立convertView時將會是null)
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_store_book,
					null); // inflate新的layout
			holder = new ViewHolder();
			holder.cover = (CustomImageView) convertView.findViewById(R.id.cover);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.region = (TextView) convertView.findViewById(R.id.region);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.bookVersionText = (TextView) convertView.findViewById(R.id.bookversion);
			holder.downloadBtn = (TextView) convertView.findViewById(R.id.dl_btn);
			convertView.setTag(holder); // 將Holder儲存到convertView中
		} else {
			holder = (ViewHolder) convertView.getTag(); // 由convertView中取回Holder
		}

		holder.book = bk;
		// The listener reads the book from the view's tag at click time instead of capturing bk,
		// so it stays correct after the row is recycled.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.bookSelected(((ViewHolder)view.getTag()).book);
				}				
			}
		});

		switch (bk.status) {
			case 0:
			case 3:
			case 4:
			case 6:
				holder.state.setText(R.string.booklist_buy);
				holder.state.setBackgroundResource(R.drawable.normal_color);
				break;
			case 1:
				holder.state.setText(R.string.booklist_bought);
				holder.state.setBackgroundResource(R.drawable.purchased_color);
				break;
			case 2:
				holder.state.setText(R.string.booklist_subscribed);
				holder.state.setBackgroundResource(R.drawable.subscribed_color);
				break;
			case 5:
				holder.state.setText(R.string.booklist_free);
				holder.state.setBackgroundResource(R.drawable.free_color);
				break;
			case 7:
				holder.state.setText(R.string.booklist_channel);
				holder.state.setBackgroundResource(R.drawable.channel_color);
				break;
			case 8:
				holder.state.setText(R.string.booklist_region);
				holder.state.setBackgroundResource(R.drawable.regional_color);
				break;
			case 9:
				holder.state.setText(R.string.booklist_basicchannel);
				holder.state.setBackgroundResource(R.drawable.basicchannel_color);
				break;
		}

		if (bk.bookID.equals(Constants.LOADING)){
			holder.state.setText("");
			holder.state.setBackgroundDrawable(null);
		}

		holder.region.setText(bk.regionName);

		holder.bookID = bk.bookID;
		holder.title.setText(bk.title);

	// Book version background.
		GradientDrawable backShape = null;

		if (bk.bookVersionText.length() > 0) {
			String []bookVersion = bk.bookVersionText.split(",");

			if (bookVersion.length == 4) {
				// Draw background according to the version specified.
				int white, black;

				white = Color.argb(150, Integer.parseInt(bookVersion[0]), Integer.parseInt(bookVersion[1]),
						Integer.parseInt(bookVersion[2]));
				black = Color.argb(255, Integer.parseInt(bookVersion[0]), Integer.parseInt(bookVersion[1]),
						Integer.parseInt(bookVersion[2]));

				int colors[] = {white, white};
				GradientDrawable shape = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);
				shape.setStroke(2, black);

				backShape = shape;
			} else {
				// Draw background in default color.
				int colors[] = { 0xa0ffffff, 0xa0ffffff }; // AA RR GG BB

				GradientDrawable shape = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);
				backShape = shape;
			}

			backShape.setCornerRadius(5f);

			// Update version text.
			holder.bookVersionText.setVisibility(View.VISIBLE);
			if (bookVersion.length == 4) {
				holder.bookVersionText.setText(bookVersion[3]);
			}

			// Update version background.
			try {
				Method setBgMethod = holder.bookVersionText.getClass().getMethod(
						Build.VERSION.SDK_INT >= 16 ? "setBackground" : "setBackgroundDrawable",
						Drawable.class);
				setBgMethod.invoke(holder.bookVersionText, backShape);
			} catch (Exception e) { }
		} else {
			// Hide version text
			holder.bookVersionText.setVisibility(View.GONE);
		}

		if (bookIDList.contains(bk.bookID)) {
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.button_open);
			holder.downloadBtn
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							OpenBookManager.getInstance().readBook(mActivity, bk, -1);
						}
					});
		} else if (DownloadService.isDownloading(bk.bookID)) {
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.details_downloading);
			holder.downloadBtn.setClickable(false);
		} else if (bk.bookDetailCollectionBookDownloadable()) { // collection book
			holder.downloadBtn.setVisibility(View.VISIBLE);
			holder.downloadBtn.setText(R.string.button_download);
			final TextView v = holder.downloadBtn;
			// Final alias so the click listener can read the holder's current book at click time.
			final ViewHolder clickHolder = holder;
			holder.downloadBtn
					.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View convertView) {
							if (!Device
									.isOnline(mActivity)) {
									Toast.makeText(
										mActivity,
											R.string.error_network,
										Toast.LENGTH_SHORT).show();
								return;
							}

							if (!DownloadService
									.isDownloading(bk.bookID)) {
								final Book book = new Book(
										clickHolder.book.bookID,
										clickHolder.book.title);
								book.collectionID = bk.collectionID;
								book.collectionName = bk.collectionName;
								book.collectionCover = bk.collectionCover;
								book.isCollectionType = bk.isCollectionType;
								book.bookType = bk.bookType;
								book.hasImageHQ = bk.hasImageHQ;
							
								new Thread() {
									@Override
									public void run() {
										book.getInfo(
												new SNSmsg("1"),
												mActivity);
									}
								}.start();

								if (book.hasImageHQ) {
									updateUI.sendEmptyMessage(1001);
									new Thread() {
										@Override
										public void run() {
											try {
												Book cloneBook = new Book(book);
												if (cloneBook.getInfo(
														new SNSmsg("1"),
														mActivity)) {
													Env.book = cloneBook;
													
													if (DB.getBook(mActivity, book.bookID) != null) {
														cloneBook.state = Enumeration.BookState.OnDevice;
													}
													
													Map<String, Object> map = new HashMap<String, Object>();
													map.put("TextView", v);
													Message msg = new Message();
													msg.what = 1000;
													msg.obj = map;
													updateUI.sendMessage(msg);
												}
											} finally {
												updateUI.sendEmptyMessage(1002);
											}
										}
									}.start();
								} else {
									book.state = Enumeration.BookState.Downloading;
									DownloadService.addDownload(
											book, mActivity, -1);
									TextView tv = (TextView) v;
									tv.setVisibility(View.VISIBLE);
									tv.setText(R.string.details_downloading);
									tv.setClickable(false);
								}
							} else {
								TextView tv = (TextView) v;
								tv.setVisibility(View.VISIBLE);
								tv.setText(R.string.details_downloading);
								tv.setClickable(false);
							}	
						}
					});
		} else {
			holder.downloadBtn.setVisibility(View.GONE);
		}
		// Only getView loads the cover. It passes the medium cover type, the row's image view and
		// 1000 to the book, which performs the load.
		bk.delayLoadCover(Enumeration.ResourceType.cover_m, holder.cover, 1000);
		return convertView;
	}
}
