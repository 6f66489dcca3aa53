/*
 * Feeds a sticky-header grid that mixes folders and books. getView builds either a folder cell or
 * a book cell, and getHeaderId puts folders under header 0 and books under header 1. Book cells
 * can carry a download button whose label and action come from configBookDownloadButton. That
 * method checks a cached list of the book IDs stored in DB, then DownloadService. For books with
 * high-quality images, a worker thread fetches the book info and hands it to the updateUI handler
 * through the shared Env.book. The handler then starts the download or asks the user to pick a
 * source.
 */
package com.zenvator.tabletlib.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBookGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	
	private static final String classTag = "BookListAdapter";
	
	BaseActivity mActivity;
	LayoutInflater mInflater;
	
	/**
	 * This is the caller's list, not a copy, so setLoading and setError also change the list the
	 * caller holds.
	 */
	List<Book> lists;//显示为九宫格的bookList
	
	/**
	 * Defaults to false, so book cells hide their button until setShouldSHowDownloadBtn(true) is
	 * called.
	 */
	boolean shouldShowDownloadBtn = false;//表示是否要显示下载按钮
	
	/**
	 * Created in the constructor with the no-argument Handler, so it runs on the constructing
	 * thread's Looper. Message 1000 means the book info has arrived, 1001 shows the network
	 * loading dialog, and 1002 dismisses it.
	 */
	Handler updateUI;

	/**
	 * Snapshot of the IDs of every book in DB. It only changes in the constructor and in update(),
	 * so a newly stored book shows "Open" only after update() and a redraw.
	 */
	public List<String> bookIDList = new ArrayList<String>();

	public MyBookGridAdapter(BaseActivity context, List<Book> bookList) {
		super();
		this.mActivity = context;
		mInflater = LayoutInflater.from(mActivity);
		this.lists = bookList;
		
		List<Book> books = DB.getBooks(context, "_ALL");
		bookIDList.clear();
		for (Book b : books) {
			bookIDList.add(b.bookID);
		}
		
		updateUI = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1000:// 网络读取完成后
					// The worker sets Env.book just before sending 1000, so the handler reads the
					// book from there. The map carries the button that was clicked.
					final Book b = Env.book;
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					final TextView v = (TextView) map.get("TextView");
					// With zero or one source, the download starts with source index -1. With more
					// than one, a dialog lists each sourceText, and the tapped index goes to
					// addDownload; for example, picking the second of three sources passes 1.
					if(b.downloadSourceList.size() <= 1) {
						b.state = Enumeration.BookState.Downloading;
						DownloadService.addDownload(b,mActivity, -1);
						v.setVisibility(View.VISIBLE);
						v.setText(R.string.details_downloading);
						v.setClickable(false);
					} else {
						List<String> nameList = new ArrayList<String>();
						for(Book.DownloadSource ds : b.downloadSourceList) {
							nameList.add(ds.sourceText);
						}
						CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);// Convert list to array
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle(R.string.please_choose_quality);
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	b.state = Enumeration.BookState.Downloading;
						    	Env.book= b;
								DownloadService.addDownload(b,mActivity, item);
								v.setVisibility(View.VISIBLE);
								v.setText(R.string.details_downloading);
								v.setClickable(false);
						    }
						});
						builder.show();
					}
					break;
				case 1001:// 开始读取网络信息
					LoadingDialog.show(mActivity, LoadingDialog.DialogType.networkLoading);
					break;
				case 1002:// 读取网络信息完成
					LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
					break;
				}
			}
		};
	}
	
	/**
	 * Replaces the list's contents with one placeholder Book built from Constants.LOADING. It
	 * returns this so calls can be chained with notifyDataSetChanged.
	 */
	public MyBookGridAdapter setLoading() {
		lists.clear();
		lists.add(new Book(mActivity,Constants.LOADING));
		return this;
	}
	
	/**
	 * Like setLoading, but the single placeholder Book carries errMsg.
	 */
	public MyBookGridAdapter setError(String errMsg) {
		lists.clear();
		lists.add(new Book(mActivity,errMsg));
		return this;
	}
	
	public MyBookGridAdapter setShouldSHowDownloadBtn(boolean b) {
		shouldShowDownloadBtn = b;
		return this;
	}
	
	/**
	 * Only refreshes bookIDList; the cells already drawn keep their buttons until they are bound
	 * again.
	 */
	public void update() {
		List<Book> books = DB.getBooks(mActivity, "_ALL");
		bookIDList.clear();
		for (Book b : books) {
			bookIDList.add(b.bookID);
		}
	}

	/**
	 * Lets a caller re-apply the button rules to one cell outside getView, for example after
	 * update().
	 */
	public void updateView(TextView dlBtn, Book b) {
		configBookDownloadButton(dlBtn, b);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Book b = lists.get(position);
		ViewHolder vh = null;
	
		// A recycled view is reused only when its holder type matches the item's kind. Folder and
		// book cells use different layouts, so a mismatch falls through to a fresh inflate.
		if (convertView != null && (convertView.getTag() instanceof FolderViewHolder) && b.state == Enumeration.BookState.Folder) {
			vh = (ViewHolder) convertView.getTag();
		} else if (convertView != null && (convertView.getTag() instanceof BookViewHolder) && b.state != Enumeration.BookState.Folder) {
			vh = (ViewHolder) convertView.getTag();
		} 
	
		if (vh == null) {
			if (b.state == Enumeration.BookState.Folder) {
				convertView = mInflater.inflate(R.layout.adapter_folder_grid, null);
				vh = new FolderViewHolder();
				((FolderViewHolder) vh).title = (TextView) convertView.findViewById(R.id.book_title);
	
				convertView.setTag(vh);
			} else {
				convertView = mInflater.inflate(R.layout.adapter_book_grid, null);
	
				vh = new BookViewHolder();
				((BookViewHolder) vh).cover = (ImageView) convertView.findViewById(R.id.book_cover);
				((BookViewHolder) vh).title = (TextView) convertView.findViewById(R.id.book_title);
				((BookViewHolder) vh).info = (TextView) convertView.findViewById(R.id.book_info);
				((BookViewHolder) vh).progress = (ProgressBar) convertView.findViewById(R.id.book_progress);
				((BookViewHolder) vh).price = (TextView) convertView.findViewById(R.id.book_price);
				((BookViewHolder) vh).regionName = (TextView) convertView.findViewById(R.id.region_name);
				((BookViewHolder) vh).newIndicator = (TextView) convertView.findViewById(R.id.book_new_indicator);
				
				((BookViewHolder) vh).coverOverlay = (LinearLayout) convertView.findViewById(R.id.cover_overlay);
				((BookViewHolder) vh).coverOverlayImg = (ImageView)convertView.findViewById(R.id.cover_overlay_img);
				
				((BookViewHolder) vh).dlBtn = (TextView) convertView.findViewById(R.id.dl_btn);
	
				convertView.setTag(vh);
			}
		}
	
		if (b.state == Enumeration.BookState.Folder) {
			((FolderViewHolder) vh).title.setText(b.title);
		} else {
			final BookViewHolder holder = ((BookViewHolder) vh);
			if(shouldShowDownloadBtn) {
				holder.dlBtn.setVisibility(View.VISIBLE);
				configBookDownloadButton(holder.dlBtn,b);
			} else {
				holder.dlBtn.setVisibility(View.GONE);
			}
	
			holder.book = b;
			
			// The new marker shows only when importDate is set and its time equals lastDate's
			// exactly. lastDate must therefore be non-null whenever importDate is.
			if(b.importDate!= null && b.importDate.getTime() == b.lastDate.getTime())
				holder.newIndicator.setVisibility(View.VISIBLE);
			else
				holder.newIndicator.setVisibility(View.GONE);
			
			holder.bookID = b.bookID;
	
			holder.title.setText(b.title);
			holder.info.setText(new StringBuffer().append(b.author)
					.append("\n").append(b.publisher).toString());
			
			// The overlay is hidden first because a recycled view may still show the previous
			// book's overlay; only the Downloading case below shows it again.
			holder.coverOverlay.setVisibility(View.GONE);
			
			// If the book is downloading and paused, a tap resumes it and shows the pause icon. If
			// it is downloading and running, a tap pauses it and shows the play icon. If it is not
			// downloading, a tap still calls pause and shows the play icon.
			holder.coverOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DownloadService.isDownloading(b.bookID)) {
						if (DownloadService.isPaused(b.bookID)) {
							DownloadService.resume(b.bookID, mActivity);
							holder.coverOverlayImg.setImageResource(R.drawable.bookcover_pause);
						} else {
							DownloadService.pause(b.bookID);
							holder.coverOverlayImg.setImageResource(R.drawable.bookcover_play);
						}
					} else {
						DownloadService.pause(b.bookID);
						holder.coverOverlayImg.setImageResource(R.drawable.bookcover_play);
					}
				}
			});
	
			switch (b.state) {
			case OnDevice:
				holder.progress.setVisibility(View.GONE);
				break;
			case Downloading:
				holder.progress.setVisibility(View.VISIBLE);
				holder.coverOverlay.setVisibility(View.VISIBLE);
				if (DownloadService.isPaused(b.bookID))
					holder.coverOverlayImg.setImageResource(R.drawable.bookcover_play);
				else
					holder.coverOverlayImg.setImageResource(R.drawable.bookcover_pause);
				break;
			case View:
				holder.progress.setVisibility(View.GONE);
				if (b.status == 8 && !b.purchased) {
					holder.progress.setVisibility(View.GONE);
				}
				break;
			default:
				holder.progress.setVisibility(View.GONE);
				break;
			}
			holder.regionName.setText(b.regionName);
			// Default low-end devices load the small cover and all others load the medium one.
			if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
				b.loadCover(Enumeration.ResourceType.cover_s, holder.cover);
			} else {
				b.loadCover(Enumeration.ResourceType.cover_m, holder.cover);
			}
		}
		return convertView;
	}
	
	
	/**
	 * The checks run in order: a book whose ID is in bookIDList gets "Open" even while a download
	 * is running. Otherwise an active download shows "Downloading" and the button is made
	 * unclickable. Otherwise a downloadable book gets "Download". Anything else hides the button.
	 * setOnClickListener makes the view clickable again, which re-enables a button that was
	 * recycled from a "Downloading" cell.
	 */
	public void configBookDownloadButton(TextView dlBtn, final Book b) {
		if (bookIDList.contains(b.bookID)) {// if book already added in DB
			dlBtn.setVisibility(View.VISIBLE);
			dlBtn.setText(R.string.button_open);
			dlBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A position of -1 is passed to readBook.
					OpenBookManager.getInstance().readBook(mActivity, b, -1);
				}
			});
		} else if (DownloadService.isDownloading(b.bookID)) {
			dlBtn.setVisibility(View.VISIBLE);
			dlBtn.setText(R.string.details_downloading);
			dlBtn.setClickable(false);
		} else {

			if(b.bookDetailCollectionBookDownloadable()){
				dlBtn.setVisibility(View.VISIBLE);
				dlBtn.setText(R.string.button_download);
				dlBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (Device.isOnline(mActivity)) {
							// The download state is checked again at tap time, because the label
							// may be stale if another view started the same book.
							if (DownloadService.isDownloading(b.bookID)) {
								TextView dlBtn = (TextView) v;
								dlBtn.setVisibility(View.VISIBLE);
								dlBtn.setText(R.string.details_downloading);
								dlBtn.setClickable(false);
								return;
							}
							// The download works on a fresh Book that copies only the ID, title,
							// and collection and type fields, not the displayed instance.
							final Book book = new Book(b.bookID,b.title);
							book.collectionID = b.collectionID;
							book.collectionName = b.collectionName;
							book.collectionCover = b.collectionCover;
							book.isCollectionType = b.isCollectionType;
							book.bookType = b.bookType;
							book.hasImageHQ = b.hasImageHQ;
							// This fetch is not awaited; in the branch without high-quality
							// images, the download is queued before it finishes.
							new Thread(){
								public void run(){
									book.getInfo(new SNSmsg("1"), mActivity);
								}
							}.start();// called in another thread
							// With high-quality images, the loading dialog is shown first. The
							// finally block always sends 1002, so the dialog closes even when
							// getInfo fails or throws. If getInfo returns false, no 1000 is sent
							// and the button keeps its "Download" label.
							if(b.hasImageHQ){
								updateUI.sendEmptyMessage(1001);
								new Thread() {
									public void run() {
										try {
											Book rBook = new Book(book);
											if (rBook.getInfo(new SNSmsg("1"),mActivity)) {
												Env.book = rBook;
												// A book that already has a DB record is marked
												// OnDevice before it is handed to the handler.
												if (DB.getBook(mActivity,book.bookID) != null)
													rBook.state = Enumeration.BookState.OnDevice;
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
							}
							else{								
								// Without high-quality images, the download is queued at once with
								// source index -1, and the tapped button is locked.
								book.state = Enumeration.BookState.Downloading;
								DownloadService.addDownload(book, mActivity,-1);
								TextView dlBtn = (TextView) v;
								dlBtn.setVisibility(View.VISIBLE);
								dlBtn.setText(R.string.details_downloading);
								dlBtn.setClickable(false);
								
							}
						
						} else {
							Toast.makeText(mActivity, R.string.error_network,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else {
				dlBtn.setVisibility(View.GONE);
			}
			
		}

	}

	/**
	 * Linear scan that stops at the first folder. getHeaderView calls it for every header it
	 * binds.
	 */
	public boolean isFolderExist() {
		boolean existed = false;
		for (Book b : lists) {
			if (b.state == Enumeration.BookState.Folder) {
				existed = true;
				break;
			}
		}
		return existed;
	}

	@Override
	public long getHeaderId(int position) {
		// Folders share header 0 and books share header 1, so the grid shows at most these two
		// sections.
		Book b = (Book) getItem(position);
		if(b.state == Enumeration.BookState.Folder){
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		
		// Header views are plain code-built views, so a convert view is reused only if its tag is
		// a HeaderViewHolder.
		if(convertView != null && convertView.getTag() != null && (convertView.getTag() instanceof HeaderViewHolder)) {
			holder = (HeaderViewHolder) convertView.getTag();
		} else {
			holder = new HeaderViewHolder();
			convertView = new LinearLayout(mActivity);
			TextView tv = new TextView(mActivity);
			((LinearLayout)convertView).addView(tv);
			holder.mTextView = tv;
			convertView.setTag(holder);
		}
		
		// The label depends on position: with folders present, position 0 gets the folder title
		// and any other position gets the book title. For example, with [folder, folder, book],
		// the header for position 2 reads as the book header. This relies on a folder sitting at
		// position 0. Without folders, the text is blank.
		if(isFolderExist()) {
			if(position == 0) {
				holder.mTextView.setText(R.string.mybooks_header_folder);
			} else {
				holder.mTextView.setText(R.string.mybooks_header_book);
			}
		} else {
			// Do not show header anyway.
			holder.mTextView.setText("");
		}
		

		return convertView;
	}
	

	/**
	 * Shared base so getView can hold either cell's holder in one variable; the subclass type
	 * records which layout the view came from.
	 */
	public static class ViewHolder {
		TextView title;
	}

	public static class FolderViewHolder extends ViewHolder {
	}

	/**
	 * bookID and book are overwritten on every bind, so they always name the book the cell
	 * currently shows.
	 */
	public static class BookViewHolder extends ViewHolder {
		ImageView cover;
		TextView info;
		TextView regionName;
		TextView newIndicator;

		public ProgressBar progress;
		public TextView price;

		public LinearLayout coverOverlay;
		public ImageView coverOverlayImg;

		public TextView dlBtn;

		public String bookID;
		public Book book;
	}
	
	public static class HeaderViewHolder {
		public TextView mTextView;
	}
}
