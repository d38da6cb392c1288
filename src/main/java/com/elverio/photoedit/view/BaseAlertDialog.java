/*
 * Builds and shows an AlertDialog from a title, item strings and up to three button labels,
 * sending each click to one ChoiceCallback. The dialog it creates is kept so dismissDialog can
 * close it later.
 */
package com.elverio.photoedit.view;

import android.app.AlertDialog;
import android.content.Context;

public class BaseAlertDialog extends AlertDialog {

    protected Context context = null;
    protected ChoiceCallback callback = null;
    AlertDialog dialog = null;

    public BaseAlertDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void dismissDialog() {
        // Does nothing when no dialog has been shown yet or it is already closed.
        if (this.dialog != null && this.dialog.isShowing()) this.dialog.dismiss();
    }

    protected void showDialog(String title, String[] items, String[] buttons, ChoiceCallback callback) {
        Builder builder = new Builder(this.context);
        if (title != null && !title.equals("")) builder.setTitle(title);
        // Two or more items become a clickable list; a single item is shown as a plain message
        // instead.
        if (items != null && items.length > 0) {
            if (items.length > 1) builder.setItems(items, new DialogItemClickListener(this, callback));
            else builder.setMessage(items[0]);
        }
        if (buttons != null && buttons.length > 0) {
            // Labels beyond the third are ignored: index 0 becomes the positive button, 1 the
            // negative and 2 the neutral.
            for (int i=0; i<buttons.length; i++) {
                switch (i) {
                    case 0: builder.setPositiveButton(buttons[0], new PositiveButtonListener(this, callback)); break;
                    case 1: builder.setNegativeButton(buttons[1], new NegativeButtonListener(this, callback)); break;
                    case 2: builder.setNeutralButton(buttons[2], new NeutralButtonListener(this, callback)); break;
                }
            }
        }
        // Replaces the stored reference, so an earlier dialog can no longer be closed through
        // dismissDialog.
        this.dialog = builder.create();
        this.dialog.show();
    }
}
