/*
 * Shows the first landing block as a list of rows, each holding up to that block's column count of
 * items, and reuses the parent adapter's holder, inflation and item builders. getCount turns the
 * item total into a row count, and getView cuts out the matching items and hands them to the
 * builder chosen by the block type. Only lists.get(0) is ever read, so any further blocks in the
 * list are ignored.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.LandingPageBlock;
import com.zenvator.unit.LandingPageItem;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.List;

public class LandingBannerListAdapter extends LandingPageBlockAdapter {
    private static final String classTag = "LandingBannerListAdapter";

    public LandingBannerListAdapter(Activity activity, List<LandingPageBlock> list, View banner)
    {
        super(activity, list, banner);
    }

    @Override
    public int getCount() {
        // The number of band items
        if(lists.size() > 0) {
            // Rounds up so a partial last row still counts: 7 items in 3 columns give ceil(2.33) =
            // 3 rows. An empty list skips this branch and returns 0.
            return (int)Math.ceil(lists.get(0).getLandingPageitemList().size()*1.0f/lists.get(0).getColumn());
        }

        return 0;
    }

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

        final LandingPageBlock block = lists.get(0);
        // Index of the first item in this row: row 2 with 3 columns starts at item 6.
        int startItemPos = position * lists.get(0).getColumn();

        LandingPageBlockAdapter.ViewHolder holder = null;

        // A recycled row is reused only when its tag is the parent's holder type; otherwise a
        // fresh block layout is inflated and its views are cached in a new holder.
        if (convertView != null
                && convertView.getTag() instanceof LandingPageBlockAdapter.ViewHolder) {
            holder = (LandingPageBlockAdapter.ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.landing_page_block, null);

            holder = new LandingPageBlockAdapter.ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.moreText = (TextView) convertView.findViewById(R.id.more);
            holder.landingPageWrapper = (LinearLayout) convertView
                    .findViewById(R.id.landing_page_wrapper);

            convertView.setTag(holder);
        }

        // Unlike the parent getView, there is no same-block shortcut here. Every row holds the
        // same block, so matching ids would leave a recycled row showing another row's items.
        holder.block = block;

        if (block.getTitle() != null && block.getTitle().length() > 0) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(block.getTitle());
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        if (block.getMoreURI() != null
                && block.getMoreURI().length() != 0
                && !block.getMoreURI().contains("noresponse")) {
            holder.moreText.setVisibility(View.VISIBLE);
            holder.moreText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks from this adapter are tagged with the banner source, while the parent
                    // tags them as landing page.
                    URIHandler.setFromSource(ActionLogger.Source.BANNER);
                    URIHandler.handleURI(block.getMoreURI(), mActivity);
                }
            });
        } else {
            holder.moreText.setVisibility(View.GONE);
        }

        List<LandingPageItem> pageItems = new ArrayList<LandingPageItem>();
        // The loop stops at the row's end or the list's end, whichever comes first: with 7 items
        // and 3 columns, row 2 copies only item 6.
        for(int i=startItemPos; i<block.getLandingPageitemList().size() && i<startItemPos+block.getColumn(); i++) {
            pageItems.add(block.getLandingPageitemList().get(i));
        }

        // A block of any other type leaves the wrapper's previous children in place, because only
        // the builders clear it.
        if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockType4Images) {
            make4ImagesStyleItem(block, holder.landingPageWrapper,
                    pageItems);
        } else if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeBanner) {
            makeBannerStyleItem(block, holder.landingPageWrapper,
                    pageItems);
        } else if (block.getType() == LandingPageBlock.LandingPageBlockType.LandingPageBlockTypeFullBanner) {
            makeFullWidthBannerStyleItem(block, holder.landingPageWrapper, pageItems);
        }


        // Title and more link are hidden here whatever the branches above chose, so rows show only
        // their items.
        holder.titleText.setVisibility(View.GONE);
        holder.moreText.setVisibility(View.GONE);

        return convertView;
    }

}
