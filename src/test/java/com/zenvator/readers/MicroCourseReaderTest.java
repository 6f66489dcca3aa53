/*
 * Opens micro-course book 1010 in MCViewer and checks that the loaded HTML names the course and
 * holds the submit call with this book's course address on the stub server. The host's WebView
 * runs no script, so the test calls the registered MCViewer bridge by reflection with that address
 * and expects the server to record exactly the answers given.
 */
package com.zenvator.readers;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvator.imgviewer.R;
import com.zenvator.MCViewer.MCViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvator.readers.Readers.*;

/** J38 micro-course books: the book opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class MicroCourseReaderTest {
    @Test
    public void microCourseOpensAndSubmitsToCourseServer() throws Exception {
        Activity reader = open(install("1010", 4), MCViewer.class);
        assertTrue(String.valueOf(reader), reader instanceof MCViewer);
        WebView page = reader.findViewById(com.zenvator.epubreader.R.id.webview);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Harbour Safety"));
        // the page's submit calls the bridge with the answers and its course address (the host's WebView runs no script)
        Matcher call = Pattern.compile("MCViewer\\.submitDataToMCServer\\(JSON\\.stringify\\(given\\), \"([^\"]+)\"\\)").matcher(html);
        assertTrue(html, call.find());
        assertEquals(AndroidHost.server.baseUrl() + "course/1010", call.group(1));
        Object bridge = shadowOf(page).getJavascriptInterface("MCViewer");
        java.lang.reflect.Method submit = bridge.getClass().getMethod("submitDataToMCServer", String.class, String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        submit.setAccessible(true);
        assertEquals(true, submit.invoke(bridge, "{\"q1\":\"b\",\"q2\":\"a\"}", call.group(1)));
        // The submissions list must hold one entry, the JSON body sent, unchanged.
        assertEquals("[{\"q1\":\"b\",\"q2\":\"a\"}]", AndroidHost.server.courseSubmissions().toString());
    }
}
