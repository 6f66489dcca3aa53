/*
 * Configures the tablet app at startup. After the library's own setup it copies the tablet's
 * endpoints, storage folders, contact details, logging settings and keys from the tablet config
 * class into the shared library Constants. It then sets feature flags and installs the tablet
 * share handler.
 */
package com.zenvator.tablet;

import com.zenvator.config.Constants;
import com.zenvator.sharing.ShareManager;

public class Loading extends com.zenvator.tabletlib.Loading {
	
	@Override
	public void config24ReaderLib(){
	    // Runs the library setup first, so every assignment below overwrites whatever that setup
	    // put into the shared Constants.
	    super.config24ReaderLib();

	    // Stores the runtime class of this subclass, not the library's Loading class.
	    Constants.loadingClass = this.getClass();

	    Constants.baseAPI = com.zenvator.tablet.config.Constants.baseAPI;
        Constants.baseWeb = com.zenvator.tablet.config.Constants.baseWeb;
        Constants.baseTerms = com.zenvator.tablet.config.Constants.baseTerms;
        Constants.actionLoggerAPI = com.zenvator.tablet.config.Constants.actionLoggerAPI;
        // The news endpoint goes through a setter on the news API instead of a Constants field.
        com.zenvator.hotlib.NewsAPI.setCustomAPILink(com.zenvator.tablet.config.Constants.newsAPI);

        // The book and cache paths are already built from the base folder inside the tablet config
        // class, so changing only baseFolder here would not move them.
        Constants.baseFolder = com.zenvator.tablet.config.Constants.baseFolder;
        Constants.bookFolder = com.zenvator.tablet.config.Constants.bookFolder;
        Constants.cacheFolder = com.zenvator.tablet.config.Constants.cacheFolder;

        Constants.PUSH_NOTIFICATION_PROJECT_ID = com.zenvator.tablet.config.Constants.PUSH_NOTIFICATION_PROJECT_ID;

        Constants.email = com.zenvator.tablet.config.Constants.email;
        Constants.hotline = com.zenvator.tablet.config.Constants.hotline;

        Constants.keepLog = com.zenvator.tablet.config.Constants.keepLog;
        Constants.logTag = com.zenvator.tablet.config.Constants.logTag;
        Constants.DOWNLOAD_SERVICE_KEY = com.zenvator.tablet.config.Constants.DOWNLOAD_SERVICE_KEY;
        Constants.baseDownload = com.zenvator.tablet.config.Constants.baseDownload;
        Constants.BASE64_ENCODED_PUBLIC_KEY = com.zenvator.tablet.config.Constants.BASE64_ENCODED_PUBLIC_KEY;

        Constants.ENABLE_MY_FAVOURITE = true;
        Constants.USE_BOOK_STORE_LIST_V2 = true;
        Constants.PLUG_PDF_KEY = "YOUR_PLUGPDF_KEY";
        Constants.ENABLE_REGION_SELECTION = true;
        Constants.SHOW_STARTUP_TUTORIAL = false;
        Constants.SHARING_LINK = "https://www.bookshop.example/";

		// Installs the tablet's link building and conversion for ShareManager to use.
		ShareManager.shareMgrImpl = new ShareManagerImplementation();
	}

    @Override
    public Class<?> getMainPageActivity() {
        // Keeps the library's main page activity unchanged.
        return super.getMainPageActivity();
    }
}
