/*
 * Shows a popup screen with no title bar, using layout popup_text. It fills the body and title
 * views from optional string extras of the launching Intent, read with the two public keys.
 */
package com.zenvator.view.components;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zenvator.tabletlib.R;

public class TextPopupActivity extends Activity {

    private TextView mainTextView;
    private TextView titleView;

    public static final String TextPopupActivity_TEXT = "TextPopupActivity_TEXT";
    public static final String TextPopupActivity_TITLE = "TextPopupActivity_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_text);

        mainTextView = (TextView)findViewById(R.id.main_text_view);
        titleView = (TextView)findViewById(R.id.title_view);


        // A missing extra leaves whatever text the layout already defines.
        if (getIntent().getStringExtra(TextPopupActivity_TEXT) != null)
            mainTextView.setText(getIntent().getStringExtra(TextPopupActivity_TEXT));

        if (getIntent().getStringExtra(TextPopupActivity_TITLE) != null)
            titleView.setText(getIntent().getStringExtra(TextPopupActivity_TITLE));
    }
}
