/*
 * Converts between shareable web links for featured book lists and the app's internal message
 * URIs. Web links are built from a request id, a category id and an optional category name.
 * changeWebURLToAppURI parses such a link back and turns its query values into an in-app book-list
 * request.
 */
package com.zenvator.tablet;

import android.net.Uri;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.sharing.ShareManager;
import com.zenvator.unit.Category;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareManagerImplementation implements ShareManager.ShareMangerImpl {
    private static final String classTag = ShareManagerImplementation.class.getSimpleName();
    @Override
    public String changeWebURLToAppURI(String url){
        if(url.contains("bookshop.example/search?listby=feature")){
            Uri uri = Uri.parse(url);
            // A missing query parameter comes back as null and is written into the result as the
            // text null.
            String request_id = uri.getQueryParameter("request_id");
            String cate_id = uri.getQueryParameter("cate_id");
            String cate_name = uri.getQueryParameter("cate_name");

            return Constants.URI_PREFIX + "://message?library=lists&action=get_book_list&request_id=" + request_id + "&cate_id=" + cate_id + "&cate_type=11&TITLE_TEXT=" + cate_name;
        }

        return "";
    }

    @Override
    public String getBookListShareLink(String request_id, Category category) {
        // Delegates with the category's id and name.
        return getBookListShareLink(request_id, category.categoryID, category.name);
    }

    @Override
    public String getBookListShareLink(String request_id, String cate_id, String cate_name) {
        try {
                // Without a name the link carries only the two ids. With a name, the name is UTF-8
                // encoded and feature_name=all is added, so "Kids & Teens" becomes Kids+%26+Teens.
                if (cate_name == null || cate_name.length() == 0) {
                    return "https://www.bookshop.example/search?listby=feature&request_id=" + request_id + "&cate_id=" + cate_id;
                } else {
                    return "https://www.bookshop.example/search?listby=feature&request_id=" + request_id + "&cate_id=" + cate_id + "&cate_name=" + URLEncoder.encode(cate_name, "UTF-8") + "&feature_name=all";
                }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset in Java, so this branch only logs and then falls through
            // to the empty string.
            Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
        }

        return "";
    }
}
