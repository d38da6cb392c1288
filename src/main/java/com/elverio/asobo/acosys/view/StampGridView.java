package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.text.ScreenInfo;

import java.util.ArrayList;

/**
 * Horizontally scrolling strip of cells for the slide menu. A tapped cell is handed to the menu's
 * dispatchBitmap, which passes it on to the menu's tap listener.
 */
public class StampGridView extends HorizontalScrollView implements View.OnClickListener {
	private Context context = null;
	private LinearLayout cellRow = null;
	/**
	 * Holds the Bitmaps. A cell's tag indexes into this list, so it must stay the list the cells
	 * were built from.
	 */
	private ArrayList items = null;
	private boolean cellFrame = true;
	private int selectedIndex = -1;
	private int pendingScrollX = 0;
	private int framePadding = 0;

	public StampGridView(Context context) {
		super(context);
		this.context = context;
		// The frame is 2 dp, truncated to whole pixels. Example: density 1.5 gives 3 px.
		this.framePadding = (int) (2 * new ScreenInfo(context).getDensity());
		this.setHorizontalScrollBarEnabled(false);
		this.cellRow = new LinearLayout(context);
		this.cellRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.cellRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * One cell per bitmap; labels, when given, are written under the bitmaps by position.
	 */
	public void setItems(ArrayList items, ArrayList labels, int cellWidth, int cellHeight,
			boolean cellFrame) {
		this.items = items;
		this.cellFrame = cellFrame;
		// Reset so that an index from the previous items does not get the red frame.
		this.selectedIndex = -1;
		this.cellRow.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			RelativeLayout cell = new RelativeLayout(this.context);
			// The padding lets the cell background show as a frame around the white-backed image.
			cell.setPadding(framePadding, framePadding, framePadding, framePadding);
			// The tag is the position in items, and onClick reads it back as the index.
			cell.setTag(i);
			cell.setOnClickListener(this);

			ImageView iv = new ImageView(this.context);
			iv.setBackgroundColor(Color.WHITE);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap((Bitmap) items.get(i));
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			cell.addView(iv, imageParams);

			// labels may be null or shorter than items. Cells past its end get no label.
			if (labels != null && i < labels.size()) {
				TextView label = new TextView(this.context);
				label.setText((String) labels.get(i));
				label.setTextColor(Color.BLACK);
				label.setTextSize(10);
				label.setGravity(Gravity.CENTER);
				label.setBackgroundColor(Color.argb(180, 255, 255, 255));
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				cell.addView(label, labelParams);
			}
			this.cellRow.addView(cell, new LinearLayout.LayoutParams(cellWidth, cellHeight));
		}
		refresh();
	}

	/**
	 * Redraws the cell frames: red around the selected cell when the menu asks for it, grey
	 * around every cell when cell frames are on.
	 */
	public void refresh() {
		HorizontalSlideMenu menu = getMenu();
		// While the strip is not under a HorizontalSlideMenu, no red frame is drawn.
		boolean redFrame = menu != null && menu.redFrame;
		for (int i = 0; i < this.cellRow.getChildCount(); i++) {
			View cell = this.cellRow.getChildAt(i);
			if (redFrame && i == this.selectedIndex) {
				cell.setBackgroundColor(Color.RED);
			} else if (this.cellFrame) {
				cell.setBackgroundColor(Color.LTGRAY);
			} else {
				cell.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Marks cell index as selected and scrolls to scrollX (once laid out).
	 */
	public void selectCell(int scrollX, int index) {
		this.selectedIndex = index;
		// A scrollX of 0 or less changes only the selection and leaves the scroll position where
		// it is.
		if (scrollX > 0) {
			this.pendingScrollX = scrollX;
			this.scrollTo(scrollX, 0);
		}
		refresh();
	}

	public void setCurrentCell(int scrollX, int index) {
		selectCell(scrollX, index);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Before the first layout the strip has no width, so the scroll asked for is applied here.
		if (this.pendingScrollX > 0) {
			this.scrollTo(this.pendingScrollX, 0);
			// Cleared so that later layouts, such as after a resize, do not pull the strip back to
			// this offset.
			this.pendingScrollX = 0;
		}
	}

	@Override
	public void onClick(View v) {
		HorizontalSlideMenu menu = getMenu();
		// Taps are dropped while a filter is still being applied.
		if (menu == null || !menu.getFilterReady()) {
			return;
		}
		int index = (Integer) v.getTag();
		this.selectedIndex = index;
		refresh();
		menu.dispatchBitmap((Bitmap) this.items.get(index), getScrollX(), index);
	}

	/**
	 * The slide menu this strip sits in (through the menu's cell layout).
	 */
	private HorizontalSlideMenu getMenu() {
		ViewParent parent = getParent();
		// Walks up through all ancestors and returns null when none is a HorizontalSlideMenu.
		while (parent != null && !(parent instanceof HorizontalSlideMenu)) {
			parent = parent.getParent();
		}
		return (HorizontalSlideMenu) parent;
	}
}
