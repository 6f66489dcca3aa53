/*
 * Backs a ListView of question and answer pairs and always shows one extra row after the list,
 * built from a QueAns created with the string USERID. setLoading and setError replace the list
 * with a single placeholder entry and return the adapter for chaining; updateList swaps the list
 * outright. Rows reuse recycled views through a tagged ViewHolder. The holder also remembers the
 * faqID it last showed, so an unchanged row is returned without rebinding.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.QueAns;

import java.util.ArrayList;
import java.util.List;

public class QueAnsListAdapter extends BaseAdapter {
    private static final String classTag = "FAQListAdapter";

    List<QueAns> lists;
    LayoutInflater mInflater;
    Context mContext;

    public QueAnsListAdapter(Context c, List<QueAns> list) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        this.lists = list;
    }

    /**
     * Drops the previous entries. None of these setters notify the list view, so the caller must
     * do that.
     */
    public QueAnsListAdapter setLoading() {
        lists = new ArrayList<>();
        lists.add(new QueAns(mContext, Constants.LOADING));
        return this;
    }

    public QueAnsListAdapter setError(String error) {
        lists = new ArrayList<>();
        lists.add(new QueAns(mContext, error));
        return this;
    }

    public void updateList(List<QueAns> list) {
        lists = list;
    }

    public int getCount() {
        // One more than the list: three entries give four rows, and the loading or error state
        // gives two.
        return lists.size()+1;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View view, ViewGroup p) {
        ViewHolder holder;
        final QueAns queAns;
        // Positions past the list, which in practice is only the last row, get a new QueAns built
        // from USERID.
        if (pos < lists.size()) {
            queAns = lists.get(pos);
        } else {
            queAns = new QueAns(mContext, "USERID");
        }

        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getView() @ " + pos + " - " + queAns.faqID);

        if (view == null) {
            view = mInflater.inflate(R.layout.adapter_queans, null);
            holder = new ViewHolder();

            holder.que = (TextView) view.findViewById(R.id.faq_que);
            holder.ans = (TextView) view.findViewById(R.id.faq_ans);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
            if (holder.faqID.equals(queAns.faqID)) {
                return view;
            }
        }

        // Stored on each full bind so the next time this row is recycled, an unchanged entry can
        // be spotted by equals.
        holder.faqID = queAns.faqID;
        holder.que.setText(queAns.que);
        holder.ans.setText(queAns.ans);

        return view;
    }

    public static class ViewHolder {
        public String faqID;
        TextView que, ans;
    }
}
