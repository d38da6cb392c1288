/*
 * Told which category key was selected in the text menu.
 */
package com.elverio.photoedit.view;

public interface TextSelectListener {
	void onTextSelected(String category);
}
