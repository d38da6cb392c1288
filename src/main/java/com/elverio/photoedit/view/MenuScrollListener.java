/*
 * Shows or hides the menu's guide arrow as the scroll view reports values: at zero it appears only
 * if the menu overflows, otherwise it is hidden.
 */
package com.elverio.photoedit.view;

import android.widget.ImageView;

class MenuScrollListener implements OnValueChangedListener{

	final ScrollMenuLayout menu;

	MenuScrollListener(ScrollMenuLayout menu){
		this.menu = menu;
	}

	@Override
	public void onValueChanged(int x) {
		if(x == 0){
			if(menu.scrollable){
				menu.setDetailVisibility(ImageView.VISIBLE);
			}				
		}else{
			menu.setDetailVisibility(ImageView.GONE);
		}		
	}

};
