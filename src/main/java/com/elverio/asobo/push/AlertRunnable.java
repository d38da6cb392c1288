/*
 * Runnable that shows PushAlertDialog for one message on whatever thread runs it, using its
 * owner's context.
 */
package com.elverio.asobo.push;

class AlertRunnable implements Runnable {

    final PushMessage message;
    final PushHandler owner;

    AlertRunnable(PushHandler owner, PushMessage message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        PushAlertDialog.show(owner.context, owner, message);
    }
}
