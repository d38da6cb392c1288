/*
 * Builds a white strip of image cells, either a grid (viewType 2) or a paged view (viewType 1). A
 * dimmed loading overlay sits on top and, when the items fill more than one page, a row of page
 * dots sits underneath. Callers set columns, rows, cell height and view type, then call setItems.
 * Taps come back through dispatchBitmap and go on to the tap listener, and the menu keeps the last
 * tapped index and scroll position. setItems only adds views, so old children have to be removed
 * before it is called again.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;

import java.util.ArrayList;

public class HorizontalSlideMenu extends LinearLayout{
	private final int matchParent = RelativeLayout.LayoutParams.MATCH_PARENT;
	private final int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private Context context = null;
	private ScreenInfo screenInfo = null;
	private float density = 0;
	private int screenWidth = 0;
	public boolean redFrame = false;
	private int columnNum = 0;
	/**
	 * Cell height in dp; it is multiplied by density wherever a pixel height is needed.
	 */
	private int stampMenuHeight = 60;//dp指定
	private int rowNum = 2;
	private int pageCount = 0;
	private LinearLayout pageIndicator = null;
	private  RelativeLayout overlay = null;
	private RelativeLayout.LayoutParams layoutParams = null;
	public BitmapCallback tapListener = null;
	private int viewType = 2;
	private String dirName = null;
	private int fileIndex = -1;
	/**
	 * Kept scroll position, -1 until something sets it; setCurrentCell and setPageIndex also store
	 * their index here.
	 */
	private int curScrollX = -1;
	public StampGridView stampGrid = null;
	public boolean cellFrame = true;
	private boolean filterReady = true;
	/**
	 * Cleared when a tap is forwarded in a non-grid view; taps that arrive while it is false are
	 * dropped.
	 */
	public boolean slideReady = true;
	/** ヒント表示バー */
	public MessageBar messageBar = null;

	public void refreshGrid() {
		if(stampGrid != null) {
			stampGrid.refresh();
		}
	}

	/**
	 * Example: 60 dp cells at density 2 with two rows give 240 px. With more than one page, the 15
	 * dp dot strip adds 30 px, for 270.
	 */
	public int getSlideMenuHeight() {
		int cellHeight = (int) (stampMenuHeight * density);
		int totalHeight = cellHeight * rowNum;
		if(this.pageCount > 1) {
			return totalHeight + (int)(15*density);
		}else {
			return totalHeight;
		}
	}



	public void setOverlayVisibility(int visibility) {
		if(overlay != null) {
			overlay.setVisibility(visibility);
		}
	}

	public void selectCell(int dirIndex, int fileIndex) {
		stampGrid.selectCell(dirIndex, fileIndex);
	}

	public void dispatchBitmap(Bitmap bitmap, int scrollX, int index) {
		// The grid forwards every tap and records its index and scroll position. Other view types
		// forward a tap only when slideReady is set, and clear it before forwarding.
		if(this.viewType == 2) {
			fileIndex = index;
			curScrollX = scrollX;
			tapListener.onBitmapReady(bitmap, scrollX, index);
		}else {
			if(slideReady) {
				delayReady();
				tapListener.onBitmapReady(bitmap, scrollX, index);
			}
		}
	}

	public int getCurScrollX() {
		return curScrollX;
	}

	private void delayReady() {
		slideReady = false;
		// new Handler() binds to the calling thread's looper, so this has to run on a looper
		// thread such as the UI thread. EnableSlideRunnable runs 500 ms later.
		Handler h = new Handler();
		EnableSlideRunnable r = new EnableSlideRunnable(this);
		h.postDelayed(r, 500);
	}

	public String getDirName() {
		return dirName;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public boolean getFilterReady() {
		return filterReady;
	}

	public HorizontalSlideMenu(Context context) {
		super(context);
		this.initContext(context);
	}

	public HorizontalSlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initContext(context);
	}

	private void initContext(Context context) {
		this.context = context;
		this.screenInfo = new ScreenInfo(this.context);
		this.density = screenInfo.getDensity();
		this.screenWidth = screenInfo.getScreenWidth();
		this.setBackgroundColor(Color.WHITE);
		this.messageBar = new MessageBar(this.context, this);
	}

	/**
	 * Drops the grid, the listener and the page state; the caller removes the views.
	 */
	public void release() {
		this.stampGrid = null;
		this.tapListener = null;
		this.overlay = null;
		this.pageIndicator = null;
		this.pageCount = 0;
	}

	/**
	 * Resets the kept scroll position before a new list is loaded.
	 */
	public void setPageIndex(int index) {
		this.curScrollX = index;
	}

	public void setItems(ArrayList itemList, ArrayList dirNameList) {
		// A column count of 0 means fitting 90 dp cells across the screen, rounding up: a 1080 px
		// screen at density 3 gives 1080 / 270 = 4 columns.
		if(this.columnNum == 0) {
			this.columnNum =
				(int) Math.ceil((float)this.screenWidth / (90 * this.density));
		}
		int itemsPerPage = this.columnNum * rowNum;
		int itemCount = itemList.size();
		// Example: 4 columns by 2 rows is 8 per page. 19 items give 2 full pages plus 3 left over,
		// so 3 pages with 3 items on the last. 16 items give 2 pages with a full last page, and an
		// empty list gives 0 pages.
		this.pageCount = itemCount / itemsPerPage;
		int itemsLastPage = itemCount % itemsPerPage;
		if(itemsLastPage != 0){
			this.pageCount ++;
		}else{
			itemsLastPage = itemsPerPage;
		}
		// Integer division, so up to columnNum - 1 pixels at the right edge stay uncovered.
		int cellWidth = this.screenWidth / this.columnNum;
		int cellHeight = (int) (stampMenuHeight * density);
		int totalHeight = cellHeight * rowNum;
		this.layoutParams = this.createLayoutParams(matchParent,
			totalHeight);
		RelativeLayout stampLayout = new RelativeLayout(this.context);
		this.addView(stampLayout, this.layoutParams);

		// A viewType other than 1 or 2 adds no content, only the overlay.
		if(this.viewType == 2) {
			this.setOrientation(VERTICAL);
			this.stampGrid = new StampGridView(this.context);
			this.stampGrid.setItems(itemList, dirNameList, cellWidth, cellHeight,
				this.cellFrame);
			stampLayout.addView(this.stampGrid, this.layoutParams);
		}else if(this.viewType == 1){
			this.setOrientation(VERTICAL);
			StampPagerView lazyPager = new StampPagerView(this.context);
			lazyPager.setStampItems(itemList, this.columnNum, this.pageCount,
				itemsPerPage, itemsLastPage, cellWidth, cellHeight);
			stampLayout.addView(lazyPager, this.layoutParams);
		}

		//オーバーレイ重ねる
		this.overlay = new RelativeLayout(this.context);
		// Half-transparent black, hidden until setOverlayVisibility shows it, with a spinner
		// centred in it.
		this.overlay.setBackgroundColor(Color.argb(125, 0, 0, 0));
		this.overlay.setVisibility(View.GONE);
		stampLayout.addView(this.overlay, this.layoutParams);
		ProgressBar bar = new ProgressBar(this.context, null,
			android.R.attr.progressBarStyle);
		this.layoutParams = this.createLayoutParams(wrapContent, wrapContent);
		this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.overlay.addView(bar, this.layoutParams);

		// The dot strip and pageIndicator are built only with two or more pages; otherwise
		// pageIndicator stays null.
		if(this.pageCount > 1){
			RelativeLayout pageCover = new RelativeLayout(this.context);
			int indictorHeight = (int)(15*this.density);
			this.layoutParams = createLayoutParams(matchParent,
				indictorHeight);
			pageCover.setBackgroundColor(Color.BLACK);
			this.addView(pageCover, this.layoutParams);
			this.pageIndicator = new LinearLayout(this.context);
			this.pageIndicator.setOrientation(HORIZONTAL);
			this.layoutParams = this.createLayoutParams(wrapContent,
				wrapContent);
			this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			pageCover.addView(this.pageIndicator, this.layoutParams);
			this.addPageIndicators();
		}
	}

	private void addPageIndicators(){
		// One 15 dp wide cell per page holding a centred dot; the first page starts lit.
		for (int i = 0; i < this.pageCount; i++){
			ImageView itemIcon = new ImageView(this.context);
			RelativeLayout indicatorCell =
				new RelativeLayout(this.context);
			int indicatorHeight = (int)(15*this.density);
			this.layoutParams = this.createLayoutParams(indicatorHeight,
				wrapContent);
			this.pageIndicator.addView(indicatorCell, this.layoutParams);
			if (i == 0){
				itemIcon.setImageResource(R.drawable.page_on);
			}else{
				itemIcon.setImageResource(R.drawable.page_off);
			}
			this.layoutParams = createLayoutParams(wrapContent,
				wrapContent);
			this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			indicatorCell.addView(itemIcon, this.layoutParams);
		}
	}

	/**
	 * pageNum counts from 1: pageNum 1 lights the dot at index 0 and dims all the others.
	 */
	public void setCurrentPage(int pageNum){
		for (int i = 0; i < this.pageCount; i++){
			RelativeLayout indicatorParent =
				(RelativeLayout) this.pageIndicator.getChildAt(i);
			ImageView indicatorItem =
				(ImageView) indicatorParent.getChildAt(0);
			if (i == (pageNum - 1)){
				indicatorItem.setImageResource(R.drawable.page_on);
			}else{
				indicatorItem.setImageResource(R.drawable.page_off);
			}
		}
	}

	/**
	 * stampGrid is built only by setItems in grid view, so setItems must already have run with
	 * viewType 2.
	 */
	public void setCurrentCell(int dirIndex, int fileIndex){
		this.fileIndex = fileIndex;
		this.curScrollX = dirIndex;
		this.stampGrid.setCurrentCell(dirIndex, fileIndex);
	}

	public void setColumnNum(int num){
		this.columnNum = num;
	}

	public void setRowNum(int num){
		this.rowNum = num;
	}

	private RelativeLayout.LayoutParams createLayoutParams(int width,
		int height){
		return new RelativeLayout.LayoutParams(width, height);
	}

	public void setTapListener(BitmapCallback listener){
		this.tapListener = listener;
	}

	public void setViewType(int viewType){
		this.viewType = viewType;
	}

	public void setRedFrame(boolean flag) {
		this.redFrame = flag;
	}

	public void setCellFrame(boolean flag) {
		this.cellFrame = flag;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public void setFilterReady(boolean flag) {
		this.filterReady = flag;
	}

	public void setSlideBackground(int color) {
		this.setBackgroundColor(color);
	}

	public void setStampMenuHeight(int height) {
		this.stampMenuHeight = height;
	}
}
