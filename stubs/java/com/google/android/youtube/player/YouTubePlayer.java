// Stand-in for the YouTube player API's YouTubePlayer interface.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /**
     * This is the sole method here, of YouTubePlayer's many.
     */
    void cueVideo(String videoId);
}
