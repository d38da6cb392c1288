/*
 * Runnable that passes a fixed connection-error message to the upload task's callback when run.
 */
package com.elverio.photoedit.loader;

class ConnectionErrorNotifier implements Runnable {

    final BitmapUploadTask host;

    ConnectionErrorNotifier(BitmapUploadTask task) {
        host = task;
    }

    public void run() {
        host.callback.onError("Connection Error !");
    }
}
