/*
 * Timer tick that only posts pollTask to the view's handler, so the check runs on that handler's
 * thread.
 */
package com.elverio.photoedit.view;

import java.util.TimerTask;

class ScrollTimerTask extends TimerTask {
    final UIImageScrollView source;

    ScrollTimerTask(final UIImageScrollView source) {
        this.source = source;
    }

    @Override
    public void run() {
        source.handler.post(source.pollTask);
    }
}
