/*
 * Prepares shared state and then hands off to a viewer. It loads reader settings from the
 * "24reader" preferences into Env and copies the book description from the starting intent into
 * the Book singleton that the viewers read. It may store a preset page, then reads the TOC and
 * rich-media config. It then starts PlugPDFViewer for PDFs, or ScrollViewer when the large-image
 * and preview counts match; any other case shows an error dialog and finishes.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.utilities.ViewHandler;

public class Loading extends Activity {
    static final String classTag = "Loading";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ImageViewer", classTag + ": onCreate");

        // Setup device info
        Device.init(this, true);

        // Setup enviroment
        SharedPreferences book = getSharedPreferences("24reader", Context.MODE_PRIVATE);
        Env.s_tab = book.getInt("tab", 0);
        Env.s_rotate = book.getInt("rotate", 0);
        Env.PLUG_PDF_KEY = book.getString("PLUG_PDF_KEY", "");
        // Tablets default to display mode 1, which the viewer treats as two pages in landscape,
        // and phones to 0.
        if (Device.isTablet(this)) {
            Env.s_display = book.getInt("display", 1);
        } else {
            Env.s_display = book.getInt("display", 0);
        }
        // This stored value is overwritten below by the book's own flip mode.
        Env.s_flipmode = book.getInt("flipmode", 0);
        Env.s_richmedia = book.getBoolean("richmedia", true);

        // Read the book config from the starting intent
        Intent startingIntent = getIntent();
        boolean isPlugPDF = startingIntent.getBooleanExtra("IS_PDF", false);
        // The intent value replaces the stored key and is null when the extra is absent.
        Env.PLUG_PDF_KEY = startingIntent.getStringExtra("PLUG_PDF_KEY");
        Book b = Book.getInstance();
        b.setBookID(startingIntent.getStringExtra("bookID"));
        b.setPassword(startingIntent.getStringExtra("password"));
        b.setFolder(startingIntent.getStringExtra("folder"));
        b.setPages(startingIntent.getIntExtra("pageNumber", 0));
        b.setTime(startingIntent.getLongExtra("time", 0));
        b.setOpenMsg(startingIntent.getStringExtra("open_msg"));
        b.setCloseMsg(startingIntent.getStringExtra("close_msg"));
        b.setFlipMode(startingIntent.getIntExtra("flip_mode", 0));

        // PDF books are forced to flip mode 0 before the mode is copied into Env.
        if (isPlugPDF) {
            Env.plugPDFMode = true;
            b.setFlipMode(0);
        } else {
            Env.plugPDFMode = false;
        }

        Env.s_flipmode = b.getFlipMode();

        // Set current page in app if book jump to stored position
        int presetPage = startingIntent.getIntExtra("preset_page", -1);
        // Only a positive preset page is stored; the viewer reads this key in onCreate as its
        // starting page.
        if (presetPage > 0) {
            getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putInt(b.getBookID() + "_currentpage", presetPage).commit();

            // Update the orientation
            getSharedPreferences("24reader", Context.MODE_PRIVATE).edit().putInt(b.getBookID() + "_orientation", getSinglePageOrientation()).commit();
        }

        b.readTOC();
        b.readRMconfig();

        // Fall back to the number of previews when no page count was given
        if (b.getNumOfPreviews() != b.totalPage && b.totalPage == 0)
            b.totalPage = b.getNumOfPreviews();

        // Non-PDF books open only when the large-image count equals the preview count; show_ttoc
        // is passed through with a default of true.
        if (isPlugPDF || b.getNumOfLargeImages() == b.getNumOfPreviews()) {
            if (isPlugPDF) {
                Intent intent = new Intent(this, PlugPDFViewer.class);
                intent.putExtra("show_ttoc", getIntent().getBooleanExtra("show_ttoc", true));
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, ScrollViewer.class);
                intent.putExtra("show_ttoc", getIntent().getBooleanExtra("show_ttoc", true));
                startActivity(intent);
                finish();
            }
        } else {
            // The OK button of the error dialog closes both the dialog and this activity.
            String displayText = this.getResources().getString(R.string.viewer_pagenum_error);
            TextView tv = new TextView(this);
            tv.setText(displayText);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(tv);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns the orientation stored for single page mode.
     * Needs to check orientation of tablet since we might have different
     * orientation setup.
     */
    private int getSinglePageOrientation() {
        // Returns 1 only when the screen is landscape and ViewHandler.getscrOrientation reports 2;
        // every other case, including a square screen, returns 2.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean horizontal = metrics.widthPixels > metrics.heightPixels;

        if (horizontal && ViewHandler.getscrOrientation(this) == 2)
            return 1;
        else
            return 2;
    }
}
