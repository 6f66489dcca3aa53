/*
 * Shows a book's sharing overlay, which can open the book's page, copy its share link, send text
 * through any app that accepts plain text, and pick a font size. open() first calls getInfo, which
 * fills the static snsMsg on a worker thread and then posts back through the refreshUI handler.
 * The completion callback builds the share icons, fills the texts, restores the font-size state,
 * adds the panel to targetView and slides it in. dismiss() slides the inner panel out and only
 * removes the view once the animation ends. The book, snsMsg and the last loaded book id are
 * static, so every panel shares them and fetched info is reused for the same book id. The host
 * should call setCurrentActivity and setBook before open(), because the activity is needed for
 * animations, toasts, the clipboard and the package manager.
 */
package com.zenvator.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.unit.SharePackage;
import com.zenvator.utilities.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharingPanel extends RelativeLayout {
    private static String classTag = "SharingPanel";
    /**
     * The "XXXXX" placeholder is replaced with the book id when the panel falls back to opening
     * the book page in a viewer.
     */
    private final static String SHARING_24READER_LINK = "http://www.bookshare.example/XXXXX?sharing=true";
    private LinearLayout sharingPanel;
    private Activity currentActivity;
    private ViewGroup targetView;
    /**
     * These static fields are shared by every SharingPanel instance, so the book and message set
     * through one panel are seen by the next.
     */
    private static Book book;
    private static SNSmsg snsMsg = new SNSmsg("4");
    /**
     * Holds the id of the book whose info getInfo last loaded successfully; it changes only when
     * book.getInfo returns true.
     */
    private static String loadingSNSMsgBookID = "";
    private TextView sharingBookname, sharingCopyView;
    private LinearLayout shareListWrapper, sharingGotoBook, sharingCopyText, sharingShareList, sharingFontSize, sharingComment, sharingFontSizeSeek;
    private List<SharePackage> packages = new ArrayList<SharePackage>();
    private TextView fontSizeSmall, fontSizeLarge;
    /**
     * Given in dp here; init converts it to pixels once, so later setPadding calls receive pixels.
     */
    private int textSizePadding = 5;
    private SeekBar fontSizeSeekBar;
    private SharingPanelCallback callback;
    private boolean currentSelectedLargeSize = false;
    /**
     * Stored by setFontSizeSeekVisible and pushed to the seek bar each time open() completes.
     */
    private int fontSizePercentage = 50;

    /**
     * A no-argument Handler binds to the looper of the thread that created the panel, so the
     * worker thread in getInfo can post these codes and the UI work still runs there. Code 2000
     * shows the loading dialog, 2001 closes it, 2002 shows an error toast, 3000 copies the link,
     * 4000 runs a GetInfoCallback, and 1000 does nothing.
     */
    Handler refreshUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    break;
                case 2000:// 显示讀取中
                    LoadingDialog.show(currentActivity, LoadingDialog.DialogType.networkLoading);
                    break;
                case 2001:// 關閉讀取中
                    LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
                    break;
                case 2002:// 讀取錯誤
                    Toast.makeText(currentActivity, R.string.sharing_panel_loading_error, Toast.LENGTH_LONG).show();
                    break;
                case 3000:
                    ClipboardManager clipboard = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies whatever snsMsg.link holds at the moment the message is handled,
                    // which is the link loaded by the last successful getInfo.
                    clipboard.setPrimaryClip(ClipData.newPlainText("", snsMsg.link));
                    Toast.makeText(currentActivity, R.string.sharing_panel_copied, Toast.LENGTH_LONG).show();
                    break;
                case 4000:
                    ((GetInfoCallback) msg.obj).getInfoDidFinished();
                    break;
            }
        }
    };

    /**
     * Returns a fresh panel on every call rather than a shared instance.
     */
    public static SharingPanel getInstance(Context context) {
        return new SharingPanel(context);
    }

    public SharingPanel(Context context) {
        super(context);
        init(context);
    }

    public SharingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Converts the padding from dp to whole pixels by truncating the float result, so a
        // density of 2.0 turns 5 into 10.
        textSizePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizePadding, context.getResources().getDisplayMetrics());
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below can locate them.
        LayoutInflater.from(context).inflate(R.layout.sharing_panel, this, true);

        // Skips the view lookups and listeners in the layout editor preview.
        if (!isInEditMode()) {
            // A click that lands on the outer area, outside the inner panel, dismisses the
            // overlay.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            sharingPanel = (LinearLayout) findViewById(R.id.sharing_panel);
            sharingPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consume clicks so they do not reach the outer view and dismiss the panel
                }
            });
            sharingBookname = (TextView) findViewById(R.id.sharing_bookname);
            sharingCopyView = (TextView) findViewById(R.id.sharing_cop_view);
            shareListWrapper = (LinearLayout) findViewById(R.id.sharing_share_list_wrapper);
            sharingGotoBook = (LinearLayout) findViewById(R.id.sharing_goto_book);
            sharingGotoBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host callback can handle the detail screen itself and return true;
                    // without a callback, or when it returns false, the code opens the link
                    // instead.
                    boolean result = false;
                    if (callback != null)
                        result = callback.SharingPanelLoadBookDetail(book.bookID);
                    if (currentActivity != null && !result) {
                        // For example, a bookID of "123" replaces "XXXXX" in the template, and the
                        // resulting link is opened with a VIEW intent.
                        final String link = SHARING_24READER_LINK.replace("XXXXX", book.bookID);
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(link));
                        currentActivity.startActivity(viewIntent);
                    }
                    // The panel is dismissed whether the host or the link handled the click.
                    dismiss();
                }
            });
            sharingCopyText = (LinearLayout) findViewById(R.id.sharing_copy_text);
            sharingCopyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copy itself is carried out by the handler's code 3000, while dismiss
                    // starts the slide-out animation.
                    refreshUI.sendEmptyMessage(3000);
                    dismiss();
                }
            });
            sharingShareList = (LinearLayout) findViewById(R.id.sharing_share_list);
            sharingFontSize = (LinearLayout) findViewById(R.id.sharing_font_size);
            sharingFontSizeSeek = (LinearLayout) findViewById(R.id.sharing_font_size_seekbar);
            sharingComment = (LinearLayout) findViewById(R.id.sharing_comment);
            // The empty listener makes the row take clicks, so they do not reach the outer view's
            // dismiss listener.
            sharingComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            fontSizeSmall = (TextView) findViewById(R.id.sharing_fontsize_small);
            fontSizeSmall.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting a background can replace the view's padding with the drawable's own
                    // padding, so the padding is set again after each background change.
                    fontSizeSmall.setBackgroundResource(R.drawable.border_gray_selected);
                    fontSizeSmall.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    fontSizeLarge.setBackgroundResource(R.drawable.border_gray);
                    fontSizeLarge.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    // This flag is what isLargeText reports and what open() uses to restore the
                    // highlight next time.
                    currentSelectedLargeSize = false;
                    if (callback != null)
                        callback.SharingPanelDidClickFontSizeSmall();
                }
            });
            fontSizeLarge = (TextView) findViewById(R.id.sharing_fontsize_large);
            fontSizeLarge.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fontSizeLarge.setBackgroundResource(R.drawable.border_gray_selected);
                    fontSizeLarge.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    fontSizeSmall.setBackgroundResource(R.drawable.border_gray);
                    fontSizeSmall.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    currentSelectedLargeSize = true;
                    if (callback != null)
                        callback.SharingPanelDidClickFontSizeLarge();
                }
            });

            fontSizeSeekBar = (SeekBar) findViewById(R.id.font_size_bar);
            fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is reported only when the user lifts their finger, so the host
                    // gets one value per drag instead of one for each step.
                    if (callback != null)
                        callback.SharingPanelDidClickFontSizePercentage(seekBar.getProgress());
                }
            });
        }
    }

    public boolean isLargeText() {
        return currentSelectedLargeSize;
    }

    /**
     * Only stores the flag; the highlight changes on the next open() or when a size is clicked.
     */
    public SharingPanel setIsLargeText(boolean isLargeText) {
        currentSelectedLargeSize = isLargeText;
        return this;
    }

    /**
     * The target view stored here is where open() attaches the panel; open(ViewGroup) can replace
     * it.
     */
    public SharingPanel setCurrentActivity(Activity currentActivity, ViewGroup targetView) {
        this.currentActivity = currentActivity;
        this.targetView = targetView;
        return this;
    }

    public SharingPanel setBook(Book book) {
        // The static book is replaced only when none is stored, when the stored one has no id or
        // an empty id, or when the ids differ, so passing another object with the same id keeps
        // the earlier one.
        if (SharingPanel.book == null || SharingPanel.book.bookID == null || SharingPanel.book.bookID.length() <= 0 || !SharingPanel.book.bookID.equals(book.bookID)) {
            SharingPanel.book = book;
        }
        return this;
    }

    public SharingPanel setCallback(SharingPanelCallback callback) {
        this.callback = callback;
        return this;
    }

    public SharingPanel setGotoBookVisible(boolean tag) {
        sharingGotoBook.setVisibility(tag ? View.VISIBLE : View.GONE);
        return this;
    }

    public SharingPanel setCopyTextVisible(boolean tag) {
        sharingCopyText.setVisibility(tag ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Besides hiding the row, this decides whether makeSharingPackage builds icons at all, since
     * it checks this row's visibility.
     */
    public SharingPanel setShareListVisible(boolean tag) {
        sharingShareList.setVisibility(tag ? View.VISIBLE : View.GONE);
        return this;
    }

    public SharingPanel setFontSizeVisible(boolean tag) {
        sharingFontSize.setVisibility(tag ? View.VISIBLE : View.GONE);
        return this;
    }

    public SharingPanel setCommentVisible(boolean tag) {
        sharingComment.setVisibility(tag ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The percentage is stored even when the seek bar is hidden.
     */
    public SharingPanel setFontSizeSeekVisible(boolean tag, int percentage) {
        sharingFontSizeSeek.setVisibility(tag ? View.VISIBLE : View.GONE);
        fontSizePercentage = percentage;
        return this;
    }

    /**
     * Needs currentActivity to load the animation, so setCurrentActivity must have run first.
     */
    public void dismiss() {
        Animation anim = AnimationUtils.loadAnimation(currentActivity, R.anim.bottom_down);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup) getParent()).removeView(SharingPanel.this);
            }
        });
        sharingPanel.startAnimation(anim);
    }

    public void open(ViewGroup targetView) {
        this.targetView = targetView;
        open();
    }

    public void open() {
        // Without a target view, nothing is loaded and nothing is shown.
        if (targetView != null) {
            getInfo(new GetInfoCallback() {
                @Override
                public void getInfoDidFinished() {
                    // The icons and texts are filled only after the info has loaded, so
                    // snsMsg.link and the book title are current.
                    makeSharingPackage();
                    sharingBookname.setText(book.title);
                    sharingCopyView.setText(snsMsg.link);

                    if (currentSelectedLargeSize) {
                        fontSizeLarge.setBackgroundResource(R.drawable.border_gray_selected);
                        fontSizeLarge.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                        fontSizeSmall.setBackgroundResource(R.drawable.border_gray);
                        fontSizeSmall.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    } else {
                        fontSizeSmall.setBackgroundResource(R.drawable.border_gray_selected);
                        fontSizeSmall.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                        fontSizeLarge.setBackgroundResource(R.drawable.border_gray);
                        fontSizeLarge.setPadding(textSizePadding, textSizePadding, textSizePadding, textSizePadding);
                    }
                    fontSizeSeekBar.setProgress(fontSizePercentage);

                    // The panel is attached only on success; if loading fails, code 4000 is never
                    // posted, and the user sees only the error toast.
                    targetView.addView(SharingPanel.this);
                    openAnimation();
                }
            });
        }
    }

    /**
     * Private interface that lets open() continue on the handler's thread once getInfo succeeds.
     */
    private interface GetInfoCallback {
        void getInfoDidFinished();
    }

    /**
     * Hooks for the host: showing book detail, which returns true when handled, and the three
     * font-size choices.
     */
    public interface SharingPanelCallback {
        boolean SharingPanelLoadBookDetail(String bookID);

        void SharingPanelDidClickFontSizeSmall();

        void SharingPanelDidClickFontSizeLarge();

        void SharingPanelDidClickFontSizePercentage(int percentage);
    }

    public void getInfo(final GetInfoCallback callback) {
        // The loading dialog is queued before the worker starts, so it shows while the fetch runs.
        refreshUI.sendEmptyMessage(2000);
        new Thread() {
            @Override
            public void run() {
                // Fetches again when the message has no description, the book has no title, or the
                // last loaded id is not this book's; otherwise it reuses the earlier result and no
                // request is made.
                if (snsMsg == null || snsMsg.description == null || snsMsg.description.length() == 0 || book == null || book.title == null || book.title.length() == 0 || !loadingSNSMsgBookID.equals(book.bookID)) {
                    // 如果SNSmsg是空的、沒有資料，或不是最後取得的書（避免重複呼叫API），重新抓取資料
                    if (book.getInfo("", snsMsg, currentActivity)) {
                        // book.getInfo receives snsMsg and the activity; only a true result
                        // records this book as loaded.
                        loadingSNSMsgBookID = book.bookID;
                    }
                }
                // Success means that the loaded id matches this book, whether it was set just now
                // or by an earlier call, so a reused result also reaches the callback.
                if (loadingSNSMsgBookID.equals(book.bookID)) {
                    // Code 4000 is queued before 2001, so the panel is built and shown before the
                    // loading dialog closes.
                    Message msg = new Message();
                    msg.what = 4000;
                    msg.obj = callback;
                    refreshUI.sendMessage(msg);
                    refreshUI.sendEmptyMessage(2001);
                } else {
                    // On failure, the dialog closes first and then the error toast appears.
                    refreshUI.sendEmptyMessage(2001);
                    refreshUI.sendEmptyMessage(2002);
                }
            }
        }.start();
    }

    /**
     * Creates one icon for each activity that can take an ACTION_SEND intent of type text/plain,
     * in the order the package manager returns them.
     */
    public void makeSharingPackage() {
        if (sharingShareList.getVisibility() == View.VISIBLE) {
            // Clearing both the list and the icons first stops icons from piling up when the panel
            // is opened again.
            packages.clear();
            shareListWrapper.removeAllViews();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            final PackageManager pm = currentActivity.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
            for (final ResolveInfo info : matches) {
                final SharePackage sp = new SharePackage(currentActivity, info);
                packages.add(sp);
                ImageView icon = new ImageView(currentActivity);
                // These are raw pixels, unlike textSizePadding, which was converted from dp.
                icon.setPadding(20, 0, 20, 0);
                icon.setImageDrawable(sp.icon);
                icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Looks for the cached cover in the large, then the medium, then the small
                        // directory; the small path is used even if no file exists there.
                        String bitmapPath = Device.cacheDir(Enumeration.ResourceType.cover_l) + book.bookID;
                        File coverImage = new File(bitmapPath);
                        if (!coverImage.exists()) {
                            bitmapPath = Device.cacheDir(Enumeration.ResourceType.cover_m) + book.bookID;
                            coverImage = new File(bitmapPath);
                            if (!coverImage.exists()) {
                                bitmapPath = Device.cacheDir(Enumeration.ResourceType.cover_s) + book.bookID;
                            }
                        }
                        Intent subIntent = new Intent(Intent.ACTION_SEND);
                        subIntent.setClassName(sp.packageID, sp.name);
                        subIntent.setType("text/plain");
                        // The target is chosen by a lowercase substring of the activity class
                        // name, checked in this order: facebook gets only the link, then twitter,
                        // then mail, and every other app falls to the last branch.
                        if (sp.name.toLowerCase().contains("facebook")) {
                            subIntent.putExtra(Intent.EXTRA_TEXT, snsMsg.link);
                        } else if (sp.name.toLowerCase().contains("twitter")) {
                            // The type is widened because the cover file is attached as a stream
                            // along with the text.
                            subIntent.setType("*/*");
                            String desc = snsMsg.description;
                            // Keeps the description, a CRLF and the link within 140 characters.
                            // With a 30-character link the suffix is 32, so a description longer
                            // than 108 is cut to 104 characters plus "...", giving 139.
                            if (desc.length() > (140 - ("\r\n" + snsMsg.link).length())) {
                                desc = desc.substring(0, (136 - ("\r\n" + snsMsg.link).length())) + "...";
                            }

                            subIntent.putExtra(Intent.EXTRA_TEXT, desc + "\r\n" + snsMsg.link);
                            subIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bitmapPath)));
                        } else if (sp.name.toLowerCase().contains("mail")) {
                            subIntent.setType("message/rfc822");
                            // The sharing_title string is used as the subject, with "######"
                            // replaced by the book title.
                            subIntent.putExtra(Intent.EXTRA_SUBJECT, currentActivity.getResources().getString(R.string.sharing_title).replace("######", book.title));
                            // The mail body is the HTML email template converted to styled text.
                            subIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + snsMsg.emailTemplate));
                            subIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            // Other apps get the title line, a blank line, the description and the
                            // link, each separated by CRLF.
                            subIntent.putExtra(Intent.EXTRA_TEXT, currentActivity.getResources().getString(R.string.sharing_title).replace("######", book.title) + "\r\n" + "\r\n" + snsMsg.description + "\r\n" + snsMsg.link);
                        }
                        currentActivity.startActivity(subIntent);
                    }
                });
                shareListWrapper.addView(icon);
            }
        }
    }

    public void openAnimation() {
        // Slides the inner panel up; the outer view is already attached by open(), so only the
        // content moves.
        Animation anim = AnimationUtils.loadAnimation(currentActivity, R.anim.bottom_up);
        sharingPanel.startAnimation(anim);
    }
}
