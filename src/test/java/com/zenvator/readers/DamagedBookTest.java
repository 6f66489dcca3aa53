/*
 * Installs image book 1003 (viewer type 3) through Readers, removes one of its extracted content
 * files and opens it as the shelf does. The test expects Loading to stay the opened screen with an
 * alert whose whole text is the page-count error string, and checks that confirming that alert
 * finishes Loading.
 */
package com.zenvator.readers;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.reader.Loading;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.zenvator.readers.Readers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An image book whose pages and previews differ in number is not shown: the reader's Loading says so. */
@RunWith(RobolectricTestRunner.class)
public class DamagedBookTest {
    @Test
    public void imageBookWithMissingPageShowsPageCountError() throws Exception {
        Book book = install("1003", 3);
        // The assertTrue guards the setup: if the file was not there, the book would stay whole
        // and the rest would test nothing.
        assertTrue(new File(Device.bookDir() + "1003/content/1003-4").delete());
        Activity loading = open(book, Loading.class);
        assertTrue(String.valueOf(loading), loading instanceof Loading);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        TextView text = (TextView) shadowOf(error).getView();
        assertEquals(loading.getString(R.string.viewer_pagenum_error), text.getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two steps let the button's click handler run before isFinishing is read.
        host.steps(2);
        assertTrue(loading.isFinishing());
    }
}
