// Stand-in for the YouTube player API's YouTubePlayerView. There is no streaming here: initialize()
// hands the listener a player at once, and a cued video shows as its id on a plain card.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                removeAllViews();
                TextView card = new TextView(getContext());
                card.setText(videoId);
                addView(card);
            }
        }, false);
    }
}
