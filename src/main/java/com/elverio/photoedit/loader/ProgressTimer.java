/*
 * CountDownTimer that shows elapsed time as a percentage on its overlay, then sets 100 and
 * notifies the overlay's listener.
 */
package com.elverio.photoedit.loader;

import android.os.CountDownTimer;

class ProgressTimer extends CountDownTimer {

    final  ProgressOverlay owner;
    final int totalDuration;

    ProgressTimer(ProgressOverlay o,long millisInFuture, long countDownInterval, int total) {
        super(millisInFuture, countDownInterval);
        owner=o;
        totalDuration=total;
    }

    @Override
    public void onFinish() {
        owner.setProgress(100);
        owner.listener.onProgressComplete(owner.uiMode);
    }

    @Override
    public void onTick(long p) {
        // This is the elapsed percent: a total of 3000 ms with 1500 ms left gives 50.
        int per = (int)(((totalDuration - p) * 10000) / (totalDuration * 100));
        owner.setProgress(per);
    }

}
