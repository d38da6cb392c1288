/*
 * Finishes the video activity on any player error. Returning false tells MediaPlayer the error was
 * not handled, so it also calls the completion listener.
 */
package com.elverio.asobo.browser;

import android.media.MediaPlayer;

/**
 * エラー発生でActivityを終了するリスナ
 */
class VideoErrorListener implements MediaPlayer.OnErrorListener {

    /* default */final VideoViewActivity activity;

    VideoErrorListener( VideoViewActivity activity ) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        this.activity.finish();
        return false;
    }
}
