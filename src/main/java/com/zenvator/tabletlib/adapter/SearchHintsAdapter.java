/*
 * Feeds a list view of search suggestions. With no filter it shows a removable history header, the
 * history entries, a hot header and the hot entries; with a filter it shows only the hot entries
 * containing the text, ignoring case. The constructor stores the owner's history set and hot list
 * by reference, so after changing them the owner calls update() to rebuild the rows. getView()
 * draws header rows or entry rows from the flat SearchTag list, bolding and coloring the matched
 * part, and the header's remove button reports back through the callback.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchHintsAdapter extends BaseAdapter {
    private static final String classTag = "ChannelListAdapter";

    /**
     * May be null; the remove-button click handler checks before calling it.
     */
    SearchHintsAdapterCallback callback;

    LayoutInflater mInflater;
    Context mContext;

    /**
     * Flat row list read by getCount and getView; it is cleared and rebuilt by calculateResultList
     * or setCurrentFilterText, never edited in place.
     */
    List<SearchTag> finalList = new ArrayList<SearchTag>();
    List<String> searchHotList;
    LinkedHashSet<String> searchHistoryList;
    /**
     * Kept non-null so getView can lowercase it and use its length for the highlight span.
     */
    String currentFilterText = "";
    boolean historyExist = false;

    public SearchHintsAdapter(Context context,
                              List<String> searchHotList,
                              LinkedHashSet<String> searchHistoryList,
                              SearchHintsAdapterCallback callback) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.searchHotList = searchHotList;
        this.callback = callback;
        this.searchHistoryList = searchHistoryList;
    }

    /**
     * Rebuilds the unfiltered rows in this order: history header (removable), history in set
     * iteration order, hot header (not removable), then hot entries; each header is added only
     * when its list is non-empty. For example, history {"a","b"} and hot ["x"] give five rows. It
     * does not notify the view, so a caller must follow it with notifyDataSetChanged, as
     * setCurrentFilterText does.
     */
    public void calculateResultList() {

        finalList.clear();
        historyExist = false;
        // add search history title
        if (searchHistoryList.size() > 0) {
            SearchTag searchTagHistory = new SearchTag();
            searchTagHistory.setIsTitle(true);
            searchTagHistory.setCanRemove(true);
            searchTagHistory.setSearchTagText(
                    (String) mContext.getResources().getText(R.string.search_history));
            finalList.add(searchTagHistory);
            historyExist = true;
        }

        for (String str : searchHistoryList) {
            SearchTag searchTag = new SearchTag();
            searchTag.setSearchTagText(str);
            finalList.add(searchTag);
        }

        if (searchHotList.size() > 0) {
            SearchTag searchTag = new SearchTag();
            searchTag.setIsTitle(true);
            searchTag.setSearchTagText(
                    (String) mContext.getResources().getText(R.string.search_hot));
            finalList.add(searchTag);
        }

        // add hot tag list
        for (String str : searchHotList) {
            SearchTag searchTag = new SearchTag();
            searchTag.setSearchTagText(str);
            finalList.add(searchTag);
        }
    }

    /**
     * Reapplies the stored filter, so the rows reflect any change the owner made to the shared
     * history or hot lists.
     */
    public void update() {
        setCurrentFilterText(currentFilterText);
    }

    public void setCurrentFilterText(String filter) {
        currentFilterText = filter == null ? "" : filter;
        finalList.clear();
        // A null or empty filter restores the full list with headers.
        if (filter ==null || filter.length() == 0) {
            calculateResultList();
            notifyDataSetChanged();
            return;
        }
        // Filtered mode searches only the hot entries and adds no headers; e.g. filter "Ca" over
        // ["Cat","dog","Scab"] keeps "Cat" and "Scab".
        for (String str : searchHotList) {

            if (str.toLowerCase().contains(filter.toLowerCase())) {
                SearchTag searchTag = new SearchTag();
                searchTag.setSearchTagText(str);
                finalList.add(searchTag);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Position must be below getCount(), otherwise the list lookup throws.
     */
    public String getTextAtPosition(int position) {
        return finalList.get(position).getSearchTagText();
    }

    /**
     * Position must be below getCount(), otherwise the list lookup throws.
     */
    public boolean isTitle(int position) {
        return finalList.get(position).isTitle();
    }

    @Override
    public int getCount() {
        return finalList.size();
    }

    /**
     * Returns the position itself, not the tag; use getTextAtPosition or isTitle to read the row.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SearchTag st = finalList.get(position);
        String searchTagText = st.getSearchTagText();
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": getView() @ " + position);
        }

        ViewHolder holder;
        // First use of a row view: inflate it and cache its child views in a holder kept as the
        // view's tag, so recycled views skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_hints_cell, null);

            holder = new ViewHolder();
            holder.searchHintsGroupHeader = (RelativeLayout) convertView
                    .findViewById(R.id.searchhints_group_header);
            holder.searchHintsResult = (RelativeLayout) convertView
                    .findViewById(R.id.searchhints_result);
            holder.lastCell = (RelativeLayout) convertView
                    .findViewById(R.id.last_cell);
            holder.searchHintsGroupHeaderText = (TextView) convertView
                    .findViewById(R.id.searchhints_group_header_text);
            holder.searchHintsResultText = (TextView) convertView
                    .findViewById(R.id.searchhints_result_text);
            holder.searchHintsRemoveBtn = (ImageView) convertView
                    .findViewById(R.id.searchhints_group_remove);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (st.isTitle()) {
            holder.searchHintsGroupHeader.setVisibility(View.VISIBLE);
            holder.searchHintsResult.setVisibility(View.GONE);
            holder.lastCell.setVisibility(View.GONE);
            holder.searchHintsGroupHeaderText.setText(st.getSearchTagText());
            if (st.isCanRemove()) {
                holder.searchHintsRemoveBtn.setVisibility(View.VISIBLE);
                holder.searchHintsRemoveBtn.setClickable(true);
                // A fresh listener is set on every bind, so a recycled view reports the tag of the
                // row it now shows.
                holder.searchHintsRemoveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    if (callback != null) {
                        callback.SearchHintsAdapterDidClickedRemoveBtn(st);
                    }
                    }
                });
            } else {
                holder.searchHintsRemoveBtn.setVisibility(View.GONE);
            }
        } else {
            holder.searchHintsGroupHeader.setVisibility(View.GONE);
            holder.searchHintsResult.setVisibility(View.VISIBLE);
            // The last-cell section is hidden for both row kinds.
            holder.lastCell.setVisibility(View.GONE);

            // highlight the matched part of the hint
            int searchStrIndex = searchTagText.toLowerCase().indexOf(currentFilterText.toLowerCase());
            // An empty filter matches at index 0 and adds zero-length spans, and a filtered list
            // holds only entries containing the filter, so this branch runs for every entry row
            // shown. Example: "Scab" with filter "ca" gives index 1, and characters 1 to 3 are
            // colored and bold.
            if (searchStrIndex >= 0) {
                SpannableStringBuilder text = new SpannableStringBuilder(searchTagText);
                ForegroundColorSpan fcs = new ForegroundColorSpan(
                        ContextCompat.getColor(mContext, R.color.menu_selected_color));
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                text.setSpan(fcs, searchStrIndex,searchStrIndex+ currentFilterText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                text.setSpan(boldSpan, searchStrIndex, searchStrIndex + currentFilterText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.searchHintsResultText.setText(text);
            }

        }

        return convertView;
    }

    /**
     * Holds the child views found once per inflated row.
     */
    static class ViewHolder {


        RelativeLayout searchHintsGroupHeader;
        RelativeLayout searchHintsResult;
        RelativeLayout lastCell;
        TextView searchHintsGroupHeaderText;
        TextView searchHintsResultText;
        ImageView searchHintsRemoveBtn;
    }

    public interface SearchHintsAdapterCallback {
        void SearchHintsAdapterDidClickedRemoveBtn(SearchTag item);
    }

    /**
     * Row model. This adapter reads only the text, title and removable flags; the ID, type and
     * switch fields feed the factories, copy, equals and hashCode.
     */
    public static class SearchTag {

        private int searchTagID = 0;
        private String searchTagText = "";
        private boolean isTitle = false;
        private boolean canRemove = false;
        private int SearchTagType = 0;
        private boolean switchOn = true;

        /**
         * Type 0 with the ID left at 0, so equality falls back to comparing text.
         */
        public static SearchTag initTextSearch(String title) {
            SearchTag tag = new SearchTag();
            tag.setSearchTagText(title);
            tag.setSearchTagType(0);
            return tag;
        }

        /**
         * Type 1 with a tag ID; a positive ID makes equality compare IDs instead of text.
         */
        public static SearchTag initTagSearch(String title, int tagId) {
            SearchTag tag = new SearchTag();
            tag.setSearchTagText(title);
            tag.setSearchTagID(tagId);
            tag.setSearchTagType(1);
            return tag;
        }

        /**
         * Builds a new tag with the original's text, ID, type, switch state and title flag.
         */
        public static SearchTag copy(SearchTag originalTag) {
            SearchTag tag = new SearchTag();
            tag.setSearchTagText(originalTag.getSearchTagText());
            tag.setSearchTagID(originalTag.getSearchTagID());
            tag.setSearchTagType(originalTag.getSearchTagType());
            tag.setSwitchOn(originalTag.isSwitchOn());
            tag.setIsTitle(originalTag.isTitle());
            return tag;
        }

        public int getSearchTagID() {
            return searchTagID;
        }

        public void setSearchTagID(int searchTagID) {
            this.searchTagID = searchTagID;
        }

        public String getSearchTagText() {
            return searchTagText;
        }

        public void setSearchTagText(String searchTagText) {
            this.searchTagText = searchTagText;
        }

        public boolean isTitle() {
            return isTitle;
        }

        public void setIsTitle(boolean isTitle) {
            this.isTitle = isTitle;
        }

        public int getSearchTagType() {
            return SearchTagType;
        }

        public void setSearchTagType(int type) {
            SearchTagType = type;
        }

        public boolean isSwitchOn() {
            return switchOn;
        }

        public void setSwitchOn(boolean switchOn) {
            this.switchOn = switchOn;
        }

        /**
         * Sets the same field as setIsTitle.
         */
        public void setTitle(boolean isTitle) {
            this.isTitle = isTitle;
        }

        public boolean isCanRemove() {
            return canRemove;
        }

        public void setCanRemove(boolean canRemove) {
            this.canRemove = canRemove;
        }

        /**
         * Tags match by ID when either ID is positive, otherwise by text. IDs 5 and 5 are equal
         * whatever their text, IDs 5 and 0 differ, and two ID-0 tags with text "cat" are equal. In
         * the text branch the other tag's text must be non-null, since equals is called on it.
         */
        @Override
        public boolean equals(Object object) {
            boolean sameSame = false;
            if (object instanceof  SearchTag) {
                SearchTag another = (SearchTag) object;
                if (another.getSearchTagID() > 0 || this.getSearchTagID() > 0) {
                    sameSame = another.getSearchTagID() == this.getSearchTagID();
                } else {
                    String text = another.getSearchTagText();
                    sameSame = text.equals(this.getSearchTagText());
                }
            }

            return sameSame;
        }

        /**
         * Hashes only the decimal string of the ID. Tags that are equal by text both have ID 0 and
         * share the hash of "0", which keeps this consistent with equals.
         */
        @Override public int hashCode() {
            StringBuffer sb = new StringBuffer();
            sb.append(this.searchTagID);

            return sb.toString().hashCode();
        }
    }

}
