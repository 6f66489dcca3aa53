/*
 * A segmented title bar: a list of strings becomes a row of clickable TextViews inside baselayout.
 * The selected one gets a darker colour and a selected background whose shape depends on its
 * position (left end, middle or right end). All building and restyling goes through the refreshUI
 * handler: message 1000 rebuilds the views, 1001 restyles them for the current selection, and 1002
 * changes the selection by index. setCurrentActivity must be called before titles are set, because
 * view creation and resource lookups use that activity.
 */
package com.zenvator.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;

import java.util.ArrayList;
import java.util.List;

public class PageviewerSelection  extends RelativeLayout {
    private static String classTag = "PageviewerSelection";
    
    /**
     * Used as the context for the new TextViews and for resource lookups; null until
     * setCurrentActivity.
     */
    private Activity targetActivity;
    private LinearLayout baseLayout;
    
    private List<String> titleList = new ArrayList<String>();
    /**
     * Filled in the same order as titleList on each rebuild, so an index means the same title in
     * both lists.
     */
    private List<TextView> titleViewList = new ArrayList<TextView>();
    
    private PageviewerSelectionCallback callback;
    
    /**
     * Receives the zero-based index of a tapped title.
     */
    public interface PageviewerSelectionCallback{
        public void PageviewerSelectionSelected(int index);
    }

    public PageviewerSelection(Context context) {
        super(context);
        init(context);
    }
    public PageviewerSelection(Context context,AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }
      
    /**
     * Same as the one-argument constructor, so the result still needs setCurrentActivity.
     */
    public static PageviewerSelection getInstance(Context context){
        PageviewerSelection ps = new PageviewerSelection(context);
        return ps;
    }     
    
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pageviewer_selection, this,true);
        
        if (isInEditMode()) {
            return;
        }
        
        // In edit mode this is never looked up and stays null.
        baseLayout = (LinearLayout) this.findViewById(R.id.baselayout);
    }
    
    /**
     * Returns this so calls can be chained. A null callback is allowed; taps then only restyle the
     * bar.
     */
    public PageviewerSelection setCurrentActivity(Activity activity, PageviewerSelectionCallback callback) {
        targetActivity = activity;
        this.callback = callback;
        return this;
    }
    
    public void setPagerTitleList(List<String> list) {
        // The entries are copied into our own list, so later changes to the caller's list have no
        // effect until the next call.
        titleList.clear();
        titleList.addAll(list);
        updateTitleList();
    }
    
    public void updateTitleList() {
        // Posts instead of building directly, so the rebuild runs on the handler's thread in order
        // with other pending restyles.
        refreshUI.sendEmptyMessage(1000);
    }
    
    /**
     * Not reset on rebuild. If a new list is shorter than this index, no view matches and every
     * title is drawn unselected.
     */
    int selected = 0;
    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs this
     * view.
     */
    Handler refreshUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1000:
                baseLayout.removeAllViews();
                titleViewList.clear();
                for (int i=0; i<titleList.size(); i++) {
                    final int index = i;
                    String title = titleList.get(i);
                    TextView textView = new TextView(targetActivity);
                    textView.setText(title);
                    // getDimension returns pixels; dividing by density gives dp, which
                    // COMPLEX_UNIT_DIP turns back into the same pixel size. Example: 24px at
                    // density 2 becomes 12dp, which renders as 24px.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetActivity.getResources().getDimension(R.dimen.normalsize)/targetActivity.getResources().getDisplayMetrics().density);
                    textView.setClickable(true);
                    textView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // The tap updates the selection first, then queues a restyle, then
                            // notifies the callback; the restyle runs after the callback returns.
                            selected = index;
                            refreshUI.sendEmptyMessage(1001);
                            
                            if (callback != null) {
                                callback.PageviewerSelectionSelected(index);
                            }
                            
                        }
                    });
                    titleViewList.add(textView);
                    baseLayout.addView(textView);
                }
                // Queued after the rebuild so the new views get colours, backgrounds and padding.
                refreshUI.sendEmptyMessage(1001);
                break;
            case 1001:
                int vPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, targetActivity.getResources().getDisplayMetrics());
                // Horizontal padding in dp: 15 for up to four titles, else 8, then 20 when there
                // are two or fewer titles or the device is a tablet. Example: five titles on a
                // phone gives 8dp, three on a tablet gives 20dp.
                int hPadding = titleList.size()<=4?15:8;
                hPadding = (titleList.size()<=2 || Device.isTablet(targetActivity))?20:hPadding;
                hPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hPadding, targetActivity.getResources().getDisplayMetrics());
                for (int i=0; i<titleViewList.size(); i++) {
                    TextView textView = titleViewList.get(i);
                    if(selected == i) {
                        textView.setTextColor(targetActivity.getResources().getColor(R.color.black99));
                        // The first view gets the left-end shape and the last the right-end shape.
                        // A single title counts as first, because i == 0 is checked first.
                        if(i == 0) {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_left_selected);
                        }
                        else if( i == (titleList.size()-1) ) {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_right_selected);
                        }
                        else {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_selected);
                        }
                    }
                    else {
                        textView.setTextColor(targetActivity.getResources().getColor(R.color.black25));
                        if(i == 0) {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_left_unselected);
                        }
                        else if( i == (titleList.size()-1) ) {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_right_unselected);
                        }
                        else {
                            textView.setBackgroundResource(R.drawable.pageviewer_button_unselected);
                        }
                    }

                    // Set after the background, because setting a background can replace the
                    // padding with the drawable's own.
                    textView.setPadding(hPadding, vPadding, hPadding, vPadding);
                }
                break;
            case 1002:
                int location = msg.arg1;
                // Indices at or past the number of views are ignored and leave the selection
                // unchanged.
                if (location < titleViewList.size()) {
                    selected = location;
                    refreshUI.sendEmptyMessage(1001);
                }
            default:
                break;
            }
        }
    };
    
    public int getSelected() {
        // setSelected works asynchronously, so reading this right after it may still return the
        // old index.
        return selected;
    }
    public void setSelected(int selected) {
        // The index travels in arg1 and is checked and applied later on the handler thread.
        Message msg = new Message();
        msg.what = 1002;
        msg.arg1 = selected;
        refreshUI.sendMessage(msg);
    }
}
