package com.zenvator.MCViewer;

import com.zenvator.epub.EpubViewerCallback;

/**
 * What the micro-course reader asks of the app: the EPUB reader's hooks plus folders, the user and
 * the course server.
 */
public interface MCViewerCallback extends EpubViewerCallback {
	public String baseDir();
	public String bookDir();
	public String getUserID();
	// Posts submitData to submitUrl; true on success.
	public boolean submitDataToMCServer(String submitData, String submitUrl);
}
