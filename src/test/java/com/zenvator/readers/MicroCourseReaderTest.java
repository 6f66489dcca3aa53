package com.zenvator.readers;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvator.imgviewer.R;
import com.zenvator.MCViewer.MCViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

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
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Harbour Safety"));
        Object bridge = shadowOf(page).getJavascriptInterface("MCViewer"); // what the page's script calls
        java.lang.reflect.Method submit = bridge.getClass().getMethod("submitDataToMCServer", String.class, String.class);
        submit.setAccessible(true);
        assertEquals(true, submit.invoke(bridge, "{\"q1\":\"b\"}", AndroidHost.server.baseUrl() + "course/submit"));
        assertEquals("[{\"q1\":\"b\"}]", AndroidHost.server.courseSubmissions().toString());
    }
}
