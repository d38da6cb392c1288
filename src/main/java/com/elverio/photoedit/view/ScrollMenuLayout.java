/*
 * Horizontal menu of cells holding icons, bitmaps or text labels. Callers first store content and
 * its kind through setIcons, setBitmaps or setTexts, plus optional setTags, then call setUI, which
 * inflates the menu layout, sizes the cells and builds one clickable cell per item. Cell ids equal
 * item positions, which CellClickListener reports to the CellSelectListener and updatePressedIcon
 * uses to index the icon arrays. Cells share the screen width when they fit; otherwise the row
 * scrolls and a guide arrow may show.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.ScreenInfo;

import java.text.Normalizer;
import java.util.ArrayList;

public class ScrollMenuLayout extends RelativeLayout{

	ArrayList bitmaps = null;
	String[] texts = null;
	String[] guideTexts = null;
	ArrayList tags = null;
	int[] normalIcons;
	int[] pressedIcons;

	protected Context context = null;
	protected float density = 0;
	protected int screenWidth = 0;
	public CellSelectListener listener = null;
	public TextSelectListener textListener = null;
	/**
	 * Heights are in density-independent units; applySizes replaces menuHeight with its pixel
	 * value, while itemHeight is scaled by density at each use.
	 */
	private int menuHeight = 120;
	private int itemHeight = 60;
	private int guideArrowHeight = 0;
	/**
	 * Cell width as a multiple of the scaled item height when the row scrolls.
	 */
	private float cellAdjust = 1.5f;
	/**
	 * Set by setScroll when the total cell width exceeds the screen; read by MenuScrollListener.
	 */
	boolean scrollable = false;
	boolean pressImageEnabled = false;
	boolean guideArrowOn = true;
	private int cellWidth = 0;

	/**
	 * Selects which array setScroll counts and how populateItems renders cells; starts as BITMAP.
	 */
	protected int contentType = 1;
	private static final int TEXT = 5;
	private static final int BITMAP = 1;
	private static final int PRESS_IMAGE = 2;
	private static final int IMAGE = 3;
	private static final int PRESS_TEXT = 4;
	private static final int GUIDE = 6;
	protected LayoutInflater inflater = null;
	protected String selectedText = "";

	public ScrollMenuLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Each call inflates a fresh scrollmenu layout and adds it pinned to the bottom edge.
	 */
	private void addMenuLayout(){

		LayoutInflater inflate = LayoutInflater.from(context);
	    RelativeLayout menu = (RelativeLayout)inflate.inflate(R.layout.scrollmenu, null);
	    RelativeLayout.LayoutParams layout_menu = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layout_menu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    addView(menu, layout_menu);
		
	}
	
    private void setScrollGuideArrowHeight(int guideArrowHeight){
    	ImageView iv = (ImageView)findViewById(R.id.shosai);
		RelativeLayout.LayoutParams layout_iv = (RelativeLayout.LayoutParams)iv.getLayoutParams();
		layout_iv.height = guideArrowHeight;
		// Keeps a 32:88 width-to-height ratio; a 240 pixel height gives 240 * 32 / 88 = 87 pixels
		// of width.
		layout_iv.width = guideArrowHeight * 32 / 88;
		layout_iv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iv.setLayoutParams(layout_iv);
    }
	
	public RelativeLayout.LayoutParams createLayoutParams(int width, int height){
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
		return lParams;
	}
	
	public void applySizes(){
		
		// guideArrowHeight stays 0 unless changed, so the arrow falls back to the full menu height
		// below.
		menuHeight = (int) (menuHeight * density);
		guideArrowHeight = (int) (guideArrowHeight * density);

        ///スクロールメニューのサイズ変更
		RelativeLayout scrollCon = (RelativeLayout)findViewById(R.id.scroll_item_con);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)scrollCon.getLayoutParams();
		layoutParams.height = menuHeight;
		scrollCon.setLayoutParams(layoutParams);
		
		///ガイド矢印のサイズ変更
		if(guideArrowHeight != 0){
			setScrollGuideArrowHeight(guideArrowHeight);
		}else{
			setScrollGuideArrowHeight(menuHeight);
		}
		
	}
	
	/**
	 * Only when press images are on: the cell whose index equals pos gets its pressed icon, all
	 * others revert to normal. Expects each cell's ImageView at child 0.
	 */
	protected void updatePressedIcon(int pos, View view){
		if(pressImageEnabled){
			LinearLayout originalItemCon = (LinearLayout)findViewById(R.id.item_container);
			int n = normalIcons.length;
			for(int i = 0; i < n; i++){
				RelativeLayout st = (RelativeLayout)originalItemCon.getChildAt(i);
				ImageView iIcon = (ImageView)st.getChildAt(0);
				if(i == pos){
					iIcon.setImageResource(pressedIcons[i]);
				}else{
					iIcon.setImageResource(normalIcons[i]);
				}
			}
		}
	}
	
  public void init(Context context){
		
	  this.context = context;
	  ScreenInfo scrInfo = new ScreenInfo(this.context);
	  density = scrInfo.getDensity();
	  screenWidth = scrInfo.getScreenWidth();
      inflater = LayoutInflater.from(this.context);
	}
  
   /**
    * Sizes the item container to n cells of the given width, then builds each cell according to
    * contentType. Each cell gets id i and a CellClickListener, which is how clicks report
    * positions. arrays must hold at least n items of the type matching contentType.
    */
   protected void populateItems(Object arrays, int width, int n){

		cellWidth = width;
	  	LinearLayout originalItemCon = (LinearLayout)findViewById(R.id.item_container);
	  	ViewGroup.LayoutParams origLayoutParams = originalItemCon.getLayoutParams();
	  	origLayoutParams.width = cellWidth * n;
		origLayoutParams.height = (int)(itemHeight * density);
		originalItemCon.setLayoutParams(origLayoutParams);
						
		for(int i = 0; i < n; i++){
			
			RelativeLayout stamp = new RelativeLayout(context);
			stamp.setGravity(Gravity.CENTER);

			LayoutParams layoutParams = createLayoutParams(cellWidth, (int) (itemHeight * density));
			originalItemCon.addView(stamp, layoutParams);
			
			switch(contentType){
			
			case BITMAP:
				ImageView icon = new ImageView(context);
				Bitmap bm = ((ArrayList<Bitmap>)arrays).get(i);
				icon.setImageBitmap(bm);
				icon.setAdjustViewBounds(true);
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

				if(tags != null){
					stamp.setTag(tags.get(i));
				}
				
				// Width keeps the bitmap's aspect at the scaled item height: a 200x100 bitmap with
				// adjH 120 becomes 240 wide.
				int imageW = bm.getWidth();
				int imageH = bm.getHeight();
				int adjH = (int) (itemHeight * density);
				LayoutParams imageParams = createLayoutParams(imageW * adjH / imageH, adjH);
				((LayoutParams)imageParams).addRule(RelativeLayout.CENTER_IN_PARENT);
				stamp.addView(icon, imageParams);
				
				break;
				
			case IMAGE:
				ImageView iIcon = new ImageView(context);
				iIcon.setAdjustViewBounds(true);
				iIcon.setImageResource(((int[])arrays)[i]);
				LayoutParams layout_iIcon = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (itemHeight * density));
				stamp.addView(iIcon, layout_iIcon);
				
				break;
				
			case TEXT:
				TextView text = new TextView(context);
				String textSrc = ((String[])arrays)[i];
				// each entry is "label##tag"
				String[] me = textSrc.split("##");
				textSrc = me[0];
				// The tag is the part after the first "##"; an entry without "##" has no second
				// part and throws ArrayIndexOutOfBoundsException.
				stamp.setTag(textSrc.length() >= 0 ? ((String[])arrays)[i].split("##")[1] : null);
				textSrc = Normalizer.normalize(textSrc, Normalizer.Form.NFC);
				text.setText(textSrc);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.WHITE);
				LayoutParams layout_text = createLayoutParams((int)((float)cellWidth * density), (int)(itemHeight * density));
				layout_text.addRule(RelativeLayout.CENTER_IN_PARENT);
				stamp.addView(text, layout_text);
				// The first text cell starts highlighted, matching the category loadTextMenu
				// selects first.
				if(i == 0){
					stamp.setBackgroundColor(PhotoEditView.COLOR_ACCENT);
				}
				break;				
			}

			stamp.setId(i);
			stamp.setOnClickListener(new CellClickListener(this, stamp));
		}
	}
	
	public void setScrollBarEnabled(boolean enabled){
		UIImageScrollView isv = (UIImageScrollView)findViewById(R.id.scroll);
		isv.setHorizontalScrollBarEnabled(enabled);
	}
	
    /**
     * pressedIcons may be null only while press images stay off, because updatePressedIcon indexes
     * it.
     */
    protected void setIcons(int[] icons, int[] pressedIcons){
    	setType(IMAGE);
    	this.normalIcons = icons;
    	this.pressedIcons = pressedIcons;
    }
    
	public int getItemHeight(){
		return (int)(itemHeight * density);
	}

	protected void setBitmaps(ArrayList bitmaps){
		setType(BITMAP);
		this.bitmaps = bitmaps;
	}
	
	public void setCellAdjust(float cellAdjust){
		this.cellAdjust = cellAdjust;
	}

	
	/**
	 * With the guide arrow switched off it is hidden whatever visibility is asked for.
	 */
	public void setDetailVisibility(int visibility){

		ImageView im = (ImageView)findViewById(R.id.shosai);
		if(guideArrowOn == false){
			im.setVisibility(ImageView.GONE);
		}else{
			im.setVisibility(visibility);
		}

	}
	
	public void setGuideArrowOn(boolean enabled){
		guideArrowOn = enabled;
	}
	
	protected void setGuideTexts(String[] guideTexts){
		setType(GUIDE);
		this.guideTexts = guideTexts;
	}
	
	public void setListener(CellSelectListener listener){
		this.listener = listener;
	}
	
	public void setMenuH(int h){
		menuHeight = h;
	}
	
	public void setMenuItemH(int h){
		itemHeight = h;
	}
	
	public void setPressImageOn(boolean enabled){
		pressImageEnabled = enabled;
	}
	
	/**
	 * Counts cells for the current content kind, decides whether the row overflows the screen,
	 * sizes cells and passes the widths to the scroll view. Kinds without a case here leave n at
	 * 0.
	 */
	protected void setScroll(Object arrays){

		int n = 0;
		switch(contentType){
		case BITMAP:
			n = bitmaps.size();
			break;
		case PRESS_IMAGE:
			n = bitmaps.size();
			break;
		case IMAGE:
			n = normalIcons.length;
			break;
		case PRESS_TEXT:
			n = normalIcons.length;
			break;
		case TEXT:
			n = texts.length;
			break;
		}

		// Example: item height 60 at density 2.0 is 120 px, times cellAdjust 1.5 gives 180 px;
		// nine cells need 1620 px, which on a 1080 px screen makes the row scrollable.
		int sw = (int)((float)getItemHeight() * cellAdjust);
		int scrollWidth = sw * n;
		scrollable = (scrollWidth > screenWidth)?true:false;
		if(scrollable == false){
			setDetailVisibility(ImageView.GONE);
		}else{
			setDetailVisibility((guideArrowOn)?View.VISIBLE:View.GONE);
		}
		
		// cells share the screen width when everything fits
		if(scrollable == false){
			// n must be above zero here, or this divides by zero; four cells on 1080 px get 270 px
			// each.
			sw = screenWidth / n;
		}
		
        this.populateItems(arrays, sw, n);

		UIImageScrollView isv = (UIImageScrollView)findViewById(R.id.scroll);
		isv.setCellWidth(sw);
		isv.setScreenWidth(screenWidth);
		isv.setScrollWidth(scrollWidth);
		// scrollWidth keeps the unstretched width even when cells were widened to fill the screen.
		isv.setListener(new MenuScrollListener(this));
	}

	protected void setTags(ArrayList tags) {
		this.tags = tags;
	}

	protected void setTexts(String[] texts){
		setType(TEXT);	
		this.texts = texts;
	}
	
	protected void setType(int contentType){
		
		// GUIDE keeps the current content kind and switches it to its guided variant
		if(contentType == GUIDE){
			if(this.contentType == BITMAP){
				this.contentType = PRESS_IMAGE;
			}else if(this.contentType == IMAGE){
				this.contentType = PRESS_TEXT;
			}
		}else{
			this.contentType = contentType;
		}
	}
	
	/**
	 * The layout must be inflated before setScroll looks up its views, and applySizes resizes them
	 * afterwards.
	 */
	public void setUI(Object arrays){
		addMenuLayout();
		setScroll(arrays);
		applySizes();
	}
	
}
