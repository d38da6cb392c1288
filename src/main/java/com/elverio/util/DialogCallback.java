/*
 * Receives PushDialogFactory's button results: the dialog type, a button string resource id, and
 * an optional URL query key.
 */
package com.elverio.util;

public interface DialogCallback {
	void onDialogResult(int dialogType, int buttonKind, String url);
}
