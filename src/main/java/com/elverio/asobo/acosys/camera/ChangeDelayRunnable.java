/*
 * Clears the owner's switching flag when the 2000 ms delay posted by the camera-change tap ends,
 * so the next switch is accepted.
 */
package com.elverio.asobo.acosys.camera;

class ChangeDelayRunnable implements Runnable {

    final ButtonClickListener listener;
    ChangeDelayRunnable(ButtonClickListener arg1) {
        listener = arg1;
    }

    @Override
    public void run() {
        listener.owner.switching = false;
    
    }
    
}
