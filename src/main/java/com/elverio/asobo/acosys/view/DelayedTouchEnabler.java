/*
 * When posted with a delay, sets the owner's touchReady flag so that drag moves are accepted
 * again.
 */
package com.elverio.asobo.acosys.view;

/**
 * 下処理として頭100ミリ秒は軽いタッチを受け付けないようにするハンドラ
 */
class DelayedTouchEnabler implements Runnable {
    final ImageCropView owner;

    DelayedTouchEnabler(ImageCropView view) {
        owner = view;
    }

    @Override
    public void run() {
        owner.touchReady = true;
    }
}
