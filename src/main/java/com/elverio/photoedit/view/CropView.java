/*
 * Lets the user size a crop area over the preview and turns it into a bitmap. setObject builds a
 * new frame for the chosen shape, centred and half the view's size, and locks touch for 500 ms. It
 * also posts layoutHandles 200 ms later, so the four corner handles are placed from the frame's
 * laid-out bounds. onTouchEvent picks a handle or the frame on ACTION_DOWN; each ACTION_MOVE then
 * either drags the frame or resizes it around the opposite corner, keeping square and circle
 * frames square. cropBitmap scales the frame rectangle by a ratio into bitmap pixels and then
 * clears every child view.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.BitmapHelper;
import com.elverio.photoedit.loader.ScreenInfo;
import com.elverio.util.AppLog;

/**
 * 画像編集画面のトリミング部分の制御を行う。
 *
 */
public class CropView extends RelativeLayout{

	/**
	 * Shape codes for mode. mode starts at -1 until setObject or setMode sets one, and
	 * CropConfirmListener treats -1 as no crop chosen.
	 */
	static final int IMAGE_MODE_TETRAGON = 2;	// 四角形
	static final int IMAGE_MODE_CIRCLE = 3;	// 円
	static final int IMAGE_MODE_SQUARE = 4;	// 正方形

	public Context context = null;
	private float density = 0f;
	private int mode = -1;
	private RelativeLayout frameView = null;
	private ImageView topLeftHandle = null;
	private ImageView topRightHandle = null;
	private ImageView bottomLeftHandle = null;
	private ImageView bottomRightHandle = null;
	/**
	 * Handle edge in dp. Multiplied by density it gives the handle size in pixels, which is also
	 * the smallest side a corner drag may leave.
	 */
	private final int handleSize = 30;
	/**
	 * Region codes: hitHandle or hitFrame stores one in touchedRegion on ACTION_DOWN, and
	 * ACTION_MOVE picks its branch from it; touchNone makes moves do nothing.
	 */
	private final int touchNone = 0;
	private final int touchFrame = 1;
	private final int touchTopLeft = 2;
	private final int touchTopRight = 3;
	private final int touchBottomLeft = 4;
	private final int touchBottomRight = 5;
	private int touchedRegion = 0;
    /**
     * Previous touch point, updated after every handled event, so each move delta counts from the
     * last event, not from where the gesture began.
     */
    private int downX;
    private int downY;
    /**
     * Frame edges captured on ACTION_DOWN; corner drags keep the opposite edges pinned to these
     * values for the whole gesture.
     */
    int frameRight = 0;
    int frameBottom = 0;
    int frameLeft = 0;
    int frameTop = 0;
    /**
     * Cleared by setObject and set again by EnableTouchTask; while false, onTouchEvent consumes
     * events without acting on them.
     */
    boolean touchEnabled = true;
    
    /**
     * コンストラクタでメンバ変数の初期化を行なう。
     */
	public CropView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * トリミング範囲の四隅に矢印を配置する。
	 */
	final void layoutHandles(){
		// Each handle is centred on a corner by shifting it up and left by half its size. Example:
		// density 2 gives 60 px handles, so a frame at left 100, top 200, width 300 puts the
		// top-left handle at margins (70, 170) and the top-right one at (370, 170). It reads the
		// frame's laid-out bounds, so it only works after a layout pass.
		int topMargin = frameView.getTop() - (int)(density * handleSize) / 2;
		int topLeftMargin = frameView.getLeft() - (int)(density * handleSize) / 2;
		int bottomMargin = topMargin + frameView.getHeight();
		int rightMargin = topLeftMargin + frameView.getWidth();
		RelativeLayout.LayoutParams params = createParams(
				(int)(density * handleSize), (int)(density * handleSize));
		
		params.setMargins(topLeftMargin, topMargin, 0, 0);
		addView(topLeftHandle, params);

		params = createParams(
				(int)(density * handleSize), (int)(density * handleSize));
		params.setMargins(topLeftMargin, bottomMargin, 0, 0);
		addView(bottomLeftHandle, params);
		
		params = createParams((int)(density * handleSize), 
				(int)(density * handleSize));
		params.setMargins(rightMargin, topMargin, 0, 0);
		addView(topRightHandle, params);
		
		params = createParams((int)(density * handleSize), 
				(int)(density * handleSize));
		params.setMargins(rightMargin, bottomMargin, 0, 0);
		addView(bottomRightHandle, params);
	}

	private void init(Context context){
		this.context = context;
		ScreenInfo screenInfo = new ScreenInfo(getContext());
		density = screenInfo.getDensity();
	}
	
	/**
	 * Inclusive bounds test. touchedRegion is reset first, so a miss leaves touchNone rather than
	 * a region from an earlier gesture.
	 */
	private boolean hitFrame(int x,int y){
		touchedRegion = touchNone;
		if (x < frameView.getLeft() || x > frameView.getRight() || 
				y < frameView.getTop() || y> frameView.getBottom()){
			return false;
		}else{
			touchedRegion = touchFrame;
			return true;
		}
	}
    
	/**
	 * Handles are tested in the order top-left, bottom-left, top-right, bottom-right, so where
	 * handles overlap on a small frame the first match wins.
	 */
	private boolean hitHandle(int x,int y){
		touchedRegion = touchNone;
		if (x >= topLeftHandle.getLeft() && x<= topLeftHandle.getRight() &&
				y >= topLeftHandle.getTop() && y <= topLeftHandle.getBottom()){
			touchedRegion = touchTopLeft;
		}else if (x >= bottomLeftHandle.getLeft() && x<= bottomLeftHandle.getRight() &&
				y >= bottomLeftHandle.getTop() && y <= bottomLeftHandle.getBottom()){
			touchedRegion = touchBottomLeft;
		}else if (x >= topRightHandle.getLeft() && x<= topRightHandle.getRight() &&
				y >= topRightHandle.getTop() && y <= topRightHandle.getBottom()){
			touchedRegion = touchTopRight;
		}else if (x >= bottomRightHandle.getLeft() && x<= bottomRightHandle.getRight() &&
				y >= bottomRightHandle.getTop() && y <= bottomRightHandle.getBottom()){
			touchedRegion = touchBottomRight;
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * x and y are the frame's intended top-left. A handle that would cross a view edge is clamped
	 * to that edge, while the handles on the opposite side stay centred on the frame's real edge.
	 * Example: with 60 px handles, x 10 and frame width 200, leftOffset is 20 and newX is 30. That
	 * puts the top-left handle at 0 and the top-right one at 180, centred on the real right edge
	 * at 210.
	 */
	private void updateHandles(int x,int y){
		int handleWidth = (int)(density * handleSize);
		int frameHeight = frameView.getHeight();
		int frameWidth = frameView.getWidth();
		
		int leftOffset = 0;
		int topOffset = 0;
		int rightOffset = 0;
		int bottomOffset = 0;
		int newX = x, newY = y;
		if (x < handleWidth / 2){
			leftOffset = handleWidth / 2 - x;
			newX = handleWidth / 2;
		}
		if (y < handleWidth / 2){
			topOffset = handleWidth / 2 - y;
			newY = handleWidth / 2;
		}
		if (newX + frameWidth + handleWidth / 2 > getWidth()){
			rightOffset = newX + frameWidth + handleWidth / 2 - getWidth(); 
			newX = getWidth() - frameWidth - handleWidth / 2;
		}
		if (newY + frameHeight + handleWidth / 2 > getHeight()){
			bottomOffset = newY + frameHeight + handleWidth / 2 - getHeight();
			newY = getHeight() - frameHeight - handleWidth / 2;
		}

		// When the frame overflows both the left and the right side, leftOffset is dropped so the
		// right handles sit flush at getWidth() minus the handle size.
		if (leftOffset != 0 && rightOffset != 0)
			leftOffset = 0;
		
		// topLeftHandleの表示更新
		RelativeLayout.LayoutParams param = createParams(
				(int)(density * handleSize), (int)(density * handleSize));
		
		// レイアウト座標の修正
		param.setMargins(newX - handleWidth / 2 + rightOffset, newY - handleWidth / 2 + bottomOffset, 0, 0);
		topLeftHandle.setLayoutParams(param);
		
		// bottomLeftHandleの表示更新
		param = (RelativeLayout.LayoutParams)(bottomLeftHandle.getLayoutParams());
		
		// レイアウト座標の修正
		param.setMargins(rightOffset + (newX - handleWidth / 2), newY + frameHeight - handleWidth / 2 - topOffset, 0, 0);
		bottomLeftHandle.setLayoutParams(param);
		
		// topRightHandleの表示更新
		param = (RelativeLayout.LayoutParams)(topRightHandle.getLayoutParams());
		
		// レイアウト座標の修正
		param.setMargins(newX + frameWidth - handleWidth / 2 - leftOffset, bottomOffset + (newY - handleWidth / 2), 0, 0);
		topRightHandle.setLayoutParams(param);
		
		// bottomRightHandleの表示更新
		param = (RelativeLayout.LayoutParams)(bottomRightHandle.getLayoutParams());
		
		// レイアウト座標の修正
		param.setMargins(newX + frameWidth - handleWidth / 2 - leftOffset, newY + frameHeight - handleWidth / 2 - topOffset, 0, 0);
		bottomRightHandle.setLayoutParams(param);
	}
	
	/**
	 * The frame's left, top, width and height are multiplied by ratio and truncated; square mode
	 * uses the scaled width as the height too. Example: ratio 2 and a 150 x 150 frame at (40, 60)
	 * cut 300 x 300 starting at (80, 120). The scaled rectangle must fit inside bitmap, or
	 * createBitmap throws.
	 */
	public Bitmap cropBitmap(Bitmap bitmap, float ratio){
		int[] trim = new int[]{(int)(frameView.getLeft() * ratio), 
				(int)(frameView.getTop() * ratio), 
				(int)(frameView.getWidth() * ratio),
				(int)(frameView.getHeight() * ratio)};
        
        Bitmap result = null;
        AppLog.debug(frameView.getLeft()+ "," + frameView.getTop() +"," + frameView.getWidth() + "," + frameView.getHeight() + "mTrim:" + trim[0] + "," +  trim[1] + "," +  trim[2] + "," +  trim[3]);   
    	AppLog.debug("トリミング画像生成:" + bitmap.getWidth() + "," + bitmap.getHeight() + "," + ratio);
        
        result = Bitmap.createBitmap(bitmap, (int)(frameView.getLeft() * ratio), (int)(frameView.getTop() * ratio), 
        		(int)(frameView.getWidth() * ratio),mode == IMAGE_MODE_SQUARE ?
        		(int)(frameView.getWidth() * ratio) : (int)(frameView.getHeight() * ratio), null, true);
        
		if (mode == IMAGE_MODE_CIRCLE){
			BitmapHelper bitmapLoader = new BitmapHelper();
			result = bitmapLoader.makeRounded(result, 1);
		}
        
        // The frame and handles are detached here, so the crop area is gone until setObject builds
        // a new one.
        removeAllViews();
        
        return result;
	}

	public RelativeLayout.LayoutParams createParams(int width, int height){
		return new RelativeLayout.LayoutParams(width, height);
	}
	
	/**
	 * Covers the frame and all four handles; CropConfirmListener hides them before capturing the
	 * preview.
	 */
	public void setFrameVisibility(int visible){
		frameView.setVisibility(visible);
		topLeftHandle.setVisibility(visible);
		bottomLeftHandle.setVisibility(visible);
		topRightHandle.setVisibility(visible);
		bottomRightHandle.setVisibility(visible);
	}
	
	/**
	 * Scales the frame the same way cropBitmap does and reports whether either side truncates to 0
	 * px. Example: a frame 3 px wide at ratio 0.3 gives width 0.
	 */
	public boolean isTooSmall(float ratio){
		int width = (int)(frameView.getWidth() * ratio);
		int height = (int)(frameView.getHeight() * ratio);
		
		return width == 0 || height == 0;
	}
	
	public int getMode(){
		return mode;
	}
	
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	if (touchEnabled == false)
    		return true;
    	
    	int currentX = (int)event.getX();
    	int currentY = (int)event.getY();
    	
    	// ビューの外側のタッチは無視する
    	if (currentX > getWidth() || currentY > getHeight() ||
    			currentX < 0 || currentY < 0){
    		return true;
    	}
    	
    	int newLeft, newTop;
        switch (event.getAction()) {
        // Edges are saved before hit-testing. Handles are tested before the frame, so a touch
        // where a handle overlaps the frame resizes it rather than moving it. A miss returns
        // without updating downX/downY and leaves touchedRegion at touchNone.
        case MotionEvent.ACTION_DOWN:
        	frameRight = frameView.getRight();
        	frameBottom = frameView.getBottom();
        	frameLeft = frameView.getLeft();
        	frameTop = frameView.getTop();
        	
        	if (hitHandle(currentX, currentY) || hitFrame(currentX, currentY)){
        		downX = currentX;
        		downY = currentY;
        	}else{
        		return true;
        	}
            break;
        // newLeft and newTop add the delta since the last event to the frame's current position
        // and are floored at 0. Right and bottom limits are applied in each branch.
        case MotionEvent.ACTION_MOVE:
            int movedX = currentX - downX;
            int movedY = currentY - downY;
            
            newLeft = frameView.getLeft() + movedX;
            newTop = frameView.getTop() + movedY;
            
            if (newLeft < 0)
            	newLeft = 0;
            if (newTop < 0)
            	newTop = 0;
                
            switch(touchedRegion){
            case touchFrame:
                // A frame drag keeps the frame's size and pushes it back so its right and bottom
                // edges stay inside the view.
                if (frameView.getWidth() + newLeft > getWidth()){
                	newLeft = getWidth() - frameView.getWidth() ;
                }
                if (frameView.getHeight() + newTop > getHeight()){
                	newTop = getHeight() - frameView.getHeight() ;
                }
                
    			// トリミングエリアの表示更新
        		RelativeLayout.LayoutParams param = createParams(
        				frameView.getWidth(), frameView.getHeight());
        		
        		// レイアウト座標の修正
        		param.setMargins(newLeft, newTop, 0, 0);
        		frameView.setLayoutParams(param);
        		
        		updateHandles(newLeft, newTop);
        		break;
        	case touchTopLeft:
        		// The drag is refused once the remaining width or height would fall below one
        		// handle size.
        		if (frameRight - currentX < (int)(density * handleSize) || 
        				frameBottom - currentY < (int)(density * handleSize))
        			return true;
        		
        		// Aligning to the parent's right and bottom, with margins measured from those
        		// edges, pins the bottom-right corner while the top-left corner moves.
        		if (mode == IMAGE_MODE_TETRAGON) {
	    			// トリミングエリアの表示更新
	        		param = createParams(frameRight - newLeft, frameBottom - newTop);
	        		param.addRule(ALIGN_PARENT_RIGHT);
	        		param.addRule(ALIGN_PARENT_BOTTOM);
	        		
	        		// レイアウト座標の修正
	        		
	        		param.setMargins(0, 0, getWidth() - frameRight, getHeight() - frameBottom);
	        		frameView.setLayoutParams(param);
	        		
	        		updateHandles(newLeft, newTop);
        		} else if (mode == IMAGE_MODE_SQUARE || mode == IMAGE_MODE_CIRCLE) {
        			// The side follows the larger drag distance and is capped by frameBottom and
        			// frameRight, so the frame stays inside the top and left edges. Example:
        			// frameRight 400, frameBottom 300 and a touch at (250, 200) give side 150, and
        			// the handles are laid out from (250, 150).
        			int frameSize = Math.max(frameRight - currentX, frameBottom - currentY);
        			
        			// 縦方向の上限
        			if (frameSize > frameBottom){
        				frameSize = frameBottom;
        			}
        			// 横方向の上限
        			if (frameSize > frameRight){
        				frameSize = frameRight;
        			}
        			
	    			// トリミングエリアの表示更新
        			param = createParams(frameSize, frameSize);
            		param.addRule(ALIGN_PARENT_RIGHT);
            		param.addRule(ALIGN_PARENT_BOTTOM);
            		
            		// レイアウト座標の修正
		    		AppLog.debug(currentX + ",0サイズ" + frameSize + "," + frameRight);

            		param.setMargins(0, 0, getWidth() - frameRight, getHeight() - frameBottom);
		    		frameView.setLayoutParams(param);
        			
                	updateHandles(frameRight - frameSize, frameBottom - frameSize);
        		}
        		
        		break;
        	// The top-right corner moves while left and bottom alignment pin the left and bottom
        	// edges.
        	case touchTopRight:
        		if (currentX - frameLeft < (int)(density * handleSize) || 
        				frameBottom - newTop < (int)(density * handleSize))
        			return true;

        		if (mode == IMAGE_MODE_TETRAGON) {
	    			// トリミングエリアの表示更新
	        		param = createParams(currentX - frameLeft, 
	        				frameBottom - newTop);
	        		param.addRule(ALIGN_PARENT_LEFT);
	        		param.addRule(ALIGN_PARENT_BOTTOM);
	        		
	        		// レイアウト座標の修正
	        		param.setMargins(frameLeft, 0, 0, getHeight() - frameBottom);
	        		frameView.setLayoutParams(param);
	        		
	            	updateHandles(frameLeft, newTop);
        		} else if (mode == IMAGE_MODE_SQUARE || mode == IMAGE_MODE_CIRCLE) {
        			int frameSize = Math.max(currentX - frameLeft, frameBottom - currentY);
        			
        			// 縦方向の上限
        			if (frameSize > frameBottom){
        				frameSize = frameBottom;
        			}
        			// 横方向の上限
        			if (frameSize > getWidth() - frameLeft){
        				frameSize = getWidth() - frameLeft;
        			}
        			
	    			// トリミングエリアの表示更新
        			param = createParams(frameSize, frameSize);
            		param.addRule(ALIGN_PARENT_LEFT);
            		param.addRule(ALIGN_PARENT_BOTTOM);
            		
            		// レイアウト座標の修正
            		param.setMargins(frameLeft, 0, 0, getHeight() - frameBottom);
            		frameView.setLayoutParams(param);
        			
	            	updateHandles(frameLeft, frameBottom - frameSize);
        		}
        		break;
        	// The bottom-left corner moves while the right and top edges stay pinned.
        	case touchBottomLeft:
        		if (frameView.getRight() - newLeft < (int)(density * handleSize) || 
        				currentY - frameView.getTop() < (int)(density * handleSize))
        			return true;
        		
        		if (mode == IMAGE_MODE_TETRAGON) {
	    			// トリミングエリアの表示更新
	        		param = createParams(frameRight - currentX, 
	        				currentY - frameTop);
	        		param.addRule(ALIGN_PARENT_RIGHT);
	        		param.addRule(ALIGN_PARENT_TOP);
	        		
	        		// レイアウト座標の修正
	        		param.setMargins(0, frameTop, getWidth() - frameRight, 0);
	        		frameView.setLayoutParams(param);
	        		
	            	updateHandles(currentX, frameTop);
        		} else if (mode == IMAGE_MODE_SQUARE || mode == IMAGE_MODE_CIRCLE) {
        			int frameSize = Math.max(frameRight - currentX, currentY - frameTop);
        			
        			// 縦方向の上限
        			if (frameSize > getHeight() - frameTop){
        				frameSize = getHeight() - frameTop;
        			}
        			// 横方向の上限
        			if (frameSize > frameRight){
        				frameSize = frameRight;
        			}
        			
	    			// トリミングエリアの表示更新
        			param = createParams(frameSize, frameSize);
            		param.addRule(ALIGN_PARENT_RIGHT);
            		param.addRule(ALIGN_PARENT_TOP);
            		
            		// レイアウト座標の修正
            		param.setMargins(0, frameTop, getWidth() - frameRight, 0);
            		frameView.setLayoutParams(param);
        			
	            	updateHandles(frameRight - frameSize, frameTop);
        		}
        		break;
        	// The bottom-right corner moves with the top-left corner fixed, so plain left and top
        	// margins are enough.
        	case touchBottomRight:
        		if (currentX - frameView.getLeft() < (int)(density * handleSize) || 
        				currentY - frameView.getTop() < (int)(density * handleSize))
        			return true;
        		
        		if (mode == IMAGE_MODE_TETRAGON) {
	    			// トリミングエリアの表示更新
	        		param = createParams(currentX - frameLeft, 
	        				currentY - frameTop);
	        		param.addRule(ALIGN_PARENT_LEFT);
	        		param.addRule(ALIGN_PARENT_TOP);
	        		
	        		// レイアウト座標の修正
	        		param.setMargins(frameLeft, frameTop, 0, 0);
	        		frameView.setLayoutParams(param);
	        		
	            	updateHandles(frameLeft, frameTop);
        		} else if (mode == IMAGE_MODE_SQUARE || mode == IMAGE_MODE_CIRCLE) {
        			int frameSize = Math.max(currentX - frameLeft, currentY - frameTop);
        			
        			// 縦方向の上限
        			if (frameSize > getHeight() - frameTop){
        				frameSize = getHeight() - frameTop;
        			}
        			// 横方向の上限
        			if (frameSize > getWidth() - frameLeft){
        				frameSize = getWidth() - frameLeft;
        			}
        			
	    			// トリミングエリアの表示更新
        			param = createParams(frameSize, frameSize);
            		param.addRule(ALIGN_PARENT_LEFT);
            		param.addRule(ALIGN_PARENT_TOP);
            		
            		// レイアウト座標の修正
            		param.setMargins(frameLeft, frameTop, 0, 0);
            		frameView.setLayoutParams(param);
    				
	            	updateHandles(frameLeft, frameTop);
        		}
        		break;
        	}
            break;
        }
        downX = currentX;
        downY = currentY;
        
        return true;
    }
    
    /**
     * Changes the stored mode only; the frame already shown keeps its shape and size.
     */
    public void setMode(int mode){
    	this.mode = mode;
    }

    /**
     * 矩形もしくは正方形上の領域を画像編集領域上に作成し、
     * その四隅にドラッグで領域を拡大縮小する方向を示す矢印を配置する。
     */
	public void setObject(int mode){
    	// A call within 500 ms of the previous one returns early, and the lockout set here also
    	// holds touches off until EnableTouchTask runs.
    	if (touchEnabled == false)
    		return;
    	
    	touchEnabled = false;
    	
    	// 一定時間後にタッチ操作を再度受け付ける
    	new Handler().postDelayed(new EnableTouchTask(this), 500L);
		this.mode = mode;
		removeAllViews();
		
		frameView = new RelativeLayout(context);
		RelativeLayout.LayoutParams param;
		int resourceID = 0;
		// Sizes come from the layout params, so these must hold pixel values rather than
		// MATCH_PARENT or WRAP_CONTENT. Example: 800 x 600 gives a 400 x 300 tetragon and a 300 x
		// 300 square or circle.
		int viewHeight = getLayoutParams().height;
		int viewWidth = getLayoutParams().width;
		int paramHeight = viewHeight / 2;
		int paramWidth = viewWidth / 2;
		
        // Any other mode keeps the half-size frame with resource 0, which clears the background.
        switch(mode){
        case IMAGE_MODE_TETRAGON:
			paramHeight = viewHeight / 2;
			resourceID =  R.drawable.area_rectangle;
        	break;
        case IMAGE_MODE_CIRCLE:
			paramHeight = Math.min(viewHeight, viewWidth) / 2;
			paramWidth = paramHeight;
			resourceID =  R.drawable.area_circle;
        	break;
        case IMAGE_MODE_SQUARE:
			paramWidth = Math.min(viewHeight, viewWidth) / 2;
			paramHeight = paramWidth;
			resourceID =  R.drawable.area_rectangle;
        	break;
        }
        
		param = createParams(paramWidth, paramHeight);
		param.addRule(CENTER_IN_PARENT);
		frameView.setBackgroundResource(resourceID);
		
		topLeftHandle = new ImageView(context);
		topLeftHandle.setImageResource(R.drawable.cut_arrow_left2);
		
		topRightHandle = new ImageView(context);
		topRightHandle.setImageResource(R.drawable.cut_arrow_right2);
		
		bottomLeftHandle = new ImageView(context);
		bottomLeftHandle.setImageResource(R.drawable.cut_arrow_right2);
		
		bottomRightHandle = new ImageView(context);
		bottomRightHandle.setImageResource(R.drawable.cut_arrow_left2);
		
		// トリミング領域上の矢印の表示位置を指定する
		new Handler().postDelayed(new LayoutHandlesTask(this), 200L);
		
		addView(frameView, param);
	}
}
