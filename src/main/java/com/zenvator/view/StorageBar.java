/*
 * Constructing the view or calling either refresh method queues message 1000 on refreshUI. That
 * case repaints from the stored values, then measures storage on a worker thread. The worker
 * stores the results in static fields under a lock on the class and posts message 2000, which
 * sizes the two segments and fills the four labels. An activity given to setCurrentActivity
 * suppresses both the post and the repaint once it is finishing.
 */
package com.zenvator.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * A view that shows the device storage status: the total size, the space
 * used by other data, the space used by local books and the space that
 * remains. The bar widths of "others" and "books" are scaled against the
 * width of the whole storage bar.
 */
public class StorageBar extends RelativeLayout  {

    /**
     * Static, so every StorageBar shares the last measurement; the worker thread writes these and
     * case 2000 reads them, both inside synchronized (StorageBar.class).
     */
    private static double totalInternalSize = 0;
    private static double availableInternalSize = 0;
    private static double totalUsedInternalSize = 0;

    private static double localUsedSize = 0;
    private static double otherUsedSize = 0;
    private static String formattedTotalInternalMemeorySize = "";

    private static String classTag = "StorageBar";

    private TextView deviceStorageDescription;
    private TextView deviceOtherDescription;
    private TextView deviceBookDescription;
    private TextView deviceAllDescription;

    private View storageAll;
    private View storageOthers;
    private View storageBook;

    private Activity currentActivity;
    

    /**
     * Created without a Looper argument, so messages are handled on the thread that constructed
     * the view; the worker's post of 2000 brings the view updates back to that thread.
     */
    Handler refreshUI = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Repaints at once from the previous measurement, which may still be the
                    // initial zeros, before the slower measurement below completes.
                    refreshUI.sendEmptyMessage(2000);

                    // Measure the storage sizes off the UI thread, then update the views
                    new Thread() {

                        public void run() {

                            try {
                                double total =  Device.getTotalInternalMemorySize();
                                double available = Device.getAvailableInternalMemorySize();
                                double totalUsed = total - available;

                                File file = new File(Device.baseDir());
                                double localUsed = FileUtils.sizeOfDirectory(file);
                                // Other data is whatever used space lies outside the books
                                // directory; e.g. 20 GB used with 6 GB of books leaves 14 GB.
                                double otherUsed = totalUsed - localUsed;

                                // Clamped so a books directory larger than the measured used space
                                // never gives a negative segment width.
                                if (otherUsed < 0) {
                                    otherUsed = 0;
                                }

                                String formattedTotal = Device.getFormattedTotalInternalMemorySize();

                                synchronized (StorageBar.class) {
                                    totalInternalSize = total;
                                    availableInternalSize = available;
                                    totalUsedInternalSize = totalUsed;
                                    localUsedSize = localUsed;
                                    otherUsedSize = otherUsed;
                                    formattedTotalInternalMemeorySize = formattedTotal;
                                }

                                if (currentActivity != null) {
                                    if (currentActivity.isFinishing()) {
                                        return;
                                    }
                                }

                                refreshUI.sendEmptyMessage(2000);

                            } catch (Exception e) {
                                // Any failure leaves the stored values and the bar unchanged and
                                // is only logged.
                                Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);

                            }

                        }

                    }.start();
                    break;

                case 2000:

                    if (currentActivity != null) {
                        if (currentActivity.isFinishing()) {
                            return;
                        }
                    }

                    synchronized (StorageBar.class) {
                        int allWidth = storageAll.getWidth();

                        // Scaled against the full bar's current pixel width: a 600 px bar, 32 GB
                        // total and 8 GB of other data give 600 * 8 / 32 = 150 px, and 4 GB of
                        // books gives 75 px; the cast drops any fraction.
                        int othersWidth = (int) (allWidth * otherUsedSize / totalInternalSize);
                        int bookWidth = (int) (allWidth * localUsedSize / totalInternalSize);

                        storageOthers.getLayoutParams().width = othersWidth;
                        storageBook.getLayoutParams().width = bookWidth;

                        // Each label is a string resource prefix plus a size; the total uses the
                        // preformatted string, the others go through Device.formatSize.
                        deviceStorageDescription.setText(getResources().getString(R.string.storage_total) + formattedTotalInternalMemeorySize);
                        deviceOtherDescription.setText(getResources().getString(R.string.storage_others) + Device.formatSize(otherUsedSize));
                        deviceBookDescription.setText(getResources().getString(R.string.storage_local) + Device.formatSize(localUsedSize));
                        deviceAllDescription.setText(getResources().getString(R.string.storage_remain) + Device.formatSize(availableInternalSize));
                    }
                    break;

                default:
                    break;
            }
        }
    };
    
    public StorageBar(Context context, AttributeSet atts) {
        super(context, atts);
        LayoutInflater.from(context).inflate(R.layout.storage_bar, this, true);

        // In the layout editor the view is only inflated: no child lookups and no measurement.
        if (!isInEditMode()) {
            deviceStorageDescription = (TextView) this.findViewById(R.id.device_storge_desc);
            deviceOtherDescription = (TextView) this.findViewById(R.id.device_storge_others_desc);
            deviceBookDescription = (TextView) this.findViewById(R.id.device_storge_book_desc);
            deviceAllDescription = (TextView) this.findViewById(R.id.device_storge_all_desc);

            storageAll = this.findViewById(R.id.device_storge_all);
            storageOthers = this.findViewById(R.id.device_storge_others);
            storageBook = this.findViewById(R.id.device_storge_book);

            // The 500 ms delay gives the bar time to be laid out, since a zero storageAll width
            // would make both segments zero.
            refreshUI.sendEmptyMessageDelayed(1000, 500);
        }
    }

    /**
     * Optional; without it, updates are applied even while the host activity is finishing.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void refresh() {
        refreshUI.sendEmptyMessageDelayed(1000, 500);
    }

    /**
     * Same as refresh() with a caller-chosen delay; each call queues its own measurement.
     */
    public void refresh(long delayMillis) {
        refreshUI.sendEmptyMessageDelayed(1000, delayMillis);
    }
   
}
