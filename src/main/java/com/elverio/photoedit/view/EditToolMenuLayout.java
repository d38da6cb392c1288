/*
 * Fills the shared scroll menu with the photo editor's menus: icon rows for tools, upload and
 * shapes, color and opacity circles, effect previews, text categories, and stamp, frame and light
 * thumbnails. Each show or load method first hands its content to ScrollMenuLayout through
 * setIcons, setBitmaps, setTexts or setTags, then calls setUI to rebuild the cells. Thumbnail
 * lists are requested from a PhotoEditLoader, whose result callbacks repeat that same
 * set-then-setUI sequence. Without a StampLoader the loader is never created and the tool row uses
 * the off icons.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.BitmapHelper;
import com.elverio.photoedit.loader.ColorMatrixFactory;
import com.elverio.photoedit.loader.PhotoEditLoader;
import com.elverio.photoedit.loader.StampLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class EditToolMenuLayout extends ScrollMenuLayout {

	/**
	 * Colors shown by showColorMenu, one cell per entry, in this order.
	 */
	public static final int[] colorPalette = {
		
		Color.rgb(0xff, 0xff, 0xff) ,Color.rgb(0, 0, 0) ,///ホワイト、ブラック
		
		Color.rgb(0xe7, 0x4c, 0x3c) ,Color.rgb(0xfd, 0xaa, 0x5c) ,
		Color.rgb(0xfe, 0xf2, 0xb8) ,Color.rgb(0x1a, 0xbc, 0x9c) ,///イエロー、アクア
		Color.rgb(0x2e, 0xcc, 0x71) ,Color.rgb(0x99, 0xff, 0xff) ,///グリーン、シアン
		Color.rgb(0x34, 0x98, 0xdb) ,Color.rgb(0x9b, 0x59, 0xb6) ,///ブルー、パープル
		Color.rgb(0x34, 0x49, 0x5e) ,///ダークネイビー，
		Color.rgb(0xf5, 0xa7, 0xd0), ///ピンク
		Color.rgb(0xd5, 0x83, 0xec), ///レッドパープル
		
		Color.rgb(0xe6, 0x00, 0x12) ,Color.rgb(0xf3, 0x98, 0x00) ,
		Color.rgb(0xff, 0xff, 0x00) ,Color.rgb(0x00, 0xff, 0x64) ,
		Color.rgb(0x8f, 0xc3, 0x1f) ,Color.rgb(0x00, 0x99, 0x44) ,
		Color.rgb(0x00, 0xb4, 0xff) ,Color.rgb(0x00, 0x68, 0xb7) ,
		Color.rgb(0x1d, 0x20, 0x88) ,///ダークブルー，
		Color.rgb(0x92, 0x07, 0x83) ,Color.rgb(0xe4, 0x00, 0x7f), ///レッドパープル、ピンク
		Color.rgb(0xe5, 0x00, 0x4f) ,Color.rgb(0xdc, 0xdc, 0xdc) ,///ピンク、スノーホワイト
		Color.rgb(0x7f, 0x87, 0x8f) ,Color.rgb(0x98, 0x59, 0x24)///チャコールグレー、ブロンズ
		
	};
	
	/**
	 * Values turned into stroked circles by showOpacityMenu, one cell each.
	 */
	public static final int[] opacityLevels = {5, 10, 15, 20, 25, 30};
	
	private StampLoader session = null;
	ArrayList effectBitmaps = null;
	private PhotoEditLoader imageLoader = null;
	/**
	 * False when the constructor got no StampLoader; then imageLoader stays null and showToolMenu
	 * picks the off icon set.
	 */
	private boolean hasSession = true;
	
	   
	/**
	 * Normal and pressed arrays are indexed by cell position in updatePressedIcon, so each pair
	 * must keep the same order and length.
	 */
	int[] toolIcons = {
			R.drawable.icon_rotation_reversal,
			R.drawable.icon_cut,
			R.drawable.icon_write,
			R.drawable.icon_effect, 
			R.drawable.icon_stamp, 
			R.drawable.icon_frame,
			R.drawable.icon_light,
			R.drawable.icon_adjustment,
			R.drawable.icon_reset};

	int[] toolIconsPressed = {
			R.drawable.icon_rotation_reversal_b, 
			R.drawable.icon_cut_b,
			R.drawable.icon_write_b,
			R.drawable.icon_effect_b, 
			R.drawable.icon_stamp_b, 
			R.drawable.icon_frame_b,
			R.drawable.icon_light_b,
			R.drawable.icon_adjustment_b,
			R.drawable.icon_reset_b};
	
	/**
	 * Used without a session: the stamp, frame and light entries show off images, and
	 * toolIconsOffPressed repeats those same images, so those three cells look unchanged when
	 * pressed.
	 */
	int[] toolIconsOff = {
			R.drawable.icon_rotation_reversal, 
			R.drawable.icon_cut,
			R.drawable.icon_write,
			R.drawable.icon_effect,
			R.drawable.icon_stamp_off, 
			R.drawable.icon_frame_off,
			R.drawable.icon_light_off,
			R.drawable.icon_adjustment,
			R.drawable.icon_reset};
	
	int[] toolIconsOffPressed = {
			R.drawable.icon_rotation_reversal_b, 
			R.drawable.icon_cut_b,
			R.drawable.icon_write_b,
			R.drawable.icon_effect_b,
			R.drawable.icon_stamp_off, 
			R.drawable.icon_frame_off,
			R.drawable.icon_light_off,
			R.drawable.icon_adjustment_b,
			R.drawable.icon_reset_b};
	
	/**
	 * Passed with a null pressed array, so press images must stay off while this menu is shown.
	 */
	int[] uploadIcons = {
			R.drawable.selector_rotate_upload,
			R.drawable.selector_reverse_upload};
	
	int[] shapeIcons = {R.drawable.icon_square, R.drawable.icon_rectangle, R.drawable.icon_round};
	int[] shapeIconsPressed = {R.drawable.icon_square_b, R.drawable.icon_rectangle_b, R.drawable.icon_round_b};
	
	public EditToolMenuLayout(Context context, StampLoader session) {
		super(context);
		this.session = session;
		if(this.session == null){
			hasSession = false;
		}else{
			imageLoader = new PhotoEditLoader(this.context, session);
		}
	}

	/**
	 * Returns one preview per matrix: the scaled, rounded source itself at index 0 and, for each
	 * later matrix, a copy with that matrix applied. Bitmaps from the previous call are recycled
	 * first, so lists handed out earlier must no longer be on screen.
	 */
	private ArrayList buildEffectBitmaps(Bitmap source, ArrayList colorMatrixes){
		
		recycleEffectBitmaps();
		
		BitmapHelper helper = new BitmapHelper();

        // The thumbnail box is 100 density-scaled units square; at density 2.0 the source is fit
        // into 200 by 200 pixels.
        int tW = (int)(100f * density);
        source = helper.scaleToFit(source, tW, tW);
        source = helper.makeRounded(source, 2);
        effectBitmaps = new ArrayList();
        effectBitmaps.add(source);
        
        // the first matrix belongs to the untouched thumbnail
        for(int i = 1; i < colorMatrixes.size(); i++){
        	// A mutable copy is needed because the matrix is applied to the bitmap itself.
        	Bitmap tmp = source.copy(Bitmap.Config.ARGB_8888, true);
        	helper.applyColorMatrix(tmp, (ColorMatrix)colorMatrixes.get(i));
        	effectBitmaps.add(tmp);
        }
        
        return effectBitmaps;
	}
	
	private void recycleEffectBitmaps(){

        if(effectBitmaps != null){
	        int n = effectBitmaps.size();
	        // Walks from the end so each remove leaves the remaining indices unchanged; the list
	        // ends empty.
	        for(int i = n; i > 0; i--){
	        	((Bitmap)effectBitmaps.get(i - 1)).recycle();
	        	effectBitmaps.remove(i - 1);
	        }
        }
        
	}
	
	/**
	 * Builds icons.length + 2 bitmaps: one circle per entry, wrapped by the same eraser image at
	 * the first and last positions; showColorMenu passes the color palette here.
	 */
	protected ArrayList loadIconBitmaps(int[] icons){
		
		BitmapHelper helper = new BitmapHelper(context);

		ArrayList bitmaps = new ArrayList();
		
		Bitmap start = BitmapFactory.decodeResource(getResources(), R.drawable.icon_w_eraser2);
		bitmaps.add(start);
		
		int n = icons.length;
		for(int i = 0; i < n; i++){
			Bitmap icon = helper.createCircle(icons[i], PhotoEditView.COLOR_DARK, 30, 28);
			bitmaps.add(icon);
		}

		Bitmap end = BitmapFactory.decodeResource(getResources(), R.drawable.icon_w_eraser2);
		bitmaps.add(end);
		
		return bitmaps;
	}

	/**
	 * Shows the stamp categories as text cells encoded "name##category", where name is the display
	 * name looked up by category key. The first category becomes selectedText and is reported to
	 * the listener before the cells are built. Needs imageLoader, which exists only with a
	 * session.
	 */
	public boolean loadTextMenu(TextSelectListener listener){
		
		this.textListener = listener;
		ArrayList categories = imageLoader.getStampCategories();
		HashMap categoryNames = imageLoader.getStampNames();
		
		int n = categories.size();
		String[] categoryData = new String[n];
		for(int i = 0; i < n; i++){
			String c = (String)categories.get(i);
			String cName = (String)categoryNames.get(c);
			categoryData[i] = cName + "##" + c;
			if(i == 0){
				selectedText = c;
				this.textListener.onTextSelected(c);
			}
		}
		
		this.setTexts(categoryData);
		setUI(categoryData);
		setScrollBarEnabled(false);

		return true;
	}

	/**
	 * Resets the loader's counters, then requests the category's stamps; StampResultCallback fills
	 * the menu and notifies listener. Returns the loader's result.
	 */
	public boolean searchThumbnails(String category, CellSelectListener listener){
		
		imageLoader.resetCounters();
		return imageLoader.loadStampCategory(category, new StampResultCallback(this, listener));
	}
	
	/**
	 * One stroked circle per value; showOpacityMenu feeds opacityLevels in, so each value lands in
	 * createStrokedCircle's fourth argument.
	 */
	protected ArrayList buildColorBitmaps(int[] colors){
		
		BitmapHelper helper = new BitmapHelper(context);

		ArrayList bitmaps = new ArrayList();
		
		int n = colors.length;
		for(int i = 0; i < n; i++){
			Bitmap icon = helper.createStrokedCircle(Color.GRAY, PhotoEditView.COLOR_DARK, 44, colors[i], 2);
			bitmaps.add(icon);
		}

		return bitmaps;
	}
	
	/**
	 * Rebuilds the tool row with the on or off icon set according to hasSession.
	 */
	public void showToolMenu(){
		
		if(hasSession == true){
			this.setIcons(toolIcons, toolIconsPressed);
			setUI(toolIcons);
		}else{
			this.setIcons(toolIconsOff, toolIconsOffPressed);
			setUI(toolIconsOff);
		}
	}

	public void showUploadMenu(){
		this.setIcons(uploadIcons, null);
		setUI(uploadIcons);
	}
	
	public void showShapeMenu(){
		this.setIcons(shapeIcons, shapeIconsPressed);
		setUI(shapeIcons);
	}
	
	public void showColorMenu(){
		ArrayList bitmaps = loadIconBitmaps(colorPalette);
		this.setBitmaps(bitmaps);
		setUI(bitmaps);
		setScrollBarEnabled(false);
	}
	
	public void showOpacityMenu(){
		ArrayList bitmaps = buildColorBitmaps(opacityLevels);
		this.setBitmaps(bitmaps);
		setUI(bitmaps);
		setScrollBarEnabled(false);
	}
	
	/**
	 * Requests all light thumbnails; LightResultCallback shows them with their tags.
	 */
	public boolean loadSources(){

		return imageLoader.loadAllLightThumbnails(new LightResultCallback(this));
	}
	
	/**
	 * Counters are reset before the frame request, as in searchThumbnails; FrameResultCallback
	 * shows the result.
	 */
	public boolean loadSecondarySources(){

		imageLoader.resetCounters();
		return imageLoader.loadAllFrameThumbnails(new FrameResultCallback(this));
	}

	/**
	 * Builds sixteen effect previews from source. The matrices double as cell tags, so cell i
	 * carries the ColorMatrix that produced preview i, and index 0 is the no-effect matrix that
	 * goes with the untouched thumbnail.
	 */
	public void setEffectScroll(Bitmap source){

		ArrayList mtrxs = new ArrayList();
		ColorMatrixFactory factory = new ColorMatrixFactory();
		
		mtrxs.add(factory.noEffect());
		mtrxs.add(factory.monochrome());
		mtrxs.add(factory.sepia());
		mtrxs.add(factory.negative());
		mtrxs.add(factory.contrast(-0.4f));
		mtrxs.add(factory.contrast(-0.2f));
		mtrxs.add(factory.contrast(0.2f));
		mtrxs.add(factory.contrast(0.4f));
		mtrxs.add(factory.warmTone(40f));
		mtrxs.add(factory.warmTone(30f));
		mtrxs.add(factory.warmTone(20f));
		mtrxs.add(factory.warmTone(10f));
		mtrxs.add(factory.coolTone(40f));
		mtrxs.add(factory.coolTone(35f));
		mtrxs.add(factory.coolTone(30f));
		mtrxs.add(factory.coolTone(25f));
		
		ArrayList bitmaps = buildEffectBitmaps(source, mtrxs);
		setBitmaps(bitmaps);
		setTags(mtrxs);
		setUI(bitmaps);
		setScrollBarEnabled(true);
	}

}
