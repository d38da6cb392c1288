/*
 * Per-cell click handler: the cell's id serves as its position, the menu swaps pressed icons
 * first, then the menu's listener, if set, gets position and clicked view.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class CellClickListener implements View.OnClickListener{

	final ScrollMenuLayout menu;
	final RelativeLayout cell;
	
	CellClickListener(ScrollMenuLayout menu, RelativeLayout cell){
		this.menu = menu;
		this.cell = cell;
	}

	@Override
	public void onClick(View v) {
		int id = cell.getId();
		menu.updatePressedIcon(id, v);
		if(menu.listener != null){
			menu.listener.onCellClick(id, v);
		}
	}
}
