/*
 * Plays one audio file at a time through a single shared Android MediaPlayer and records which
 * file and key started it. playMusic makes up to two attempts through playMusicOnce. Each attempt
 * resets the player, prepares the file synchronously, starts it and installs a completion
 * listener. That listener replays the track while the playbackCount countdown allows, and
 * otherwise stops and notifies the registered callback. The fields filePlaying, key and isPlaying
 * gate the later pause, resume, query and seek calls, and stop tears the player down and replaces
 * it with a fresh instance.
 */
package com.zenvator.imgviewer.unit;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    /**
     * Created lazily on the first sharedInstance call and then returned to every caller.
     */
    private static AudioPlayer instance;
    Book book;
    String filePlaying;
    String key;
    boolean continuePlay = false;
    /**
     * Replay countdown read by the completion listener: -1 repeats forever, otherwise each
     * completion decrements it and replays while the result stays above zero. For example, 2
     * becomes 1 on the first completion, so the track replays, then 0 on the second, so it stops.
     */
    int playbackCount = 999;
    RichMedia pendingPlayRM;
    /**
     * Replaced after a failed attempt and in stop, so callers must not keep their own reference to
     * it.
     */
    MediaPlayer mp = new MediaPlayer();
    boolean isPlaying = false;
    AudioPlayerCallback callback;
    /**
     * Last duration string built by getFormattedDuration; it keeps its value after playback stops.
     */
    String bufferedDuration;

    public static AudioPlayer sharedInstance() {
        if (instance == null)
            instance = new AudioPlayer();
        return instance;
    }


    public interface AudioPlayerCallback {
        void AudioPlayerDidFinished(AudioPlayer audioPlayer);
    }

    /**
     * Returns early when the same file is recorded as playing, but still updates continuePlay
     * first so a later swapPage follows the new flag. Clearing filePlaying makes sure the
     * same-file test in playMusicOnce does not treat this call as a stop request.
     */
    public void playBGM(String fileName, boolean continuePlay) {
        this.continuePlay = continuePlay;
        if (fileName.equals(filePlaying))
            return;
        filePlaying = null;
        playMusic(fileName, continuePlay, "");
    }


    /**
     * Both attempts get the same arguments, and the result says whether either one started
     * playback.
     */
    public boolean playMusic(String fileName, boolean continuePlay, String key) {
        // retry once if the first attempt fails
        boolean success = playMusicOnce(fileName, continuePlay, key);
        if (!success) {
            success = playMusicOnce(fileName, continuePlay, key);
        }
        return success;
    }

    public boolean playMusicOnce(String fileName, boolean continuePlay, String key) {
        try {
            mp.reset();
            // The same file with the same key counts as a toggle: the reset above has already
            // silenced the player, so only the record is cleared.
            if (fileName.equals(filePlaying) && this.key.equals(key)) { // if asked to play the same file then stop playing instead
                filePlaying = null;
                return false;
            }

            this.continuePlay = continuePlay;
            this.key = key;
            // Each new playback restarts the countdown at 999, so a caller who wants a different
            // count must set it after this call.
            playbackCount = 999;


            try {
                mp.setDataSource(fileName);
                mp.prepare();
                mp.start();
                // Looping stays off so that only the completion listener decides whether the track
                // repeats.
                mp.setLooping(false);

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // -1 short-circuits before the decrement, so infinite looping never
                        // changes the stored count.
                        if (playbackCount == -1 || --playbackCount > 0) {
                            mp.seekTo(0);
                            mp.start();
                        } else {
                            stop();
                            callback.AudioPlayerDidFinished(AudioPlayer.this);
                        }
                    }
                });
                // Set only after start succeeds; this flag keeps isPlaying() true while the player
                // is paused.
                isPlaying = true;
            } catch (Exception e) {
                Log.e("ImageViewer", e.toString());
                return false;
            }

            // Reached only when the inner try succeeded; a failure there returns false so it is
            // retried.
            filePlaying = fileName;

            return true;
        } catch (Exception e) {
            Log.e("ImageViewer", "AudioPlayer : " + e.getMessage(), e);
            // replace the media player, which may be in a broken state
            mp = new MediaPlayer();
            return false;
        }
    }

    /**
     * On a page change, sound started without continuePlay is silenced, and filePlaying is cleared
     * so the same file can start again.
     */
    public void swapPage() {
        if (!continuePlay && null != mp) {
            reset();
            filePlaying = null;
        }
    }

    public boolean isPlaying() {
        // returns true for mp.isPlaying() or synthetic isPlaying
        boolean result = false;
        try {
            result = (mp.isPlaying() || isPlaying);
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
        return result;
    }

    public boolean isRealPlaying() {
        // returns only the media player's own playing state
        boolean result = false;
        try {
            result = mp.isPlaying();
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
        return result;
    }

    /**
     * True when the key matches and playback was started but the player is not sounding, for
     * example after pause.
     */
    public boolean isPaused(String key) {
        // returns true if is playing same RM but content is paused
        boolean result = false;
        try {
            result = (isPlaying(key) && !mp.isPlaying());
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
        return result;
    }

    public boolean isPlaying(String key) {
        return (key.equals(this.key) && isPlaying());
    }

    /**
     * Clearing the flag makes isPlaying() follow the player alone; filePlaying and key keep their
     * values.
     */
    public void reset() {
        try {
            mp.reset();
            isPlaying = false;
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
    }

    public void pause() {
        try {
            if (null != mp && null != filePlaying)
                if (mp.isPlaying())
                    mp.pause();
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
    }

    public void resume() {
        try {
            if (null != mp && null != filePlaying) {
                if (mp.isPlaying() == false)
                    mp.start();
            }
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
    }

    public void release() {
        // reset then release the media player
        if (null != mp)
            reset();
        try {
            if (null != mp) mp.release();
        } catch (Exception e) {
            Log.e("ImageViewer", e.toString());
        }
    }

    /**
     * A released MediaPlayer cannot be reused, hence the new instance. Empty strings rather than
     * null keep this.key non-null for the equals call in playMusicOnce.
     */
    public void stop() {
        release();
        filePlaying = "";
        key = "";
        isPlaying = false;
        mp = new MediaPlayer();
    }

    /**
     * Returns 0 whenever isPlaying() is false, including after stop.
     */
    public int getDuration() {
        int result = 0;
        if (isPlaying()) {
            try {
                result = mp.getDuration();
            } catch (Exception e) {
                Log.e("ImageViewer", e.toString());
            }
        }
        return result;
    }

    public String getFormattedDuration() {
        if (isPlaying()) {
            int duration = mp.getDuration();
            // Minutes are not capped at 59: 125000 ms gives 02:05, and 3700000 ms gives 61:40.
            String formattedDuration = String.format("%02d:%02d"
                    , TimeUnit.MILLISECONDS.toSeconds(duration) / 60
                    , TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
            // keep the last non-empty formatted duration
            if (formattedDuration.length() > 0){
                bufferedDuration = formattedDuration;
            }
            return formattedDuration;
        } else {
            return "";
        }
    }

    /**
     * Unlike getDuration, this passes any error from the player on to the caller.
     */
    public int getCurrentPosition() {
        int result = 0;
        if (isPlaying()) {
            result = mp.getCurrentPosition();
        }
        return result;
    }

    public String getFormattedCurrentPosition() {
        String result = "";
        int currentPosition = 0;
        if (isPlaying()) {
            currentPosition = mp.getCurrentPosition();
            result = String.format("%02d:%02d"
                    , TimeUnit.MILLISECONDS.toSeconds(currentPosition) / 60
                    , TimeUnit.MILLISECONDS.toSeconds(currentPosition) % 60);
        }
        return result;
    }

    /**
     * The position is in milliseconds, and the call does nothing unless playback is recorded or
     * sounding.
     */
    public void seekToPosition(int position) {
        if (isPlaying()) {
            try {
                mp.seekTo(position);
            } catch (Exception e) {
                Log.e("ImageViewer", e.toString());
            }
        }
    }

    public void seekToPercentage(float percentage) {
        if (isPlaying()) {
            // The percentage is a fraction of the whole track: 0.5 of a 200000 ms track seeks to
            // 100000 ms.
            int timeMs = (int) (percentage * this.getDuration());
            try {
                mp.seekTo(timeMs);
            } catch (Exception e) {
                Log.e("ImageViewer", e.toString());
            }
        }
    }


    // getters and setters

    public void setBook(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public RichMedia getPendingPlayRM() {
        return pendingPlayRM;
    }

    public void setPendingPlayRM(RichMedia RM) {
        // Only stored here and handed back by getPendingPlayRM; playback never reads it.
        pendingPlayRM = RM;
    }

    public int getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(int playbackCount) {
        // Takes effect only when called after playMusic, because each new playback sets the count
        // back to 999.
        this.playbackCount = playbackCount;
    }

    public AudioPlayerCallback getCallback() {
        return callback;
    }

    public void setCallback(AudioPlayerCallback callback) {
        this.callback = callback;
    }

    public String getBufferedDuration(){
        return bufferedDuration;
    }
}
