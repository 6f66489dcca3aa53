/*
 * Shows a floating, draggable round button that carries the latest book's cover, darkened and cut
 * to a circle, with its reading progress. Tapping it opens a panel with a suggested book, sharing,
 * language and region pickers, continue reading, and a basic channel checkbox. Most work runs as
 * messages on uiHandler: refresh queues a background reload one second later, and that reload
 * queues LOAD_POSITION, which calls setPosition to place and reveal the button. Static state is
 * shared by all instances: a visibility flag saved in preferences, the suggest book source, and
 * the instance most recently built or refreshed. initConfig should run before instances are built,
 * and init(activity) before refresh.
 */
package com.zenvator.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.sharing.ShareManager;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LanguageSelector;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.actionlogger.ActionLogger;

/**
 * Inflates its own layout into itself, so every id looked up in the constructor must exist in that
 * layout.
 */
public class MyActionButton extends RelativeLayout {
    private static final String classTag = MyActionButton.class.getName();

    /**
     * Host notifications: expand fires when startAnimation(true) opens the panel, collapse each
     * time an open panel is hidden, shown after every setPosition, and basic channel after a user
     * toggles the checkbox.
     */
    public static interface MyActionButtonCallback {
        public void MyActionButtonDidExpand();

        public void MyActionButtonDidCollopse();

        public void MyActionButtonDidShown();

        public void MyActionButtonDidBasicChannelChecked();
    }

    /**
     * Supplies the book for the expanded panel, and is queried again on every expand.
     */
    public static interface MyActionButtonSuggestBookSource {
        public Book MyActionButtonGetSuggestBook();
    }

    /**
     * Process-wide flag shared by all instances; initConfig loads it from preferences and
     * setActionBtnShouldShow writes it back.
     */
    private static boolean actionBtnShouldDisplay = true;

    /**
     * Acts on the current top instance only, and does nothing before one exists. Showing needs
     * both the argument and the stored flag, so a button the user turned off stays hidden.
     */
    public static void setAllActionBtnVisibility(boolean showIt) {
        if (topMyActionBtn != null) {
            if (showIt && actionBtnShouldDisplay) {
                topMyActionBtn.setVisibility(View.VISIBLE);
            } else {
                topMyActionBtn.setVisibility(View.GONE);
            }
        }
    }

    public static boolean shouldDisplayActionBtn() {
        return actionBtnShouldDisplay;
    }

    private static MyActionButtonSuggestBookSource suggestBookSource;

    public static MyActionButtonSuggestBookSource getSuggestBookSource() {
        return suggestBookSource;
    }

    /**
     * The first source wins and later calls are ignored, so a second caller cannot replace a
     * source once it is set.
     */
    public static void setSuggestBookSource(MyActionButtonSuggestBookSource source) {
        if (suggestBookSource == null)
            suggestBookSource = source;
    }

    private MyActionButtonCallback callback;

    public MyActionButtonCallback getCallback() {
        return this.callback;
    }

    public void setCallback(MyActionButtonCallback callback) {
        this.callback = callback;
    }

    /**
     * The static visibility methods act on this instance, the one most recently constructed or
     * refreshed.
     */
    private static MyActionButton topMyActionBtn;

    private ImageView bookCoverView;
    private ImageView plusIcon;
    private ProgressBar progressBar;
    private RelativeLayout mainBg;
    private TextView likeQuestionTextView;
    private TextView tellYourFriendTextView;

    // add language selection logic
    private LinearLayout languagePanel;

    private TextView languageText;

    private LinearLayout regionPanel;
    private TextView regionText;

    private RelativeLayout readCurrentBookSection;
    private ImageView quickBookCover;

    private CheckBox basicchannelModeCheckbox;

    private RelativeLayout actionBtnWrapper;
    private RelativeLayout rootView;

    /**
     * Preference file for the saved margins. Portrait and landscape use separate key pairs, so a
     * rotation never reuses a position laid out for the other orientation.
     */
    private static final String ACTION_BTN_POSITION_KEY = "ACTION_BTN_POSITION_KEY";
    private final static String ACTION_BTN_POSITION_X_PORTRAIT = "ACTION_BTN_POSITION_X_PORTRAIT";
    private final static String ACTION_BTN_POSITION_Y_PORTRAIT = "ACTION_BTN_POSITION_Y_PORTRAIT";
    private final static String ACTION_BTN_POSITION_X_LANFSCAPE = "ACTION_BTN_POSITION_X_LANFSCAPE";
    private final static String ACTION_BTN_POSITION_Y_LANFSCAPE = "ACTION_BTN_POSITION_Y_LANFSCAPE";

    Context mContext;
    BaseActivity mActivity;

    /**
     * Wrapper layout params, cached at drag start or on first use by setPosition or a save, and
     * then changed in place on each move.
     */
    RelativeLayout.LayoutParams layoutParams;

    /**
     * Wires each child's listeners. The wrapper starts hidden and becomes visible only when
     * setPosition runs, which happens after refresh's delayed message chain or at the end of a
     * drag.
     */
    public MyActionButton(final Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.action_btn, this, true);
        // skip view setup in edit mode
        if (isInEditMode()) return;

        bookCoverView = (ImageView) findViewById(R.id.book_cover_view);
        suggestBookImgView = (ImageView) findViewById(R.id.suggest_book_imgview);
        suggestBookTextView = (TextView) findViewById(R.id.suggest_book_textview);
        actionBtnWrapper = (RelativeLayout) findViewById(R.id.action_btn_wrapper);
        // Tapping the button toggles the panel: an open panel is hidden and collapse is reported;
        // otherwise the button spins and expands.
        actionBtnWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainBg.getVisibility() == View.VISIBLE) {
                    mainBg.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.MyActionButtonDidCollopse();
                    }
                } else {
                    startAnimation(true);
                }
            }
        });

        suggestBookImgView.setClickable(true);
        // Works only while the panel is open. It hands the book over through the static Env.book
        // before starting the details screen, then logs the click.
        suggestBookImgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (suggestBook != null) {
                    if (mainBg.getVisibility() == View.VISIBLE) {
                        mainBg.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.MyActionButtonDidCollopse();
                        }

                        Env.book = suggestBook;
                        Intent intent = new Intent(context, BookDetailsV3.class);
                        context.startActivity(intent);

                        ActionLogger.logActionBtnClickSuggestBook(suggestBook.bookID, mContext);
                    }
                }
            }
        });

        // Stays hidden until a position has been applied, so the button never appears at its
        // layout default spot.
        actionBtnWrapper.setVisibility(View.GONE);

        plusIcon = (ImageView) findViewById(R.id.plus_icon);

        progressBar = (ProgressBar) findViewById(R.id.progress_circle);

        mainBg = (RelativeLayout) findViewById(R.id.main_bg);
        // Uses the same toggle as the button, so a tap on the expanded panel closes it.
        mainBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainBg.getVisibility() == View.VISIBLE) {
                    mainBg.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.MyActionButtonDidCollopse();
                    }
                } else {
                    startAnimation(true);
                }
            }
        });

        likeQuestionTextView = (TextView) findViewById(R.id.like_question);
        // The app name is put into the question's format string.
        likeQuestionTextView.setText(String.format(context.getString(R.string.actionbtn_like_app), context.getString(R.string.app_name)));

        tellYourFriendTextView = (TextView) findViewById(R.id.tell_your_friend);
        tellYourFriendTextView.setClickable(true);
        tellYourFriendTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header and body are both format strings, filled with the app name and, for the
                // body, the sharing link.
                ShareManager.share(String.format(context.getString(R.string.sharing_header), context.getString(R.string.app_name)),
                        String.format(context.getString(R.string.sharing_content), context.getString(R.string.app_name), Constants.SHARING_LINK), context);

                ActionLogger.logActionBtnClickTellFriend(mContext);
            }
        });

        // region part
        languageText = (TextView) findViewById(R.id.language_text);
        languagePanel = (LinearLayout) findViewById(R.id.language_panel);
        languagePanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LanguageSelector.popupLanguageSelector(context, ActionLogger.Source.ACTION_BUTTON);
            }
        });

        regionText = (TextView) findViewById(R.id.region_text);
        regionPanel = (LinearLayout) findViewById(R.id.region_panel);
        regionPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RegionSelector.popupRegionSelector(context, ActionLogger.Source.ACTION_BUTTON);
            }
        });

        // The two selectors are hidden together when region selection is turned off.
        if (!Constants.ENABLE_REGION_SELECTION) {
            regionPanel.setVisibility(View.GONE);
            languagePanel.setVisibility(View.GONE);
        }

        readCurrentBookSection = (RelativeLayout) findViewById(R.id.read_current_book);
        quickBookCover = (ImageView) findViewById(R.id.quick_book_cover);

        readCurrentBookSection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openBook();
            }
        });

        //Add basic channel mode checkbox logic

        basicchannelModeCheckbox = (CheckBox) findViewById(R.id.bookstore_basicchannel_only);
        LinearLayout basicphannelModePanel = (LinearLayout) findViewById(R.id.bookstore_basicchannel_only_panel);

        // For this deploy build, basic channel mode is forced on and the panel hidden. The later
        // Constants.USING_BASIC_CHANNEL_MODE check sets the panel visibility again, so that flag
        // decides the final state.
        if (Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL)) {
            Env.setBasicChannelMode(context, true);
            basicphannelModePanel.setVisibility(View.GONE);
        }

        basicphannelModePanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Brings the checkbox in line with the stored mode before its listener is attached, so
        // this setChecked does not trigger the cache clearing below.
        if (basicchannelModeCheckbox.isChecked() != Env.isBasicChannelMode()) {
            basicchannelModeCheckbox.setChecked(Env.isBasicChannelMode());
        }

        if (Constants.USING_BASIC_CHANNEL_MODE) {
            basicphannelModePanel.setVisibility(View.VISIBLE);
        } else {
            basicphannelModePanel.setVisibility(View.GONE);
        }

        // On a user change, the code stores the mode, drops cached API responses so lists reload
        // under the new mode, notifies the host, and logs the resulting mode.
        basicchannelModeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Env.setBasicChannelMode(context, isChecked);
                //clean the list cache
                Env.clearCache(Enumeration.ResourceType.api);


                if (callback != null) {
                    callback.MyActionButtonDidBasicChannelChecked();
                }
                ActionLogger.logActionBtnClickBasicChannel(Env.isBasicChannelMode(), context);
            }

        });

        // drag and drop part
        actionBtnWrapper.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts a platform drag with a plain text clip made from the view's
                // tag and a shadow of the wrapper. The move is applied by the root view's drag
                // listener when the drag ends, not by a drop target.
                ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
                String[] clipDescription = new String[1];
                clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                ClipData dragData = new ClipData("QUICK BOOK", clipDescription, item);
                v.startDrag(dragData, new View.DragShadowBuilder(actionBtnWrapper), null, 0);
                return true;
            }
        });
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        // Every event returns true, so the root keeps receiving the whole drag. x_cord and y_cord
        // keep the last pointer position inside the root.
        rootView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Caches the params so that setPosition edits this same object.
                        layoutParams = (RelativeLayout.LayoutParams) actionBtnWrapper.getLayoutParams();
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        x_cord = (int) event.getX();
                        y_cord = (int) event.getY();
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        x_cord = (int) event.getX();
                        y_cord = (int) event.getY();
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    case DragEvent.ACTION_DROP:
                        break;
                    // Uses the last recorded location, not the end event's coordinates, and
                    // centres the wrapper on it. Example: a pointer last seen at (500, 300) with a
                    // 100x100 wrapper gives margins (450, 250), which are then clamped and saved.
                    case DragEvent.ACTION_DRAG_ENDED:
                        //Just add some offset so that the button appears on touched point
                        setPosition(x_cord - actionBtnWrapper.getMeasuredWidth() / 2, y_cord - actionBtnWrapper.getMeasuredHeight() / 2, true);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // The instance built last becomes the target of the static visibility calls.
        topMyActionBtn = this;

        // Applies the flag that initConfig loaded from preferences.
        if (!actionBtnShouldDisplay) {
            topMyActionBtn.setVisibility(View.GONE);
        }

    }

    public boolean isActionBtnShow() {
        return actionBtnShouldDisplay;
    }


    /**
     * Sets the flag in memory and in the multi-process preference file, committing at once, then
     * shows or hides the current top instance.
     */
    public static void setActionBtnShouldShow(Context context, boolean show) {
        actionBtnShouldDisplay = show;
        SharedPreferences pref = context.getSharedPreferences("ACTION_BTN_PER", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ACTION_BTN_SHOULD_SHOW", actionBtnShouldDisplay);
        editor.commit();

        if (!actionBtnShouldDisplay) {
            topMyActionBtn.setVisibility(View.GONE);
        } else {
            topMyActionBtn.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Stops only the cover's spin, through the override below.
     */
    public void finish() {
        clearAnimation();
    }

    /**
     * The value already in memory is the default when nothing is stored, so calling this before
     * any save leaves the flag true.
     */
    public static void initConfig(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ACTION_BTN_PER", Context.MODE_MULTI_PROCESS);
        actionBtnShouldDisplay = pref.getBoolean("ACTION_BTN_SHOULD_SHOW", actionBtnShouldDisplay);
    }


    /**
     * The activity is used to read screen orientation for storing the position and to open books,
     * so it must be set before refresh or continue reading.
     */
    public void init(BaseActivity activity) {
        mActivity = activity;
    }



    /**
     * Returns true when the call was used up by closing an open panel. Otherwise it returns false
     * and changes nothing, so the caller can handle the action itself.
     */
    public boolean expandedThenCloseit() {
        if (mainBg.getVisibility() == View.VISIBLE) {
            mainBg.setVisibility(View.GONE);
            if (callback != null) {
                callback.MyActionButtonDidCollopse();
            }
            return true;
        } else {
            return false;
        }

    }


    /**
     * Starts the refresh chain: the background reloads after one second and then positions the
     * button, while the suggest book redraws right away. It also takes back the static top slot
     * and reapplies visibility. Region and language codes other than those listed leave their
     * label unchanged.
     */
    public void refresh() {
        updateBackgroundImage();

        updateSuggestBook();

        topMyActionBtn = this;
        if (!actionBtnShouldDisplay) {
            topMyActionBtn.setVisibility(View.GONE);
        } else {
            topMyActionBtn.setVisibility(View.VISIBLE);
        }


        if (RegionSelector.getRegion().equals("ALL_REGION")) {
            regionText.setText(R.string.region_all);
        } else if (RegionSelector.getRegion().equals("HK_REGION")) {
            regionText.setText(R.string.region_hk);
        } else if (RegionSelector.getRegion().equals("TW_REGION")) {
            regionText.setText(R.string.region_tw);
        } else if (RegionSelector.getRegion().equals("OTHERS_REGION")) {
            regionText.setText(R.string.region_others);
        }
        //region end

        //language selection start
        if (LanguageSelector.getLanguage().equals("ZH_HK")) {
            languageText.setText(R.string.language_zh_hk);
        } else if (LanguageSelector.getLanguage().equals("ZH_TW")) {
            languageText.setText(R.string.language_zh_tw);
        } else if (LanguageSelector.getLanguage().equals("CN")) {
            languageText.setText(R.string.language_cn);
        } else if (LanguageSelector.getLanguage().equals("EN")) {
            languageText.setText(R.string.language_en);
        }
        //language selection end

    }


    public void updateBackgroundImage() {
        // Each call queues a new delayed message, so several refreshes within one second queue
        // several reloads.
        Message msg = new Message();
        msg.what = REFRESH_BACKGROUND;
        uiHandler.sendMessageDelayed(msg, 1000);//delay this message for 1 second
    }

    public void updateSuggestBook() {
        // Zero delay still queues the redraw behind work already on the handler's thread.
        Message msg = new Message();
        msg.what = REFRESH_SUGGEST_BOOK;
        uiHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * Continues the most recent book from the local DB, passing -1 as readBook's third argument.
     * The panel closes whether or not a book exists.
     */
    public void openBook() {
        Book book = DB.getLatestBook(mContext);
        if (book != null) {
            OpenBookManager.getInstance().readBook(mActivity, book, -1);

            ActionLogger.logActionBtnClickContinuousReading(book.bookID, mContext);
        }

        if (mainBg.getVisibility() == View.VISIBLE) {
            mainBg.setVisibility(View.GONE);
            if (callback != null) {
                callback.MyActionButtonDidCollopse();
            }
        }
    }

    // Drag&Drop part
    int x_cord, y_cord;

    /**
     * setSuggestBook alone does not redraw the panel; the book appears only when
     * REFRESH_SUGGEST_BOOK runs.
     */
    private Book suggestBook;

    private ImageView suggestBookImgView;
    private TextView suggestBookTextView;

    public Book getSuggestBook() {
        return this.suggestBook;
    }

    public void setSuggestBook(Book book) {
        this.suggestBook = book;
    }

    /**
     * Clamps the margins so the wrapper stays inside the root view. Overflow past the right or
     * bottom edge is pulled back first, then negative values are raised to zero. Example: with a
     * root 800 wide and a wrapper 100 wide, a left of 750 becomes 700 and -20 becomes 0. Then the
     * position is saved if asked, the wrapper is shown, the host is told, and the button spins
     * without expanding.
     */
    private void setPosition(int left, int top, boolean toBeStored) {
        if (layoutParams == null) {
            layoutParams = (RelativeLayout.LayoutParams) actionBtnWrapper.getLayoutParams();
        }
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        // keep the button inside the root view
        if (layoutParams.leftMargin + actionBtnWrapper.getMeasuredWidth() > rootView.getWidth()) {
            layoutParams.leftMargin = rootView.getWidth() - actionBtnWrapper.getMeasuredWidth();
        }
        if (layoutParams.leftMargin < 0) {
            layoutParams.leftMargin = 0;
        }
        if (layoutParams.topMargin + actionBtnWrapper.getMeasuredHeight() > rootView.getHeight()) {
            layoutParams.topMargin = rootView.getHeight() - actionBtnWrapper.getMeasuredHeight();
        }
        if (layoutParams.topMargin < 0) {
            layoutParams.topMargin = 0;
        }
        actionBtnWrapper.setLayoutParams(layoutParams);
        if (toBeStored) {
            savePosition();
        }
        actionBtnWrapper.setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.MyActionButtonDidShown();
        }
        startAnimation(false);
    }

    private void loadPosition() {
        uiHandler.sendEmptyMessage(LOAD_POSITION);
    }

    /**
     * Queued on the handler; the margins are read from layoutParams when the message runs.
     */
    private void savePosition() {
        uiHandler.sendEmptyMessage(SAVE_POSITION);
    }

    /**
     * Spins the cover and the plus icon ten turns in one second, speeding up as they go. With true
     * it also opens the panel, asks the source for a new suggested book and queues its redraw, and
     * logs a click. With no source, the current suggested book is kept.
     */
    public void startAnimation(boolean bShowSuggestImg) {
        RotateAnimation ra = new RotateAnimation(0, 360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setStartOffset(0);
        ra.setDuration(1000);
        ra.setInterpolator(new AccelerateInterpolator());
        bookCoverView.startAnimation(ra);

        RotateAnimation ra2 = new RotateAnimation(0, 360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra2.setStartOffset(0);
        ra2.setDuration(1000);
        ra2.setInterpolator(new AccelerateInterpolator());
        plusIcon.startAnimation(ra2);

        if (bShowSuggestImg) {
            mainBg.setVisibility(View.VISIBLE);

            if (callback != null) {
                callback.MyActionButtonDidExpand();
            }

            if (suggestBookSource != null) {
                suggestBook = suggestBookSource.MyActionButtonGetSuggestBook();
                updateSuggestBook();
            }
            ActionLogger.logActionBtnClick(mContext);

        }
    }

    /**
     * Stops only the cover's animation. The plus icon's spin and this layout's own animation are
     * left running, since super is not called.
     */
    @Override
    public void clearAnimation() {
        bookCoverView.clearAnimation();
    }

    /**
     * Message codes for uiHandler; the values only need to differ.
     */
    private static final int REFRESH_BACKGROUND = 5000;
    private static final int LOAD_POSITION = 2000;
    private static final int SAVE_POSITION = 2001;
    private static final int SHOW_IMAGE = 3001;
    private static final int HIDE_IMAGE = 3002;
    private static final int REFRESH_SUGGEST_BOOK = 6000;

    @SuppressWarnings("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_POSITION: {
                    // load the saved position and apply it
                    SharedPreferences pref = mContext.getSharedPreferences(ACTION_BTN_POSITION_KEY, Context.MODE_MULTI_PROCESS);
                    int x, y;
                    // Orientation picks which key pair is read; -1 marks a missing value.
                    if (Device.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) {
                        x = pref.getInt(ACTION_BTN_POSITION_X_PORTRAIT, -1);
                        y = pref.getInt(ACTION_BTN_POSITION_Y_PORTRAIT, -1);
                    } else {
                        x = pref.getInt(ACTION_BTN_POSITION_X_LANFSCAPE, -1);
                        y = pref.getInt(ACTION_BTN_POSITION_Y_LANFSCAPE, -1);
                    }
                    // Here is to make the correct position for first time;
                    if (x == -1 && y == -1) {
                        // The first run places the button at the bottom right, 30 px from the
                        // right edge and 80 px from the bottom. Example: a root of 800x1200 and a
                        // button size of 100 gives (670, 1020). If only one value is missing, it
                        // stays -1 and setPosition clamps it to 0.
                        x = rootView.getWidth() - getResources().getDimensionPixelSize(R.dimen.action_button_size) - 30;
                        y = rootView.getHeight() - getResources().getDimensionPixelSize(R.dimen.action_button_size) - 80;
                    }
                    // false keeps a loaded position from being written back.
                    setPosition(x, y, false);
                }
                break;
                case SAVE_POSITION: {
                    // save the current position
                    if (layoutParams == null) {
                        // Falls back to the wrapper's current params if no drag or setPosition has
                        // cached them yet.
                        layoutParams = (RelativeLayout.LayoutParams) actionBtnWrapper.getLayoutParams();
                    }
                    SharedPreferences pref = mContext.getSharedPreferences(ACTION_BTN_POSITION_KEY, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = pref.edit();
                    if (Device.getScreenOrientation(mActivity) == Configuration.ORIENTATION_PORTRAIT) {
                        editor.putInt(ACTION_BTN_POSITION_X_PORTRAIT, layoutParams.leftMargin);
                        editor.putInt(ACTION_BTN_POSITION_Y_PORTRAIT, layoutParams.topMargin);
                    } else {
                        editor.putInt(ACTION_BTN_POSITION_X_LANFSCAPE, layoutParams.leftMargin);
                        editor.putInt(ACTION_BTN_POSITION_Y_LANFSCAPE, layoutParams.topMargin);
                    }
                    // commit writes synchronously on the handler's thread before the next message
                    // runs.
                    editor.commit();
                }
                break;
                case SHOW_IMAGE:
                    // The bitmap comes from the cover load callback below; setBackgroundDrawable
                    // is the call used before Jelly Bean.
                    Bitmap bitmap = (Bitmap) msg.obj;
                    BitmapDrawable bd = new BitmapDrawable(MyActionButton.this.getResources(), bitmap);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        bookCoverView.setBackgroundDrawable(bd);
                    } else {
                        bookCoverView.setBackground(bd);
                    }
                    break;
                case HIDE_IMAGE:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        bookCoverView.setBackgroundDrawable(null);
                    } else {
                        bookCoverView.setBackground(null);
                    }
                    break;
                case REFRESH_BACKGROUND: {
                    // The cover, the progress and the section visibility follow the latest book.
                    // The load callback scales to 120x120 px, darkens by 100 when brightness is
                    // above 100, crops to a circle, and posts the result as SHOW_IMAGE.
                    Book book = DB.getLatestBook(mContext);
                    if (book != null) {
                        book.loadCover(Enumeration.ResourceType.cover_m, quickBookCover, new ImageLoader.ImageLoaderCallback() {
                            @Override
                            public void ImageLoadFailed() {
                                // nothing should do
                            }

                            @Override
                            public void ImageDidLoaded(String path, Bitmap original_bitmap, ImageView imageView) {
                                int w = 120;
                                int h = 120;
                                Bitmap bitmap = Bitmap.createScaledBitmap(original_bitmap, w, h, false);
                                float brightness = ImageUtil.getImageBrightness(bitmap);
                                if (brightness > 100) {
                                    bitmap = ImageUtil.adjustBrightness(bitmap, -100);
                                }
                                bitmap = ImageUtil.getCircleCutBitmap(bitmap);
                                Message msg = new Message();
                                msg.what = SHOW_IMAGE;
                                msg.obj = bitmap;
                                uiHandler.sendMessage(msg);
                            }
                        });
                        SharedPreferences pref = mContext.getSharedPreferences("24reader", 0);
                        // Progress is the stored current page as a percentage of the total pages.
                        // Example: page 45 of 300 gives 15.
                        int currentPage = pref.getInt(book.bookID + "_currentpage", 0);
                        int process = (int) (currentPage * 100f / book.getTotalPageNum());
                        progressBar.setProgress(process);
                        readCurrentBookSection.setVisibility(View.VISIBLE);
                    } else {
                        uiHandler.sendEmptyMessage(HIDE_IMAGE);
                        readCurrentBookSection.setVisibility(View.GONE);
                    }

                    // Positioning follows every background refresh, with or without a book, which
                    // is how refresh makes the button appear.
                    uiHandler.sendEmptyMessageDelayed(LOAD_POSITION, 0);
                }
                break;
                case REFRESH_SUGGEST_BOOK:
                    // Without a book, both the cover and its caption are hidden.
                    if (suggestBook != null) {
                        suggestBookTextView.setVisibility(View.VISIBLE);
                        suggestBookImgView.setVisibility(View.VISIBLE);

                        suggestBook.loadCover(Enumeration.ResourceType.cover_m, suggestBookImgView);
                    } else {
                        suggestBookTextView.setVisibility(View.GONE);
                        suggestBookImgView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
}
