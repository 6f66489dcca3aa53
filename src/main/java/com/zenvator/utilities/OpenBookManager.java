/*
 * Opens a book in the background. readBook replaces the shared Env.book with the book fetched
 * through DB.getBook, shows a loading dialog, and then runs that book's readBook on a new thread.
 * The returned status becomes a numeric message posted to the activity's openBookDialogMsg
 * handler. What happens for each status is therefore left to that handler.
 */
package com.zenvator.utilities;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;

public class OpenBookManager {

    /**
     * Lazily created single instance; getInstance builds it on the first call.
     */
    private static OpenBookManager instance = null;

    public static OpenBookManager getInstance() {
        if (instance == null) instance = new OpenBookManager();
        return instance;
    }

    private OpenBookManager() {
    }

    public void readBook(final BaseActivity activity, final Book targetBook, final int goToPage) {
        // Fetches the book through DB.getBook using the passed book's bookID, rather than using
        // the passed object, and stores it in Env.book before the thread starts.
        final Book book = Env.book = DB.getBook(activity, targetBook.bookID);
        LoadingDialog.show(activity, LoadingDialog.DialogType.networkLoading);
            new Thread() {
                public void run() {
                    // Runs off the UI thread, so the result reaches the activity only through its
                    // handler messages.
                    Enumeration.Status status = book.readBook(activity, goToPage);
                    switch (status) {
                        case Success:
                            // Success is posted 500 ms late; every other handled status is posted
                            // at once.
                            activity.openBookDialogMsg.sendEmptyMessageDelayed(1001, 500);
                            break;
                        case General_Error:
                            activity.openBookDialogMsg.sendEmptyMessage(2001);
                            break;
                        case Network_Error:
                            activity.openBookDialogMsg.sendEmptyMessage(2002);
                            break;
                        case Viewer_Not_Found:
                            activity.openBookDialogMsg.sendEmptyMessage(3001);
                            break;
                        case Viewer_Not_UpToDate:
                            activity.openBookDialogMsg.sendEmptyMessage(3002);
                            break;
                        case No_Access_Right:
                            activity.openBookDialogMsg.sendEmptyMessage(4001);
                            break;
                        case Access_Exceed_Limit:
                            activity.openBookDialogMsg.sendEmptyMessage(4002);
                            break;
                        case First_Read_No_Auth:
                            activity.openBookDialogMsg.sendEmptyMessage(4003);
                            break;
                        // Any status not listed above posts no message.
                        default:
                            break;
                    }
                }
            }.start();
    }
}
