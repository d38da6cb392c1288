package com.elverio.photoedit.view;

import android.content.Context;
import android.content.DialogInterface;

public class PhotoDialogs extends BaseAlertDialog {

    public PhotoDialogs(Context context) {
        super(context);
    }

    public void showOptionsDialog(ChoiceCallback callback) {
        // Three items form a list, so which is the index of the tapped entry.
        String[] items = {"カメラで撮影する", "ギャラリーから選択する", "キャンセル"};
        String[] buttons = {};
        String title = "選択して下さい";
        this.showDialog(title, items, buttons, callback);
    }

    /**
     * Keeps the callback and shows the camera / gallery / cancel chooser with it.
     */
    public void setListener(ChoiceCallback callback) {
        this.callback = callback;
        this.showOptionsDialog(callback);
    }

    /** What the owner's upload button sends when confirmed; set by the camera that owns these dialogs. */
    public ChoiceCallback upload = null;

    /**
     * Called when the overlay that owns these dialogs is cleared: a dialog still open is closed and
     * a waiting shot is sent as the upload button's OK sends it.
     */
    public void startUpload() {
        this.dismissDialog();
        if (this.upload != null) this.upload.onChoice(DialogInterface.BUTTON_POSITIVE);
    }

    public void showOkCancelDialog(ChoiceCallback callback) {
        // A single item is shown as the message; OK reports -1 and Cancel reports -2.
        String[] items = {"画像アップロードを中断します。\nよろしいですか？"};
        String[] buttons = {"OK", "キャンセル"};
        String title = "確認";
        this.showDialog(title, items, buttons, callback);
    }

    public void showSecondOkCancelDialog(ChoiceCallback callback) {
        String[] items = {"画像をアップロードします。\nよろしいですか？"};
        String[] buttons = {"OK", "キャンセル"};
        String title = "確認";
        this.showDialog(title, items, buttons, callback);
    }

    public void showThirdOkCancelDialog(ChoiceCallback callback) {
        String[] items = {"画像を最初の状態にリセットしますか？"};
        String[] buttons = {"OK", "キャンセル"};
        String title = "確認";
        this.showDialog(title, items, buttons, callback);
    }
}
