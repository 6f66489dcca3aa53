/*
 * Feeds a RecyclerView grid of books by flattening a flat list of Book objects into a list of
 * cells. That list has an optional folder section (a header, one cell per folder-state book, then
 * an add-folder cell) followed by a book section (a header and one cell per other book).
 * refreshData rebuilds the cells from the caller's list, and getItemViewType maps each cell to one
 * of four view types. onCreateViewHolder builds the matching holder, and onBindViewHolder fills
 * it, loads covers and wires download pause/resume. Taps and long presses on any cell go to the
 * caller's AdapterCallback, and selection is read from a set the caller owns.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MyBookHeaderGridAdapter extends RecyclerView.Adapter<MyBookHeaderGridAdapter.ViewHolder> {
    private static final String classTag = "MyBookHeaderGridAdapter";
    /**
     * View type codes are returned by getItemViewType and switched on in both onCreateViewHolder
     * and onBindViewHolder. Each cell kind needs its own distinct value, but the numbers do not
     * follow the order of the cells.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_FOLDER_CELL = 1;
    private static final int ITEM_VIEW_TYPE_ADD_FOLDER_CELL = 3;
    private static final int ITEM_VIEW_TYPE_BOOK_CELL = 2;

    /**
     * Flattened cells in display order, rebuilt by refreshData; adapter positions index this list,
     * not lists.
     */
    List<BookCellEntity> cellList = new ArrayList<>();
    /**
     * Source books held by reference from the caller; changes to it only show after refreshData
     * rebuilds cellList.
     */
    List<Book> lists;
    /**
     * Selection set owned by the caller. Binding only reads it, showing the selected overlay when
     * it contains the cell's book, which relies on Book's equality.
     */
    LinkedHashSet<Book> selectedBookList;
    LayoutInflater mInflater;
    Context mContext;
    /**
     * When false, refreshData leaves out the whole folder section; changing it has no effect until
     * the next refreshData.
     */
    public boolean showFolder = true;
    public String folderName = "";
    AdapterCallback callback;

    /**
     * Builds the cells straight away, so the Context must already resolve string resources. The
     * folderName argument is stored, but the first book header gets no folder prefix because
     * refreshData() passes null.
     */
    public MyBookHeaderGridAdapter(Context c, List<Book> list, LinkedHashSet<Book> selectedBookList, String folderName, AdapterCallback callback) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        this.lists = list;
        this.selectedBookList = selectedBookList;
        this.callback = callback;
        if (folderName != null) {
            this.folderName = folderName;
        }
        refreshData();
    }

    /**
     * True for both section headers; position must be a valid index into cellList or the lookup
     * throws.
     */
    public boolean isHeader(int position) {
        return cellList.get(position).isHeader();
    }

    public void refreshData() {
        refreshData(null);
    }

    /**
     * Rebuilds cellList from lists. Example: with showFolder true, two folder-state books and
     * three others give 8 cells: folder header, 2 folders, add-folder cell, book header and 3
     * books. With showFolder false the same input gives 4 cells. Only this call's argument, not
     * the stored folderName, decides the book header's prefix.
     */
    public void refreshData(String foldername) {
        if (foldername != null) {
            folderName = foldername;
        }

        // Cleared first so repeated refreshes do not append duplicate cells. This method does not
        // notify the RecyclerView, so the caller has to.
        cellList.clear();

        List<Book> folderList = new ArrayList<>();
        List<Book> bookList = new ArrayList<>();
        // A null source list gives empty sections rather than an error; both headers still appear
        // with a count of 0.
        if (lists != null) {
            for (Book b: lists) {
                if (b.state == Enumeration.BookState.Folder) {
                    folderList.add(b);
                } else {
                    bookList.add(b);
                }
            }
        }

        if (showFolder) {
            BookCellEntity headerCell = new BookCellEntity(null);
            headerCell.setHeader(true);
            // The header text comes from a format string resource with the folder count filled in
            // as text.
            headerCell.setHeaderName(String.format(mContext.getString(R.string.mybooks_header_folder), String.valueOf(folderList.size())));
            cellList.add(headerCell);

            for (Book b: folderList) {
                BookCellEntity bookCell = new BookCellEntity(b);
                cellList.add(bookCell);
            }

            BookCellEntity addFolderCell = new BookCellEntity(null);
            addFolderCell.setAddFolder(true);
            cellList.add(addFolderCell);
        }

        BookCellEntity headerCell = new BookCellEntity(null);
        headerCell.setHeader(true);
        // A non-empty folder name is put in front with a " > " separator, for example "Travel > "
        // before the formatted book count. A null or empty name gives the plain count. The book
        // header is always added, even when there are no books.
        if (foldername != null && foldername.length() > 0) {
            headerCell.setHeaderName(foldername + " > " + String.format(mContext.getString(R.string.mybooks_header_book), String.valueOf(bookList.size())));
        } else {
            headerCell.setHeaderName(String.format(mContext.getString(R.string.mybooks_header_book), String.valueOf(bookList.size())));
        }
        cellList.add(headerCell);

        for (Book b: bookList) {
            BookCellEntity bookCell = new BookCellEntity(b);
            cellList.add(bookCell);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View view = createHeaderView();
            return new HeaderViewHolder(view);

        } else if (viewType == ITEM_VIEW_TYPE_FOLDER_CELL) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_folder_grid, viewGroup, false);
            return new FolderViewHolder(view);

        } else if (viewType == ITEM_VIEW_TYPE_ADD_FOLDER_CELL) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_mybook_addfolder, viewGroup, false);
            return new AddFolderViewHolder(view);

        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_book_grid, viewGroup, false);
            return new BookViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final MyBookHeaderGridAdapter.ViewHolder holder, int position) {
        BookCellEntity cell = cellList.get(position);
        // Header and add-folder cells have no book, so the click and long-click callbacks get a
        // null book for them. Receivers can tell cells apart by the holder's concrete type.
        final Book book = cell.getBook();

        // handling click, long click event
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemClick(holder, book);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.onItemLongClick(holder, book);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

        // Each cast below matches its holder because onCreateViewHolder built the holder from the
        // same getItemViewType value.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_HEADER) {
            HeaderViewHolder hvh = (HeaderViewHolder) holder;
            hvh.mTextView.setText(cell.getHeaderName());

        } else if (getItemViewType(position) == ITEM_VIEW_TYPE_FOLDER_CELL) {
            final FolderViewHolder fvh = (FolderViewHolder) holder;
            fvh.title.setText(book.title);

            // Set the section height = section width * 1.5
            fvh.imageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    // Runs after layout, because the width is only known once the view is
                    // measured; the height is then set to 1.5 times the width, so a 200 px wide
                    // image area becomes 300 px tall. The listener removes itself so it does not
                    // run again on every layout pass.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fvh.imageLayout.getLayoutParams();
                    layoutParams.height = (int) (fvh.imageLayout.getMeasuredWidth() * 1.5F);
                    fvh.imageLayout.setLayoutParams(layoutParams);
                    // Below API 16 only the older, deprecated removal method exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        fvh.imageLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        fvh.imageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            String bookID = book.bookID;
            // Load cached cover
            List<Book> items = DB.getBooks(mContext, bookID, Env.myBookSorting.getName());
            // Items are fetched for the folder's bookID in the current sort order. Exactly one
            // item shows a single medium cover; any other count, including zero, uses the
            // four-slot layout.
            if (items.size() == 1) {
                fvh.imgSection1Cover.setVisibility(View.VISIBLE);
                fvh.imgSection4Cover.setVisibility(View.GONE);
                // Reset the cache images
                fvh.img1.setImageDrawable(null);
                fvh.img2.setImageDrawable(null);
                fvh.img3.setImageDrawable(null);
                fvh.img4.setImageDrawable(null);

                items.get(0).loadCover(Enumeration.ResourceType.cover_m, fvh.img5);

            } else {
                // Load 4 cached covers for the folder
                fvh.imgSection1Cover.setVisibility(View.GONE);
                fvh.imgSection4Cover.setVisibility(View.VISIBLE);
                // Reset the cache images
                fvh.img5.setImageDrawable(null);

                // = 4 cached images
                List<ImageView> ivGroup = new ArrayList<>();
                ivGroup.add(fvh.img1);
                ivGroup.add(fvh.img2);
                ivGroup.add(fvh.img3);
                ivGroup.add(fvh.img4);

                // Only the first four items are used, and slots past the item count get a
                // transparent placeholder. With two items, img1 and img2 show small covers and
                // img3 and img4 go blank.
                for (int index = 0; index < ivGroup.size(); index++) {
                    if (index < items.size()) {
                        items.get(index).loadCover(Enumeration.ResourceType.cover_s, ivGroup.get(index));

                    } else {
                        ivGroup.get(index).setImageResource(R.drawable.book_transparent);
                    }
                }
            }

        } else if (getItemViewType(position) == ITEM_VIEW_TYPE_BOOK_CELL) {
            // Mark new book
            if (book.importDate != null && book.importDate.getTime() == book.lastDate.getTime()) {
                ((BookViewHolder) holder).newIndicator.setVisibility(View.VISIBLE);
            } else {
                ((BookViewHolder) holder).newIndicator.setVisibility(View.GONE);
            }

            // The bound book and its ID are kept as public fields on the holder, so code that only
            // has the holder can read them. Just above, a book is marked new only when importDate
            // is set and equals lastDate to the millisecond.
            final BookViewHolder innerHolder = (BookViewHolder) holder;
            innerHolder.book = book;
            innerHolder.bookID = book.bookID;

            innerHolder.title.setText(book.title);
            // Author and publisher share one text view, split over two lines.
            innerHolder.info.setText(book.author + "\n" + book.publisher);

            // Hide cover overlay, price by default
            innerHolder.coverOverlay.setVisibility(View.GONE);
            // Reset on every bind because holders are recycled. Only the Downloading case below
            // turns the overlay back on, and price is not shown anywhere in this adapter.
            innerHolder.price.setVisibility(View.GONE);

            // Register click handler for controlling download progress
            innerHolder.coverOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pause/Resume downloading process
                    if (DownloadService.isDownloading(book.bookID) && DownloadService.isPaused(book.bookID)) {
                        // A download that is both active and paused is resumed and shows the pause
                        // icon. Anything else, including a book with no download running, is sent
                        // to pause and shows the play icon.
                        DownloadService.resume(book.bookID, mContext);
                        innerHolder.coverOverlayImg.setImageResource(R.drawable.bookcover_pause);
                    } else {
                        DownloadService.pause(book.bookID);
                        innerHolder.coverOverlayImg.setImageResource(R.drawable.bookcover_play);
                    }
                }
            });

            // Hide/Show selected overlay
            if (selectedBookList.contains(book)) {
                innerHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                innerHolder.selectedView.setVisibility(View.GONE);
            }

            // Only the Downloading state shows the progress bar and the overlay. Every other state
            // hides the bar, and the overlay stays hidden from the reset above.
            switch (book.state) {
                case OnDevice:
                    // Hide progressbar
                    innerHolder.progress.setVisibility(View.GONE);
                    break;
                case View:
                    innerHolder.progress.setVisibility(View.GONE);

                    if (book.status == 8 && !book.purchased) {
                        // Hide progressbar
                        innerHolder.progress.setVisibility(View.GONE);
                    }
                    break;
                case Downloading:
                    // Show progressbar
                    innerHolder.progress.setVisibility(View.VISIBLE);

                    // Show cover overlay
                    innerHolder.coverOverlay.setVisibility(View.VISIBLE);

                    // Change cover overlay image according to progress state (downloading or pausing)
                    if (DownloadService.isPaused(book.bookID)) {
                        // The icon shows the action a tap will take: play while paused, pause
                        // while running.
                        innerHolder.coverOverlayImg.setImageResource(R.drawable.bookcover_play);
                    } else {
                        innerHolder.coverOverlayImg.setImageResource(R.drawable.bookcover_pause);
                    }

                    break;
                default:
                    // Hide progressbar
                    innerHolder.progress.setVisibility(View.GONE);
                    break;
            }
            innerHolder.regionName.setText(book.regionName);

            // Load cached cover (small size on low-end devices, medium size otherwise)
            if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
                book.loadCover(Enumeration.ResourceType.cover_s, innerHolder.cover);
            } else {
                book.loadCover(Enumeration.ResourceType.cover_m, innerHolder.cover);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order. Add-folder cells have no book, so isFolder is false for
        // them, and every remaining cell is a book cell.
        if (cellList.get(position).isHeader()) {
            // Header
            return ITEM_VIEW_TYPE_HEADER;

        } else if (cellList.get(position).isFolder()) {
            // Folder
            return ITEM_VIEW_TYPE_FOLDER_CELL;

        } else if (cellList.get(position).isAddFolder()) {
            // Add Folder
            return ITEM_VIEW_TYPE_ADD_FOLDER_CELL;

        } else {
            // Book
            return ITEM_VIEW_TYPE_BOOK_CELL;
        }
    }

    @Override
    public int getItemCount() {
        // Counts every cell, including headers and the add-folder cell, not just books.
        return cellList.size();
    }

    /**
     * Inner objects
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * A common base lets one adapter hold all four holder kinds; onBindViewHolder casts to the
         * concrete type.
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class BookViewHolder extends ViewHolder {
        /**
         * Overwritten on each bind, so these always reflect the last book shown by this recycled
         * holder.
         */
        public Book book;
        public String bookID;

        ImageView cover;
        TextView title, info, regionName;
        public ProgressBar progress;
        public TextView price;
        TextView newIndicator;

        public LinearLayout coverOverlay;
        public ImageView coverOverlayImg;
        public RelativeLayout selectedView;

        /**
         * Looks up each child once when the holder is created, so binding does not search the view
         * tree again.
         */
        public BookViewHolder(View view) {
            super(view);
            this.cover = (ImageView) view.findViewById(R.id.book_cover);
            this.title = (TextView) view.findViewById(R.id.book_title);
            this.info = (TextView) view.findViewById(R.id.book_info);
            this.progress = (ProgressBar) view.findViewById(R.id.book_progress);
            this.price = (TextView) view.findViewById(R.id.book_price);
            this.regionName = (TextView) view.findViewById(R.id.region_name);
            this.newIndicator = (TextView) view.findViewById(R.id.book_new_indicator);
            this.coverOverlay = (LinearLayout) view.findViewById(R.id.cover_overlay);
            this.coverOverlayImg = (ImageView) view.findViewById(R.id.cover_overlay_img);
            this.selectedView = (RelativeLayout) view.findViewById(R.id.selected_view);
        }
    }

    public class FolderViewHolder extends ViewHolder {
        TextView title;
        /**
         * Binding uses img1 to img4 with the four-cover section and img5 with the single-cover
         * section.
         */
        ImageView img1 ,img2, img3, img4, img5;
        RelativeLayout imageLayout;
        LinearLayout imgSection4Cover;
        RelativeLayout imgSection1Cover;

        public FolderViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.book_title);
            this.img1 = (ImageView) view.findViewById(R.id.item_img_view1);
            this.img2 = (ImageView) view.findViewById(R.id.item_img_view2);
            this.img3 = (ImageView) view.findViewById(R.id.item_img_view3);
            this.img4 = (ImageView) view.findViewById(R.id.item_img_view4);
            this.img5 = (ImageView) view.findViewById(R.id.item_img_view5);
            this.imageLayout = (RelativeLayout) view.findViewById(R.id.image_section);
            this.imgSection4Cover = (LinearLayout) view.findViewById(R.id.image_section_4cover);
            this.imgSection1Cover = (RelativeLayout) view.findViewById(R.id.image_section_1cover);
        }
    }

    public class HeaderViewHolder extends ViewHolder {
        public TextView mTextView;

        public HeaderViewHolder(View view) {
            super(view);
            // Found by the tag that createHeaderView puts on its text view, which is built in code
            // with no ID.
            mTextView = (TextView) view.findViewWithTag("mTextView");
        }
    }

    public class AddFolderViewHolder extends ViewHolder {
        public TextView mTextView;

        public AddFolderViewHolder(View view) {
            super(view);
            // Uses the same tag lookup as the header; findViewWithTag returns null if the inflated
            // layout has no view with that tag.
            mTextView = (TextView) view.findViewWithTag("mTextView");

        }
    }

    /**
     * The holder is passed along with the book so the receiver can check the holder's type and
     * position.
     */
    public interface AdapterCallback {
        void onItemClick(ViewHolder holder, Book book);
        void onItemLongClick(ViewHolder holder, Book book);
    }

    /**
     * One grid cell: a section header, the add-folder cell, or a wrapped book whose state decides
     * between folder and book. Header and add-folder cells carry a null book.
     */
    class BookCellEntity {
        private Book book;
        private boolean isHeader = false;
        private boolean isAddFolder = false;
        private String headerName = "";

        public BookCellEntity(Book book) {
            this.book = book;
        }
        public boolean isFolder() {
            return book != null && book.state == Enumeration.BookState.Folder;
        }

        public Book getBook() {
            return book;
        }
        public void setBook(Book book) {
            this.book = book;
        }
        public boolean isHeader() {
            return isHeader;
        }
        public void setHeader(boolean isHeader) {
            this.isHeader = isHeader;
        }
        public boolean isAddFolder() {
            return isAddFolder;
        }
        public void setAddFolder(boolean isAddFolder) {
            this.isAddFolder = isAddFolder;
        }
        public String getHeaderName() {
            return headerName;
        }
        public void setHeaderName(String headerName) {
            this.headerName = headerName;
        }

    }
    // Create the instance of header text view
    public View createHeaderView() {
        // Converts dp to pixels by screen density, truncating. At density 2.0 this gives 10, 20
        // and 6 px; at 1.5 it gives 7, 15 and 4 px.
        int dpVal5 = (int) (5 * mContext.getResources().getDisplayMetrics().density);
        int dpVal10 = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        int dpVal3 = (int) (3 * mContext.getResources().getDisplayMetrics().density);

        // RecyclerView layout params, because this root goes straight into the RecyclerView,
        // spanning its full width.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpVal5, dpVal10, dpVal5, dpVal10);

        TextView mTextView = new TextView(mContext);
        mTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black00));
        // The tag is how HeaderViewHolder finds this text view.
        mTextView.setTag("mTextView");
        layout.addView(mTextView);

        View vw = new View(mContext);
        // The underline bar is 3 dp high and two fifths of the device width. The multiplication
        // comes first, so a width of 1280 gives 512 px.
        LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(Device.getWidth() * 2 / 5, dpVal3);
        vw.setLayoutParams(vwParams);
        vw.setBackgroundColor(ContextCompat.getColor(mContext, R.color.tab_indicator_color));
        layout.addView(vw);

        return layout;
    }

}
