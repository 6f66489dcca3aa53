/*
 * Compound LinearLayout that inflates the top_menu layout into itself and exposes its child views
 * as public fields for the host screen to wire up. On devices that are not tablets the text of the
 * my-books and bookstore labels is cleared. updateAlertNum shows or hides the unread-news badge.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;

public class TopMenu extends LinearLayout {
    private Context context;
    public ImageView logo;
    public ImageView menuSearch;
    public TextView menuMyBooks;
    public TextView menuBookStore;
    public TextView menuBookDetails;
    public TextView alertNum;
    public TextView menuRegion;
    public TextView menuSetting;

    public TopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        final LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the inflated children become children of this layout.
        View view = inflater.inflate(R.layout.top_menu, this, true);
        if (logo == null)
            logo = (ImageView) view.findViewById(R.id.menu_logo);
        
        if (menuRegion == null)
        	menuRegion = (TextView) view.findViewById(R.id.menu_region);

        if (menuSearch == null)
        	menuSearch = (ImageView) view.findViewById(R.id.menu_search);

        if (menuMyBooks == null)
            menuMyBooks = (TextView) view.findViewById(R.id.menu_top_mybooks);

        if (menuBookStore == null)
            menuBookStore = (TextView) view.findViewById(R.id.menu_top_bookstore);

        if (menuBookDetails == null)
        	menuBookDetails = (TextView) view.findViewById(R.id.menu_top_bookdetails);
        
        if (menuSetting == null)
        	menuSetting = (TextView) view.findViewById(R.id.menu_top_setting);

        if (alertNum == null)
            alertNum = (TextView) view.findViewById(R.id.menu_mainmenu_alert_num);

        // On devices that are not tablets, only the text of these two labels is removed, and the
        // views themselves stay.
        if (!Device.isTablet()) {
        	menuMyBooks.setText("");
        	menuBookStore.setText("");
        }
    }

    // Update Num of unread newsfeed
    public void updateAlertNum() {
        // Formats the count as follows: above 99 shows " N ", 1 to 9 is padded (" 7 "), and 10 to
        // 99 is plain ("42"). Zero or less hides the badge. The count is fetched again for each
        // comparison and for the text.
        if (User.getNewsUnreadCount(context) > 0) {
            alertNum.setVisibility(View.VISIBLE);
            if (User.getNewsUnreadCount(context) > 99) {
                alertNum.setText(" N ");
            } else if (User.getNewsUnreadCount(context) < 10) {
            	alertNum.setText(" " + User.getNewsUnreadCount(context) + " ");
            } else {
                alertNum.setText(User.getNewsUnreadCount(context) + "");
            }
        } else
            alertNum.setVisibility(View.GONE);
    }
}
