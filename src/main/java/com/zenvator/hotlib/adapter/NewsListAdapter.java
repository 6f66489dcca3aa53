/*
 * Lays out a list of News as rows of one, two or three slots, depending on whether the device is a
 * tablet and whether it is in landscape, and binds each slot's image, title and date. reloadLayout
 * fills notOneBookRow with the multi-slot rows and caches the screen size. getCount and getView
 * both walk that list to turn a row position into a starting news index and a slot count. getView
 * reuses a recycled row only when its tag matches the slot count it needs, caches each slot's
 * field views in a ViewHolder, loads images through the shared ImageLoader and reports taps to the
 * callback.
 */
package com.zenvator.hotlib.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.hotlib.view.NewsListItem;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.view.TopAlignedImageView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {


    private static final String classTag = "BookListAdapter";
    /**
     * Slot count for any row not in notOneBookRow; news past those rows get one row each.
     */
    static final int DEFAULT_NEWS_PER_ROW = 1;
    /**
     * Cached by reloadLayout; getView divides deviceWidth among a row's slots to size their
     * images.
     */
    int deviceWidth;
    int deviceHeight;
    /**
     * Rows holding more than one slot, with rowIDs 0, 1, 2… in ascending order; getCount and
     * getView both count or stop based on that order. It is empty in phone portrait, so every news
     * then takes its own row.
     */
    private List<NewsRowInfo> notOneBookRow = new ArrayList<NewsRowInfo>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Chooses tall fit-centred covers (width*220/170) over short top-aligned banners
     * (width*90/170) when fresh image views are sized.
     */
    boolean SHOULD_SHOW_FULL_COVER = false;

    /**
     * Receives taps on a news slot. This adapter never calls the bookmark method itself.
     */
    public static interface NewsListAdapterCallback {

        /**
         * Receives the News bound to the tapped slot; taps do nothing while the callback is null.
         */
        public void NewsListAdapterDidClickedNews(News n);

        public void NewsListAdapterDidClickedBookmark(boolean isAdd, News n);
    }

    private NewsListAdapterCallback callback;

    /**
     * The activity and list must be stored before reloadLayout runs, because it reads both.
     */
    public NewsListAdapter(Activity activity, List<News> l,
                           NewsListAdapterCallback cb) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        list = l;

        callback = cb;

        reloadLayout();
    }

    /**
     * Rebuilds the row plan from list.size() at call time: tablet landscape gets ceil(n/3) rows of
     * 3, tablet portrait and phone landscape get ceil(n/2) rows of 2, and phone portrait gets
     * none. For 7 news on a landscape tablet that gives rows 0–2 of 3 slots each. News added to
     * the list later show as one-slot rows after these until this runs again.
     */
    public void reloadLayout() {
        notOneBookRow.clear();
        if (Device.isTablet(mActivity)) {
            if (Device.getUpdateWidth(mActivity) > Device
                    .getUpdateHeight(mActivity)) {
                int rowNum = (int) Math.ceil(list.size() / 3f);
                for (int i = 0; i < rowNum; i++) {
                    notOneBookRow.add(new NewsRowInfo(i, 3));
                }
            } else {
                int rowNum = (int) Math.ceil(list.size() / 2f);
                for (int i = 0; i < rowNum; i++) {
                    notOneBookRow.add(new NewsRowInfo(i, 2));
                }
            }
        } else {
            if (Device.getUpdateWidth(mActivity) > Device
                    .getUpdateHeight(mActivity)) {
                int rowNum = (int) Math.ceil(list.size() / 2f);
                for (int i = 0; i < rowNum; i++) {
                    notOneBookRow.add(new NewsRowInfo(i, 2));
                }
            }
        }

        deviceWidth = Device.getUpdateWidth(mActivity);
        deviceHeight = Device.getUpdateHeight(mActivity);
    }

    /**
     * Counts the multi-slot rows plus one row for each news they don't cover, with that leftover
     * clamped at zero. For 7 news in three rows of 3, covered is 9, so the leftover -2 clamps to 0
     * and the count is 3; in phone portrait, 7 news give 7 rows.
     */
    public int getCount() {
        int newsCovered = 0;
        for (NewsRowInfo n : notOneBookRow)
            newsCovered += n.bookNum;

        // Integer division happens before Math.ceil, so this is just the leftover count divided by
        // one.
        int bookPerRowNum = (int) Math.ceil((list.size() - newsCovered)
                / DEFAULT_NEWS_PER_ROW);
        int rowNum = 0;
        if (bookPerRowNum < 0)
            rowNum = 0;
        else
            rowNum = bookPerRowNum;
        return rowNum + notOneBookRow.size();
    }

    /**
     * Returns the row position, not a News, since a row can hold up to three.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getView() @ " + position);
        // Counts the multi-slot rows before this position and the news they hold, and picks this
        // row's slot count, which defaults to 1. At position 2 with rows of 3, rows 0 and 1 give
        // newsCovered 6, specialBookRow 2 and newsNumInRow 3, so newsIndex is 6.
        int newsCovered = 0, specialBookRow = 0, newsNumInRow = 1;
        for (NewsRowInfo n : notOneBookRow) {
            if (n.rowID < position) {
                specialBookRow++;
                newsCovered += n.bookNum;
            }
            if (n.rowID == position)
                newsNumInRow = n.bookNum;
            // Stops once past the position, which depends on the rowIDs being in ascending order.
            if (n.rowID >= position)
                break;
        }

        int newsIndex = newsCovered
                + (position - specialBookRow) * DEFAULT_NEWS_PER_ROW;

        List<TopAlignedImageView> imgList = new ArrayList<TopAlignedImageView>();

        List<NewsListItem> bookList = new ArrayList<NewsListItem>();

        if (convertView != null)
            Log.v(Constants.logTag, classTag
                    + " convertView.getTag() : " + convertView.getTag());
        // The view tag holds the slot count set at inflation; a recycled row with a different
        // count is dropped so that the matching layout gets inflated.
        if (convertView != null
                && position >= 0
                && ((Integer) convertView.getTag()).intValue() != newsNumInRow)
            convertView = null;

        // Fresh rows tag the row and each of its images with the slot count, which the sizing loop
        // below reads back.
        if (convertView == null) {
            if (newsNumInRow == 1) {
                convertView = mInflater.inflate(R.layout.adapter_news_list_item_1,
                        null);
                convertView.setTag(1);
                NewsListItem book = (NewsListItem) convertView
                        .findViewById(R.id.book);
                TopAlignedImageView img = (TopAlignedImageView) book
                        .findViewById(R.id.news_item_img);
                img.setTag(1);
                imgList.add(img);
                bookList.add(book);
            } else if (newsNumInRow == 2) {
                convertView = mInflater.inflate(R.layout.adapter_news_list_item_2,
                        null);
                convertView.setTag(2);
                NewsListItem leftBook = (NewsListItem) convertView
                        .findViewById(R.id.left_book);
                NewsListItem rightBook = (NewsListItem) convertView
                        .findViewById(R.id.right_book);

                TopAlignedImageView leftImg = (TopAlignedImageView) leftBook
                        .findViewById(R.id.news_item_img);
                TopAlignedImageView rightImg = (TopAlignedImageView) rightBook
                        .findViewById(R.id.news_item_img);
                leftImg.setTag(2);
                rightImg.setTag(2);
                imgList.add(leftImg);
                imgList.add(rightImg);

                bookList.add(leftBook);
                bookList.add(rightBook);
            } else if (newsNumInRow == 3) {
                convertView = mInflater.inflate(R.layout.adapter_news_list_item_3,
                        null);
                convertView.setTag(3);
                NewsListItem leftBook = (NewsListItem) convertView
                        .findViewById(R.id.left_book);
                NewsListItem middleBook = (NewsListItem) convertView
                        .findViewById(R.id.middle_book);
                NewsListItem rightBook = (NewsListItem) convertView
                        .findViewById(R.id.right_book);

                TopAlignedImageView leftImg = (TopAlignedImageView) leftBook
                        .findViewById(R.id.news_item_img);
                TopAlignedImageView middleImg = (TopAlignedImageView) middleBook
                        .findViewById(R.id.news_item_img);
                TopAlignedImageView rightImg = (TopAlignedImageView) rightBook
                        .findViewById(R.id.news_item_img);
                leftImg.setTag(3);
                middleImg.setTag(3);
                rightImg.setTag(3);
                imgList.add(leftImg);
                imgList.add(middleImg);
                imgList.add(rightImg);

                bookList.add(leftBook);
                bookList.add(middleBook);
                bookList.add(rightBook);
            }

            Iterator<TopAlignedImageView> imgIt = imgList.iterator();
            while (imgIt.hasNext()) {
                TopAlignedImageView img = imgIt.next();
                // Each image gets an equal share of the cached width, less 10 pixels. With
                // deviceWidth 1280 and 3 slots the width is 416, the banner height is 416*90/170 =
                // 220, and the full-cover height is 538 after integer division.
                int rowNum = (Integer) img.getTag();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
                params.width = deviceWidth / rowNum - 10;
                if (SHOULD_SHOW_FULL_COVER) {
                    img.setShouldAlign(false);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    params.height = params.width * 220 / 170;
                } else {
                    img.setShouldAlign(true);
                    img.setScaleType(ImageView.ScaleType.MATRIX);
                    params.height = params.width * 90 / 170;
                }

                img.setLayoutParams(params);
            }
        } else {
            // convertView.getTag() == newsNumInRow
            if (newsNumInRow == 1) {
                // Recycled rows keep the image sizes set when they were inflated, so only the slot
                // views are collected here.
                NewsListItem book = (NewsListItem) convertView
                        .findViewById(R.id.book);
                bookList.add(book);
            } else if (newsNumInRow == 2) {
                NewsListItem leftBook = (NewsListItem) convertView
                        .findViewById(R.id.left_book);
                NewsListItem rightBook = (NewsListItem) convertView
                        .findViewById(R.id.right_book);

                bookList.add(leftBook);
                bookList.add(rightBook);
            } else if (newsNumInRow == 3) {
                NewsListItem leftBook = (NewsListItem) convertView
                        .findViewById(R.id.left_book);
                NewsListItem middleBook = (NewsListItem) convertView
                        .findViewById(R.id.middle_book);
                NewsListItem rightBook = (NewsListItem) convertView
                        .findViewById(R.id.right_book);

                bookList.add(leftBook);
                bookList.add(middleBook);
                bookList.add(rightBook);
            }
        }

        // Slots are filled left to right with consecutive news, and newsIndex advances for every
        // slot, hidden ones included.
        for (NewsListItem book : bookList) {
            // Slots past the end of the list are hidden but keep their space. With 7 news in rows
            // of 3, the last row shows news 6 and hides the slots for 7 and 8.
            if (newsIndex + 1 > list.size()) {
                book.setVisibility(View.INVISIBLE);
            } else {
                book.setVisibility(View.VISIBLE);

                final News news = list.get(newsIndex);
                NewsListAdapter.ViewHolder holder;
                // A slot's tag caches its ViewHolder, so its field views are looked up only once
                // per slot view.
                if (book.getTag() == null) {
                    holder = new NewsListAdapter.ViewHolder();
                    holder.newsImg = (TopAlignedImageView) book
                            .findViewById(R.id.news_item_img);
                    holder.title = (TextView) book
                            .findViewById(R.id.news_item_title);
                    holder.date = (TextView) book
                            .findViewById(R.id.news_item_date);
                    book.setTag(holder);
                } else {
                    holder = (NewsListAdapter.ViewHolder) book.getTag();
                }
                holder.newsID = news.getNewsID();
                holder.title.setText(news.getNewsTitle());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // If the date can't be formatted, the exception is logged and the text view is
                // cleared.
                try {
                    holder.date.setText(sdf.format(news.getDisplayDate()));
                } catch (Exception e) {
                    if (Constants.keepLog)
                        Log.w(Constants.logTag, classTag + ": cannot format display date", e);
                    holder.date.setText("");
                }

                // Tags the image with the news ID, the same key that is passed to displayImage
                // below.
                holder.newsImg.setTag(String.valueOf(news.getNewsID()));
                // The whole slot (image, title, date) opens its own news; a row holds 2-3 on tablets.
                book
                        .setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                if (callback != null)
                                    callback.NewsListAdapterDidClickedNews(news);
                            }
                        });

                // Clears the image first so a recycled slot doesn't show the previous news's
                // picture while the new one loads; if anything below throws, the slot stays blank.
                holder.newsImg.setImageDrawable(null);
                try {
                    String url = news.getNewsBannerImgPath();
                    // When there is no banner path, a cover URL built from the book ID is used
                    // instead.
                    if (url == null || url.length() <= 0) {
                        url = "http://download.mobile.example/images/book_cover/"
                                + news.getBookID() + ".jpg_l";
                    }
                    // The cache file name is the URL-encoded URL plus ".jpg", so each distinct URL
                    // gets its own file in the news cache directory.
                    String path = Device.cacheDir(Enumeration.ResourceType.news)
                            + "/" + URLEncoder.encode(url, "UTF-8")
                            + ".jpg";
                    imageLoader.displayImage(String.valueOf(news.getNewsID()),
                            url, path, holder.newsImg);
                } catch (Exception e) {
                }

            }
            newsIndex++;
        }

        return convertView;
    }

    /**
     * One multi-slot row: its row position and how many news it holds.
     */
    private class NewsRowInfo {
        public int rowID;
        public int bookNum;

        public NewsRowInfo(int rid, int num) {
            rowID = rid;
            bookNum = num;
        }
    }


    public Activity mActivity;
    LayoutInflater mInflater;
    List<News> list;

    /**
     * Views of one slot, cached in the slot's tag; newsID is rewritten on each bind.
     */
    public static class ViewHolder {
        int newsID;
        TopAlignedImageView newsImg;
        TextView title;
        TextView date;
    }
}
