/*
 * Plays audio files by path through one reusable MediaPlayer and reports start, end and failure to
 * an OnPlayListener. play stops any current playback, creates the player with its completion
 * listener on first use, resets it if it has held a source, then sets the new source and prepares
 * asynchronously; the prepared callback starts playback. isRunning is shared between these
 * callbacks, stop and play. After release, the next play builds a fresh player.
 */
package com.example.xf.flag.util;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class MediaPlayerHelper {

    private MediaPlayer mediaPlayer;

    private OnPlayListener playListener;

    private boolean isRunning;

    /**
     * Cleared only once a data source is about to be set, so it tells play whether the player
     * needs a reset.
     */
    private boolean isFirstRecord = true;

    public MediaPlayerHelper(OnPlayListener playListener) {
        this.playListener = playListener;
    }

    public void play(final String path) {
        // Replacing a playing file: the old playback is stopped without an endPlay call, and the
        // flag is cleared so the new path is loaded.
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            isRunning = false;
        }
        if (!isRunning) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (playListener != null) {
                            playListener.endPlay();
                        }
                        isRunning = false;
                    }
                });
            }
            // The player is reset once a data source has been set on it (even while it is still
            // preparing or after its prepare failed), so a freshly created player is not reset.
            if (!isFirstRecord) {
                mediaPlayer.reset();
            }
            File file = new File(path);
            // A missing file returns without any listener call, although the player may already
            // have been reset above.
            if (!file.exists()) {
                return;
            }
            try {
                isFirstRecord = false;
                mediaPlayer.setDataSource(path);
                // prepareAsync returns at once; playback only starts in onPrepared, which is also
                // where isRunning becomes true.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        if (playListener != null) {
                            playListener.startPlay();
                        }
                        isRunning = true;
                    }
                });
            } catch (IOException e) {
                // setDataSource failures land here; isRunning stays false and the listener gets
                // errorPlay.
                e.printStackTrace();
                if (playListener != null) {
                    playListener.errorPlay();
                }
            }
        }
    }

    public void stop() {
        // Acts only while both the flag and the player say playback is on; natural end of playback
        // is reported by the completion listener instead.
        if (isRunning && mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                if (playListener != null) {
                    playListener.endPlay();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (playListener != null) {
                    playListener.errorPlay();
                }
            } finally {
                // Cleared even when stop threw, so a later play will load a new source.
                isRunning = false;
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Dropping the reference makes the next play create a new player and attach the
            // completion listener again.
            mediaPlayer = null;
        }
    }

    public interface OnPlayListener {
        void startPlay();
        void endPlay();
        void errorPlay();
    }
}
