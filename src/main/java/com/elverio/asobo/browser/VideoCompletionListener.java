/*
 * When playback completes, stops the player and finishes the video activity, so the screen closes
 * by itself at the end of the video.
 */
package com.elverio.asobo.browser;

import android.media.MediaPlayer;

/**
 * 動画再生の終了でActivityを終了するリスナ
 */
class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    /* default */final VideoViewActivity activity;

    VideoCompletionListener( VideoViewActivity activity ) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCompletion( MediaPlayer mp ) {
        mp.stop();
        this.activity.finish();
    }

}
