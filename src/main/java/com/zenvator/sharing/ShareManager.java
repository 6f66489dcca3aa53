package com.zenvator.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenvator.unit.Category;

/**
 * Shares text through the system chooser. The build's link mapping is plugged in as shareMgrImpl.
 */
public class ShareManager {
    public static ShareMangerImpl shareMgrImpl;

    public interface ShareMangerImpl {
        // The in-app URI for a shared web link, or "" when the link is not one of ours.
        String changeWebURLToAppURI(String url);

        String getBookListShareLink(String request_id, Category category);

        String getBookListShareLink(String request_id, String cate_id, String cate_name);
    }

    public static void share(String subject, String content, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
