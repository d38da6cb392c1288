/*
 * Single-method callback whose implementers receive the new value as an int.
 */
package com.elverio.photoedit.view;

/**
 * 値が変更された際に呼び出されるインターフェース。
 *
 */
public interface OnValueChangedListener {
	public void onValueChanged(int value);
}
