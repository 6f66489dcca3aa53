package com.zenvator.readers;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.reader.ScrollViewer;
import com.zenvator.imgviewer.reader.TTOC;
import com.zenvator.imgviewer.reader.TextWebView;
import com.zenvator.imgviewer.reader.VideoPlayer;
import com.zenvator.tabletlib.Sharing;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.bookmark.AddBookmarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AndroidHost;
import stubserver.BookFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvator.readers.Readers.*;

/** J35 image books with J39 video, J40 view counts and J41 sharing from the reader: the book opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private static RichMedia media(String mediaType) {
        for (RichMedia r : com.zenvator.imgviewer.unit.Book.getInstance().rmContent) {
            if (r.mediaType.equals(mediaType)) return r;
        }
        return null;
    }

    @Test
    public void imageBookPagesTocJumpAndTextMedia() throws Exception {
        ScrollViewer reader = (ScrollViewer) open(install("1001", 3), ScrollViewer.class);
        host.steps(10);
        assertEquals(6, com.zenvator.imgviewer.unit.Book.getInstance().totalPage);
        assertEquals(1, reader.page);
        fillsWindow(reader, reader.findViewById(R.id.viewer_im));
        fillsWindow(reader, reader.findViewById(R.id.viewer_im_full)); // landscape shows the page in the zoom view
        View window = reader.getWindow().getDecorView();
        tap(window, window.getWidth() * 0.1f, window.getHeight() / 2f); // the book reads right to left
        assertEquals(2, reader.page);
        tap(window, window.getWidth() * 0.9f, window.getHeight() / 2f);
        assertEquals(1, reader.page);
        jumpTo(reader, "2");
        assertEquals(3, reader.page); // the labels leave the cover unnumbered
        TextView pageNum = reader.findViewById(R.id.viewer_pageNum);
        assertTrue(pageNum.getText().toString(), pageNum.getText().toString().contains("/"));
        menu(reader, R.id.viewer_menu);
        tap(reader.findViewById(R.id.viewer_quickMenu)); // the preview strip closes and opens
        assertEquals(View.GONE, reader.findViewById(R.id.viewer_preview).getVisibility());
        tap(reader.findViewById(R.id.viewer_quickMenu));
        android.widget.Gallery strip = reader.findViewById(R.id.viewer_preview);
        assertTrue(strip.isShown());
        sideBySide(strip); // its thumbnails, each over its page number
        // a tap on a page of the strip turns to it (right to left: the strip's first is the last page)
        int first = strip.getFirstVisiblePosition();
        tap(strip.getChildAt(0));
        assertEquals(6 - first, reader.page);

        // J39: the encrypted clip plays through the local decrypting server, the YouTube link in its player
        reader.triggerRM(null, media("embedded_encrypted_video")); // a tap on the page's media icon
        Activity video = host.runUntil(VideoPlayer.class, 20000);
        String url = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals(new String(BookFiles.videoBytes("1001"), "UTF-8"), org.apache.commons.io.IOUtils.toString(in, "UTF-8"));
        }
        video.finish();
        host.steps(8);
        reader.triggerRM(null, media("stream_video"));
        video = host.runUntil(VideoPlayer.class, 20000);
        assertTrue(AndroidHost.texts(video).toString(), AndroidHost.texts(video).contains("lantern01"));
        video.finish();
        host.steps(8);

        menu(reader, R.id.viewer_menu);
        tap(reader.findViewById(R.id.viewer_ttoc));
        Activity toc = host.runUntil(TTOC.class, 5000);
        ListView entries = toc.findViewById(R.id.ttoc_toc);
        assertEquals(5, entries.getAdapter().getCount());
        entries.performItemClick(null, 1, 1);
        result(reader, toc);
        assertEquals(3, reader.page);
        host.steps(3); // J40: back in the reader, the views counted so far go to the server
        assertTrue(AndroidHost.server.viewCount("1001") > 0);

        reader.postPage(null); // J41: the page's QR share
        TextView link = ShadowDialog.getLatestDialog().findViewById(com.zenvator.tabletlib.R.id.qrcode_link);
        assertTrue(link.getText().toString(), link.getText().toString().endsWith("1001?sharing=true&page=3"));
        ShadowDialog.getLatestDialog().dismiss();

        View text = null; // the page's text button comes once the page has loaded; each new load of the page's media makes it anew
        for (int i = 0, same = 0; i < 40 && same < 3; i++, host.steps(1)) {
            View now = mediaIcon(reader.getWindow().getDecorView(), "text");
            same = now != null && now == text ? same + 1 : 0;
            text = now;
        }
        assertTrue("no media icon on page 3", text != null);
        tap(text);
        Activity note = host.runUntil(TextWebView.class, 5000);
        assertTrue(String.valueOf(note), note instanceof TextWebView);
        note.finish();
        host.steps(2);
        menu(reader, R.id.viewer_menu);
        tap(reader.findViewById(R.id.viewer_share)); // J41: the share panel for the book
        Activity sharing = host.runUntil(Sharing.class, 5000);
        assertTrue(String.valueOf(sharing), sharing instanceof Sharing);
        assertTrue(AndroidHost.texts(sharing).toString(), AndroidHost.texts(sharing).contains("Harbour Tales 1"));
        sharing.finish();
        host.steps(2);
        menu(reader, R.id.viewer_menu);
        tap(reader.findViewById(R.id.viewer_bookmark));
        assertTrue(String.valueOf(host.runUntil(AddBookmarkView.class, 5000)), host.front() instanceof AddBookmarkView);
        host.front().finish();
        host.steps(2);
        menu(reader, R.id.viewer_menu);
        tap(reader.findViewById(R.id.viewer_info));
        assertTrue(String.valueOf(host.runUntil(BookDetailsV3.class, 5000)), host.front() instanceof BookDetailsV3);

        // J50: the pager reader no screen starts still opens over the opened book; on this wide
        // screen it shows its page list, opened at the saved page
        host.start(new android.content.Intent(reader, com.zenvator.imgviewer.reader.BookViewer.class));
        host.steps(5);
        assertTrue(String.valueOf(host.front()), host.front() instanceof com.zenvator.imgviewer.reader.BookViewer);
        assertEquals(3 - 1, ((ListView) host.front().findViewById(R.id.viewpager_listview)).getFirstVisiblePosition());
    }
}
