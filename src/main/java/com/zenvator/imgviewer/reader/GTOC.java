/*
 * Shows the book's graphical table of contents as a grid, then returns the chosen page to the
 * caller as the result extra "page" and finishes. The column count from numOfColumn sizes both the
 * grid and its adapter. The adapter calls onClick back with a flag that can select the following
 * page instead.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.reader.adapter.GCListAdapter;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;

public class GTOC extends Activity implements GCListAdapter.GCListAdapterCallback {

    private static final String classTag = "GTOC";

    GridView cList;
    GCListAdapter cAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ImageViewer", classTag + ": onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.imgviewer_gtoc);

        // TOC list view under "Chapters" tab
        cList = (GridView) this.findViewById(R.id.gtoc_toc);
        cList.setNumColumns(numOfColumn());
        cAdapter = new GCListAdapter(this, Book.getInstance(), numOfColumn(), this);
        cList.setAdapter(cAdapter);
        cList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                int pageNum = Book.getInstance().getGCPage(position);
                // Chapter pages of 0 or below map to page 1.
                intent.putExtra("page", pageNum <= 0 ? 1 : pageNum);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Divides the display width by Device.getDPI(), then by 270 on large screens or 180 otherwise,
     * and truncates. Example: 1080 px with a DPI value of 2 on a small screen gives 1080 / 2 / 180
     * = 3 columns.
     */
    public int numOfColumn() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int WidthInPixel = display.getWidth();

        if (Device.isLargeScreen())
            return (int) ((float) WidthInPixel / Device.getDPI() / (float) 270);
        else
            return (int) ((float) WidthInPixel / Device.getDPI() / (float) 180);
    }

    public void onClick(int position, boolean reversePageChoice) {
        Intent intent = new Intent();
        int pageNum = Book.getInstance().getGCPage(position);
        // The reverse flag and right-to-left mode cancel out. Right-to-left without reverse, or
        // left-to-right with reverse, returns the chapter page; the other two cases return the
        // page after it. Example: chapter page 6, left-to-right, no reverse returns 7; a page of 0
        // or below always gives 1.
        boolean rightToLeft = Env.s_flipmode == 1;
        if (rightToLeft) {
            if (reversePageChoice)
                intent.putExtra("page", pageNum > 0 ? pageNum + 1 : 1);
            else
                intent.putExtra("page", pageNum <= 0 ? 1 : pageNum);
        } else {
            if (reversePageChoice)
                intent.putExtra("page", pageNum <= 0 ? 1 : pageNum);
            else
                intent.putExtra("page", pageNum > 0 ? pageNum + 1 : 1);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
