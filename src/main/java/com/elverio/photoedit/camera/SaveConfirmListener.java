package com.elverio.photoedit.camera;

import android.content.DialogInterface;

import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.photoedit.view.ChoiceCallback;

/**
 * Shares the current photo only when the positive button is chosen and a photo is held. Every
 * other choice does nothing.
 */
class SaveConfirmListener implements ChoiceCallback{
	final ButtonClickListener owner;

	SaveConfirmListener(ButtonClickListener owner) {
		this.owner = owner;
	}

	// 保存
	@Override
	public void onChoice(int choiceResultCode) {
		if(choiceResultCode == DialogInterface.BUTTON_POSITIVE && this.owner.owner.photo != null){
			((BrowserActivity)this.owner.owner.context).shareEditedImage(this.owner.owner.photo);
		}
	}
}
