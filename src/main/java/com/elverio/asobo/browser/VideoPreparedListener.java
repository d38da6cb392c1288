/*
 * Starts playback as soon as the player reports it is prepared, so the video plays without waiting
 * for any user action.
 */
package com.elverio.asobo.browser;

import android.media.MediaPlayer;

/**
 * 準備完了で動画再生を開始するリスナ
 */
class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    /* default */final VideoViewActivity activity;

    VideoPreparedListener( VideoViewActivity activity ) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {
        mp.start();
    }
}
