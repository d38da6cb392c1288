/*
 * Receives the position of a tapped menu cell and the tapped view.
 */
package com.elverio.photoedit.view;

import android.view.View;

public interface CellSelectListener {

	void onCellClick(int position, View view);
	
}
