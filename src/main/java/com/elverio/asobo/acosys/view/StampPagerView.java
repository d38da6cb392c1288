package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Paged cell grid for the slide menu (view type 1): one page shows at a time, a horizontal fling
 * turns the page and the menu's page dots follow. A tapped cell goes to the menu's
 * dispatchBitmap with the page number as scroll position.
 */
public class StampPagerView extends LinearLayout implements View.OnClickListener {
	private Context context = null;
	private ArrayList items = null;
	private ArrayList pages = new ArrayList();
	private int pageCount = 0;
	private int currentPage = 0;
	private GestureDetector gestureDetector = null;

	public StampPagerView(Context context) {
		super(context);
		this.context = context;
		this.setOrientation(VERTICAL);
		this.gestureDetector = new GestureDetector(context, new PageFlingListener(this));
	}

	/**
	 * Builds every page: itemsPerPage cells each (itemsLastPage on the last), columnNum per row.
	 */
	public void setStampItems(ArrayList items, int columnNum, int pageCount, int itemsPerPage,
			int itemsLastPage, int cellWidth, int cellHeight) {
		this.items = items;
		this.pageCount = pageCount;
		// Views and the pages list are cleared together so that showPage indexes both alike.
		this.removeAllViews();
		this.pages.clear();
		for (int page = 0; page < pageCount; page++) {
			// Example: 10 items with 4 per page means pageCount 3, itemsLastPage 2. page *
			// itemsPerPage + i must stay inside items.
			int count = (page == pageCount - 1) ? itemsLastPage : itemsPerPage;
			LinearLayout pageView = new LinearLayout(this.context);
			pageView.setOrientation(VERTICAL);
			LinearLayout row = null;
			for (int i = 0; i < count; i++) {
				// A new row starts every columnNum cells. Example: columnNum 3 and 7 cells give
				// rows of 3, 3 and 1.
				if (i % columnNum == 0) {
					row = new LinearLayout(this.context);
					row.setOrientation(HORIZONTAL);
					pageView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
				}
				// The index runs across all pages, not per page.
				int index = page * itemsPerPage + i;
				ImageView cell = new ImageView(this.context);
				cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cell.setImageBitmap((Bitmap) items.get(index));
				cell.setTag(index);
				cell.setOnClickListener(this);
				row.addView(cell, new LayoutParams(cellWidth, cellHeight));
			}
			pageView.setVisibility(page == 0 ? VISIBLE : GONE);
			this.addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			this.pages.add(pageView);
		}
		// Matches the page left visible above. The menu's page dots are not updated here.
		this.currentPage = 0;
	}

	/**
	 * Shows page (0-based); pages outside the range are ignored.
	 */
	final void showPage(int page) {
		// Asking for the page already shown does nothing, not even a dot update.
		if (page < 0 || page >= this.pageCount || page == this.currentPage) {
			return;
		}
		((View) this.pages.get(this.currentPage)).setVisibility(GONE);
		((View) this.pages.get(page)).setVisibility(VISIBLE);
		this.currentPage = page;
		HorizontalSlideMenu menu = getMenu();
		// The menu has page dots only when there is more than one page.
		if (menu != null && this.pageCount > 1) {
			// The menu counts pages from 1.
			menu.setCurrentPage(page + 1);
		}
	}

	final int getCurrentPage() {
		return this.currentPage;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch, also those that end on a cell.
		this.gestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Returning true whether or not a child took the touch keeps the whole fling coming to
		// this view.
		return true;
	}

	@Override
	public void onClick(View v) {
		HorizontalSlideMenu menu = getMenu();
		if (menu == null) {
			return;
		}
		int index = (Integer) v.getTag();
		// The page number goes in the slot that StampGridView fills with its scroll offset.
		menu.dispatchBitmap((Bitmap) this.items.get(index), this.currentPage, index);
	}

	private HorizontalSlideMenu getMenu() {
		ViewParent parent = getParent();
		while (parent != null && !(parent instanceof HorizontalSlideMenu)) {
			parent = parent.getParent();
		}
		return (HorizontalSlideMenu) parent;
	}
}
