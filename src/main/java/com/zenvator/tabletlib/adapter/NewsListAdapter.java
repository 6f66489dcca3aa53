/*
 * Backs a ListView of news items with the convert-view pattern. getView inflates a row only when
 * it is given no recycled view and caches its children in a ViewHolder stored as the view's tag.
 * It then fills in the title, the text, a "new" marker and an optional icon. The marker compares
 * each item's display date with latestNewsDate, which the caller can change through the setter;
 * rows already on screen keep their marker until they are bound again. Icons are loaded through
 * ImageLoader with a cache file for each item.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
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
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;

import java.util.Date;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {
    private static final String classTag = "BookListAdapter";

    List<News> lists;
    LayoutInflater mInflater;
    Context mContext;
    Date latestNewsDate = null;

    ImageLoader imageLoader = ImageLoader.getInstance();

    public NewsListAdapter(Context c, List<News> list, Date latestDate) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        this.lists = list;
        this.latestNewsDate = latestDate;
    }

    public int getCount() {
        return lists.size();
    }

    /**
     * Returns the position itself, not the News item; callers that need the item must index their
     * own list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View view, ViewGroup p) {
        ViewHolder holder;
        final News news = lists.get(pos);

        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getView() @ " + pos + " - " + news.getNewsID());

        // A row is inflated only when there is no view to recycle; otherwise its holder is read
        // back from the tag set here.
        if (view == null) {
            view = mInflater.inflate(R.layout.adapter_news, null);
            holder = new ViewHolder();

            holder.cover = (ImageView) view.findViewById(R.id.news_icon);
            holder.title = (TextView) view.findViewById(R.id.news_title);
            holder.info = (TextView) view.findViewById(R.id.news_info);
            holder.newIndicator = (TextView) view.findViewById(R.id.news_new_indicator);
            holder.coverContainer = (RelativeLayout) view.findViewById(R.id.news_icon_container);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Mark new news
        if (latestNewsDate == null || news.getDisplayDate().getTime() <= latestNewsDate.getTime()) {
            // A row is marked new only when latestNewsDate is set and the display date is strictly
            // later. With latestNewsDate at 10:00, an item at 10:05 shows the marker and one at
            // 10:00 does not.
            holder.newIndicator.setVisibility(View.GONE);
        } else {
            holder.newIndicator.setVisibility(View.VISIBLE);
        }

        holder.title.setText(news.getNewsTitle());
        holder.info.setText(news.getNewsContext());

        // Clearing the drawable stops a recycled row from showing the previous item's icon; the
        // cover is also tagged with this item's ID.
        holder.cover.setTag(String.valueOf(news.getNewsID()));
        holder.cover.setImageDrawable(null);
        // Load Cached Cover
        if (news.getNewssquareImgPath() != null && news.getNewssquareImgPath().length() > 0) {
            // The cache path is the news cache directory plus the ID, so ID 42 gives
            // dir/42_icon.jpg.
            String filename = Device.cacheDir(Enumeration.ResourceType.news) + "/" + news.getNewsID() + "_icon.jpg";
            imageLoader.displayImage(String.valueOf(news.getNewsID()), news.getNewssquareImgPath(), filename, holder.cover, true);
            holder.coverContainer.setVisibility(View.VISIBLE);
        } else {
            // Without an image path the whole icon container is hidden rather than left empty.
            holder.coverContainer.setVisibility(View.GONE);
        }

        return view;
    }

    public Date getLatestNewsDate() {
        return latestNewsDate;
    }

    public void setLatestNewsDate(Date latestNewsDate) {
        this.latestNewsDate = latestNewsDate;
    }

    public static class ViewHolder {
        public String newsID;
        ImageView cover;
        RelativeLayout coverContainer;
        TextView title, info;
        TextView newIndicator;
    }
}
