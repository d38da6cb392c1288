/*
 * Stamp-editing layer. Each stamp is an ImageView wrapped in its own RelativeLayout frame, and the
 * selected frame gets ImageView handles plus a LinearLayout guide line, added as direct children.
 * addStamp builds a frame and its handles, then posts layoutHandles. layoutHandles adds the
 * handles around the frame and posts layoutRotationHandles, which turns them with the frame's
 * rotation. onTouchEvent hit-tests on ACTION_DOWN and records the touched part in hitPart. On
 * ACTION_MOVE it drags, resizes or rotates the frame, then repositions the handles. Direct
 * children are told apart by type alone: a RelativeLayout is a frame, and an ImageView or
 * LinearLayout is handle decoration.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.ScreenInfo;

public class StampView extends RelativeLayout {
   private Context context = null;	//context
   /**
    * Multiplier for the fixed sizes 30, 50 and 2 used below. A handle is (int)(30 * scale) pixels
    * square, for example 60 at scale 2.
    */
   private float scale = 0;				//縮尺

   //フレーム
   private RelativeLayout frame = null;
   
   //ハンドル類
   private ImageView leftHandle = null;
   private ImageView rightHandle = null;
   private ImageView hiddenRightHandle = null;
   private ImageView hiddenLeftHandle = null;
   private ImageView rollHandle = null;	//回転用ハンドル
   
   private LinearLayout circleLine = null;
   
   /**
    * Part picked on ACTION_DOWN and read by ACTION_MOVE: 0 none, 1 frame body, 2 leftHandle, 3
    * rightHandle, 4 hiddenRightHandle, 5 hiddenLeftHandle, 6 rollHandle. ACTION_MOVE does nothing
    * for 0, 4 or 5.
    */
   private int hitPart = 0;
   /**
    * Finger position from the previous handled event. ACTION_MOVE turns the difference into drag,
    * resize and rotation deltas.
    */
   private int lastX;
   private int lastY;
   
   int stampWidth;
   int stampHeight;
   
   //処理中か否か
   boolean ready = true;
   
   /**
    * While true, onTouchEvent consumes and ignores every touch.
    */
   private boolean error = false;

	public StampView(Context context) {
		super(context);

		this.context = context;
		
		ScreenInfo si = new ScreenInfo(getContext());
		this.scale = si.getDensity();
	}

	//フレーム内をタッチしたか否か
	private boolean hitFrame(int x, int y){
		// Layout bounds ignore rotation, so a rotated frame is hit-tested as its unrotated
		// rectangle. hitPart is cleared first, so a miss leaves it 0.
		hitPart = 0;

		if(	x >= frame.getLeft() && x <= frame.getRight() &&
			y >= frame.getTop() && y <= frame.getBottom() ){
			
			hitPart = 1;
			return true;
		}

		return false;
	}
	
	//ハンドルをタッチしたか否か
	private boolean hitHandle(int x, int y){
		// Checks the handles in a fixed order and stops at the first whose inclusive bounds
		// contain the point. Where handles overlap, the earlier one wins: left, hidden right,
		// right, hidden left, then rotation.
		hitPart = 0;
		
		if(	x >= leftHandle.getLeft() && x <= leftHandle.getRight() &&
			y >= leftHandle.getTop() && y <= leftHandle.getBottom()){
			
			hitPart = 2;//左
			return true;
		}
		else if	(x >= hiddenRightHandle.getLeft() && x <= hiddenRightHandle.getRight() &&
				y >= hiddenRightHandle.getTop() && y <= hiddenRightHandle.getBottom()){
			
			hitPart = 4;//左下
			return true;
		}

		if(	x >= rightHandle.getLeft() && x <= rightHandle.getRight() &&
			y >= rightHandle.getTop() && y <= rightHandle.getBottom()){
		
			hitPart = 3;//右上
			return true;
		}
		else if(
			x >= hiddenLeftHandle.getLeft() && x <= hiddenLeftHandle.getRight() &&
			y >= hiddenLeftHandle.getTop() && y <= hiddenLeftHandle.getBottom()){
		
			hitPart = 5;//右下
			return true;
		}
		
		if( x >= rollHandle.getLeft() && x <= rollHandle.getRight() &&
			y >= rollHandle.getTop() && y <= rollHandle.getBottom()){
		
			hitPart = 6;//回転
			return true;
		}
		
		return false;
	}
	
	//スタンプがタッチされているか否か
	private RelativeLayout findStampAt(int x, int y){
		// Scans every child and keeps the last frame containing the point, using strict bounds,
		// which is the one drawn on top. Returns null when no frame matches.
		int children = getChildCount() - 1;
		
		RelativeLayout stampView = null;
		
		for(int i = 0; i <= children; i++){
			View child = getChildAt(i);
		
			if(child instanceof RelativeLayout){
				if(	x > child.getLeft() && x < child.getRight() &&
					y > child.getTop() && y < child.getBottom() ){
					
					stampView = (RelativeLayout)child;
				}
			}
		}
		
		return stampView;
	}

	//ハンドルを配置する処理
	final void layoutHandles(){
		// Each handle is added as a new child, so clearChildren must have removed them first,
		// since addView throws for a view that already has a parent. Corner handles are offset by
		// half a handle so they center on the frame's corners. At scale 2 with a frame at
		// (100,200) sized 300×150: left 70, top 170, right 370, bottom 320.
		int left = frame.getLeft() - ((int)(30 * scale) / 2);
		int top = frame.getTop() - ((int)(30 * scale) / 2);
		int right = left + frame.getWidth();
		int bottom = top + frame.getHeight();
		
		// Centers the rotation handle over the frame, 50*scale above the corner-handle row. In the
		// example above, rollLeft = 400 - 150 - 30 = 220 and its top is 170 - 100 = 70.
		int rollLeft = frame.getRight() - (frame.getWidth() / 2) - (int)(30 * scale) / 2;

		RelativeLayout.LayoutParams rllp = createParams((int)(30 * scale), (int)(30 * scale));
		rllp.setMargins(
			rollLeft,
			top - (int)(50 * scale),
			0,
			0);
		addView(rollHandle, rllp);
		
		RelativeLayout.LayoutParams clp = createParams((int)(2 * scale), (int)(50 * scale) - (int)(30 * scale) / 2);
		clp.setMargins(
			frame.getLeft(),
			frame.getTop() - (int)(50 * scale) + (int)(30 * scale)/2,
			0,
			0);
		addView(circleLine, clp);
		circleLine.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams llp = createParams((int)(30 * scale), (int)(30 * scale));
		llp.setMargins(
			left,
			top,
			0,
			0);
		addView(leftHandle, llp);
		
		RelativeLayout.LayoutParams hrlp = createParams((int)(30 * scale), (int)(30 * scale));
		hrlp.setMargins(
			left,
			bottom,
			0,
			0);
		addView(hiddenRightHandle, hrlp);
		
		RelativeLayout.LayoutParams rlp = createParams((int)(30 * scale), (int)(30 * scale));
		rlp.setMargins(
			right,
			top,
			0,
			0);
		addView(rightHandle, rlp);
	
		RelativeLayout.LayoutParams hllp = createParams((int)(30 * scale), (int)(30 * scale));
		hllp.setMargins(
			right,
			bottom,
			0,
			0);
		addView(hiddenLeftHandle, hllp);
		
		// Posted rather than called, so the rotation layout runs on a later turn of the calling
		// thread's looper, after this method returns.
		new Handler().postDelayed(new RotationTask(this), 0);//回転
	}
	
	//ハンドルを配置する処理
	final void layoutRotationHandles(){
		// Reads each handle's existing RelativeLayout.LayoutParams, so layoutHandles must have
		// added the handles first. Every position derives from the frame center and getRotation(),
		// which is in degrees clockwise.
		int centerX = frame.getRight() - (frame.getWidth() / 2);
		int centerY = frame.getTop() + frame.getHeight() / 2;
		// Half the diagonal, the distance from center to a corner. The halves use integer
		// division.
		double radius = Math.sqrt(Math.pow(frame.getWidth() / 2, 2) + Math.pow(frame.getHeight() / 2, 2));//中心座標からの半径
		
		//角度(ラジアン)の計算処理
		double angle =
			(
				Math.atan((double)(frame.getHeight() / 2) / (frame.getWidth() / 2)) / (Math.PI / 180)
				+ frame.getRotation()
			) / 180 * Math.PI;

		// The angle is the direction of the top-left corner from the center: atan(halfH/halfW) in
		// degrees, plus the rotation, converted back to radians. For 300×150 unrotated:
		// atan(75/150) ≈ 26.57° and radius ≈ 167.7, giving offsets 150 and 75, so the left handle
		// lands on the top-left corner.
		double rad_left_x = 0;
		double rad_left_y = 0;
		
		//左ボタンのコントロール処理
		rad_left_y = Math.sin(angle) * radius;
		rad_left_x = Math.cos(angle) * radius;
		
		// The frame's top edge, width long, turned by the rotation. It is the offset from the left
		// handle to the right handle; unrotated, cos_x is 0 and cos_y is the width.
		double cos_x = frame.getWidth() * Math.sin(frame.getRotation() / 180 * Math.PI);
		double cos_y = frame.getWidth() * Math.cos(frame.getRotation() / 180 * Math.PI);

		int disLeft = (int)(centerX - rad_left_x) - ((int)(30 * scale) / 2);
		int disTop = (int)(centerY - rad_left_y) - ((int)(30 * scale) / 2);
		
		int gapX = 0;
		int gapY = 0;
		
		//画面外にはみ出した量
		int overX = 0;
		int overY = 0;
		
		// Clamps the left handle into the container. gapX and gapY keep how far it was pushed in
		// from a negative position. overX and overY keep, as negatives, how far it was pulled back
		// from the right or bottom edge. The right handle is later computed from the unclamped
		// corner using these values.
		if(disLeft < 0){ gapX = disLeft; disLeft = 0; }
		if(disTop < 0){ gapY = disTop; disTop = 0; }
		
		if(disTop + ((int)(30 * scale) / 2) * 2 > getHeight()){
			overY = getHeight() - (disTop + ((int)(30 * scale) / 2) * 2);
			disTop = getHeight() - ((int)(30 * scale) / 2) * 2;
		}

		if(disLeft + ((int)(30 * scale) / 2) * 2 > getWidth()){
			overX = getWidth() - (disLeft + ((int)(30 * scale) / 2) * 2);
			disLeft = getWidth() - ((int)(30 * scale) / 2) * 2;
		}
		
		RelativeLayout.LayoutParams llp =
			(RelativeLayout.LayoutParams)leftHandle.getLayoutParams();
		
		llp.setMargins(
			disLeft,
			disTop,
			0,
			0);
		
		leftHandle.setRotation(frame.getRotation());
		leftHandle.setLayoutParams(llp);
		
		//回転ボタンのコントロール処理
		int frameRadius = frame.getHeight() / 2 + (int)(50 * scale);

		double rad_roll_x = 0;
		double rad_roll_y = 0;
		
		rad_roll_x = Math.sin(Math.PI * (frame.getRotation() / 180)) * frameRadius;
		rad_roll_y = Math.cos(Math.PI * (frame.getRotation() / 180)) * frameRadius;
		
		int disRollLeft = (int)(centerX + rad_roll_x) - ((int)(30 * scale) / 2);
		int disRollTop = (int)(centerY - rad_roll_y) - ((int)(30 * scale) / 2);

		// A negative right or bottom margin equal to the overflow stops RelativeLayout from
		// shrinking the view where it runs past the container edge. The same reasoning applies to
		// the other negative margins below.
		int rollMarginRight = 0;
		int rollMarginBottom = 0;
		if(disRollLeft + ((int)(30 * scale) / 2) * 2 > getWidth()){
			rollMarginRight = getWidth() - (disRollLeft + ((int)(30 * scale) / 2) * 2);
		}
		if(disRollTop + ((int)(30 * scale) / 2) * 2 > getHeight()){
			rollMarginBottom = getHeight() - (disRollTop + ((int)(30 * scale) / 2) * 2);
		}
		
		RelativeLayout.LayoutParams rllp =
			(RelativeLayout.LayoutParams)rollHandle.getLayoutParams();
		
		rllp.setMargins(
			 (int)(centerX + rad_roll_x) - ((int)(30 * scale) / 2),
			 (int)(centerY - rad_roll_y) - ((int)(30 * scale) / 2),
			 rollMarginRight,
			 rollMarginBottom);
		
		rollHandle.setRotation(frame.getRotation());
		rollHandle.setLayoutParams(rllp);
		
		//円ラインのコントロール処理
		frameRadius = frame.getHeight() / 2 + circleLine.getHeight() / 2;

		double rad_circleMinus_x = 0;
		double rad_circleMinus_y = 0;
		
		rad_circleMinus_x = Math.sin(Math.PI * (frame.getRotation() / 180)) * frameRadius;
		rad_circleMinus_y = Math.cos(Math.PI * (frame.getRotation() / 180)) * frameRadius;
		
		RelativeLayout.LayoutParams clp =
			(RelativeLayout.LayoutParams)circleLine.getLayoutParams();
		
		int circleMarginRight = 0;
		if(frame.getLeft() + frame.getWidth() > getWidth()){
			circleMarginRight = getWidth() - (frame.getLeft() + frame.getWidth());
		}
		
		clp.setMargins(
			 (int)(centerX + rad_circleMinus_x) - circleLine.getWidth() / 2,
			 (int)(centerY - rad_circleMinus_y) - circleLine.getHeight() / 2,
			 circleMarginRight + rollMarginRight,
			 0);

		circleLine.setRotation(frame.getRotation());
		circleLine.setLayoutParams(clp);
		circleLine.setVisibility(View.VISIBLE);
		
		
		
		//右ボタンのコントロール処理
		int rm_x = ((int)(disLeft + cos_y )) - overX + gapX;
		int rm_y = gapY + ((int)(disTop + cos_x) - overY);
		
		if(((int)(30 * scale) / 2) * 2 + rm_x > getWidth()){
			rm_x = getWidth() - (((int)(30 * scale) / 2) * 2);
		}

		int marginRight = 0;
		if(rm_x + ((int)(30 * scale) / 2) > getWidth()){
			marginRight = getWidth() - (rm_x + ((int)(30 * scale) / 2));
		}
		
		if(rm_y < 0){ rm_y = 0; }
		
		if(rm_y + ((int)(30 * scale) / 2) * 2 > getHeight()){
			rm_y = getHeight() - (((int)(30 * scale) / 2) * 2);
		}
		
		if(rm_x < 0){ rm_x = 0; }
		
		RelativeLayout.LayoutParams rlp =
			(RelativeLayout.LayoutParams)rightHandle.getLayoutParams();
		
		rlp.setMargins(
			 rm_x,
			 rm_y,
			 marginRight,
			 0);
		
		rightHandle.setRotation(frame.getRotation());
		rightHandle.setLayoutParams(rlp);
	}
	
	//パラメータの作成
	public RelativeLayout.LayoutParams createParams(int width, int height) {
	    	RelativeLayout.LayoutParams params = 
	    		new RelativeLayout.LayoutParams(
	    			width,
	    			height
	    		);
	    	return params;
	}

	//ハンドル類を消去し、フレームの背景を解除
	public void clearChildren(){
		// Walks children from last to first because removeView shifts later indices. Frames only
		// lose their selection background, while every direct ImageView and LinearLayout is
		// removed. Stamp images are children of their frames, not of this view, so they stay.
		int children = getChildCount() - 1;
		
		for(int i = children; i >=0; i--){
			View child = getChildAt(i);
		
			if(child instanceof RelativeLayout){
				child.setBackgroundResource(0);
			}

			if(child instanceof ImageView){
				removeView(child);
			}

			if(child instanceof LinearLayout){
				removeView(child);
			}
		}
	}

	public void addStamp(ImageView stamp, RelativeLayout.LayoutParams lp){

		// Ignored while ready is false. Otherwise it starts a 500 ms lock that ReadyResetTask
		// lifts, during which onTouchEvent also ignores touches.
		if(!ready){
			return;
		}

		ready = false;
		new Handler().postDelayed(new ReadyResetTask(this), 500);
	    	
    	stampWidth = lp.width;
    	stampHeight = lp.height;

    	//スタンプのフレーム
		clearChildren();

		frame = new RelativeLayout(context);
		frame.addView(stamp);
		// Tag 0 is the starting angle. Rotating later stores the degrees in the tag as a Double.
		frame.setTag(0);

		// FIT_XY stretches the image to whatever size the frame is later resized to.
		stamp.setScaleType(ImageView.ScaleType.FIT_XY);
		
		frame.setBackgroundResource(R.drawable.area_stamp);
		    		
		leftHandle = new ImageView(context);
		leftHandle.setImageResource(R.drawable.cut_arrow_left2);
		rightHandle = new ImageView(context);
		rightHandle.setImageResource(R.drawable.cut_arrow_right2);
		hiddenRightHandle = new ImageView(context);
		hiddenRightHandle.setImageResource(R.drawable.cut_arrow_right2);
		hiddenRightHandle.setVisibility(View.GONE);
		hiddenLeftHandle = new ImageView(context);
		hiddenLeftHandle.setImageResource(R.drawable.cut_arrow_left2);
		hiddenLeftHandle.setVisibility(View.GONE);
		
		rollHandle = new ImageView(context);
		rollHandle.setImageResource(R.drawable.stamp_roll2);
		
		// Inflated with no parent, so the XML's layout_ attributes are not applied; layoutHandles
		// supplies its params.
		circleLine = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.circle_line, null);
		
	   	
		// The delay gives the frame added below time to be laid out, because layoutHandles
		// positions everything from the frame's bounds.
		new Handler().postDelayed(new HandleLayoutTask(this), 200);
		
	   	
		addView(frame, lp);
	}
	
	//ハンドル(ImageView)が存在するかチェック
	public boolean hasStamps(){
		// True only when a direct ImageView child exists. Stamps live inside their frames, so this
		// tracks whether handles are showing.
		int children = getChildCount() - 1;
		boolean frameFound = false;
		
		for(int i = children; i >= 0; i--){
			View child = getChildAt(i);
			
			if( child instanceof ImageView ){
				frameFound = true;
				break;
			}
		}
		
		return frameFound;
	}
	
	public void removeFrame(){
		// Removes the current frame only while handles are present. The handles themselves stay
		// until clearChildren runs.
		if(hasStamps()){
			removeView(frame);
		}
	}
	
	//処理中か否か
	public boolean isReady(){ return ready; }
	
	//選択中のスタンプのフレームとハンドルを再表示
	public void applyFrame(){
			
		// bringToFront makes the frame the last child, so it is drawn on top and preferred by
		// findStampAt. clearChildren must run before layoutHandles, which re-adds the handle
		// views. layoutRotationHandles runs here at once and again when the task posted by
		// layoutHandles fires.
		frame.setBackgroundResource(R.drawable.area_stamp);
		
		stampHeight = frame.getHeight();
		stampWidth = frame.getWidth();
		
		frame.bringToFront();

		clearChildren();
		layoutHandles();
		layoutRotationHandles();
	}
	
	public int getStampNum(){
		// Counts frames, meaning direct RelativeLayout children. The guide line is a LinearLayout
		// and the handles are ImageViews, so neither is counted.
		int children = getChildCount() - 1;
		int num = 0;
		
		for(int i = children; i >= 0; i--){
			View child = getChildAt(i);
			
			if( child instanceof RelativeLayout ){
				num++;
			}
		}
		
		return num;
	}

	//タッチイベントリスナー
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		// Every event is consumed, even an ignored one, so touches never reach views beneath.
		if(!ready){
			return true;
		}
		
		if(error){
			return true;
		}

	    int x = (int)event.getX();
	    int y = (int)event.getY();

		//描画エリア外であれば処理させない
		if(x > getWidth() || y > getHeight()){ return true; }
		// Points outside the view are dropped before hitPart or lastX/lastY change.
		if(x < 0 || y < 0){ return true; }
		
		switch (event.getAction()){
			//タッチした時
	    	case MotionEvent.ACTION_DOWN:
	    		
	    		// Needs a current frame with handles, so a stamp must have been added first.
	    		// Handles are tested before the frame body, so a handle that overlaps the frame
	    		// wins. A touch on another frame selects it and returns. On any miss hitFrame
	    		// leaves hitPart 0, so moves do nothing until a new touch hits.
	    		if(hitHandle(x, y) || hitFrame(x, y)){
	    		}
	    		else{
	    			RelativeLayout stampView = findStampAt(x, y);
	    			
	    			if( stampView != null ){
	    		    	clearChildren();
	    		    	
	    		    	frame = stampView;
	    				
	    				frame.setBackgroundResource(R.drawable.area_stamp);
	    				
	    				stampHeight = frame.getHeight();
	    				stampWidth = frame.getWidth();
	    				
	    				frame.bringToFront();
	    				
	    				layoutHandles();
	    				layoutRotationHandles();
	    			}
	    		
	    			return true;
	    		}
	    		
	    		lastX = x;
	    		lastY = y;
				break;
				
			//スワイプした時
	    	case MotionEvent.ACTION_MOVE:
	    		
	    		// The frame origin moved by the finger's delta since the last event.
	    		int new_x = frame.getLeft() + (x - lastX);
	    		int new_y = frame.getTop() + (y - lastY);
	    		
	    		int size = (int)(30 * scale);
	    		
	    		int rotate = (int)frame.getRotation();
	    		
	    		// True when the rotation is within 45° of upright (0 up to 45, or above 315 and
	    		// below 360). It decides how handle motion maps onto the frame's edges.
	    		boolean oppo = (rotate >= 0 && rotate < 45) || (rotate > 315 && rotate < 360) ? true : false;
	    		
    			// Trial origin used for resizing; the size is later taken as frame right or bottom
    			// minus this value.
    			int rmove_x = new_x;
    			int rmove_y = new_y;
	    		
	    		if(hitPart == 2 &&
	    			!oppo){
	    			rmove_x = frame.getLeft() + (lastX - x);
	    			rmove_y = frame.getTop() + (lastY - y);
	    		}

	    		if(hitPart == 3){
	    			if(oppo){
	    				rmove_x = frame.getLeft() + (lastX - x);
			    		rmove_y = frame.getTop() + (y - lastY);
	    			}
	    			else{
	    				rmove_x = frame.getLeft() + (x - lastX);
			    		rmove_y = frame.getTop() + (lastY - y);
	    			}
	    		}
	    		
	    		switch(hitPart){
		    		//中心のコントロール処理
		    		case 1:
			    		
			    		//左
			    		if( new_x < -(frame.getWidth() - size * 3 / 2) ){
			    			// Dragging keeps part of the frame on screen. The origin may go left
			    			// or up until only size*3/2 px of the frame remain visible, and right
			    			// or down to size*3/2 px from the container edge; at scale 2 that is
			    			// 90 px.
			    			new_x = -(frame.getWidth() - size * 3 / 2);
			    		}
			    		//上
			    		if( new_y < -(frame.getHeight() - size * 3 / 2) ){
			    			new_y = -(frame.getHeight() - size * 3 / 2);
			    		}

			    		int marginRight = 0;
			    		int marginBottom = 0;

			    		if( new_x + size * 3 / 2 > getWidth() ){
			    			new_x = getWidth() - size * 3 / 2;
			    		}
			    		
			    		//右
			    		if( new_x + frame.getWidth() > getWidth() ){
			    			marginRight = getWidth() - (new_x + frame.getWidth());
			    		}

			    		//下
			    		if( new_y + size * 3 / 2 > getHeight() ){
			    			new_y = getHeight() - size * 3 / 2;
			    		}
			    		//下
			    		if( new_y + frame.getHeight() > getHeight() ){
			    			marginBottom = getHeight() - (new_y + frame.getHeight());
			    		}
			    		
			    		RelativeLayout.LayoutParams flp =
			    				(RelativeLayout.LayoutParams)frame.getLayoutParams();

			    			flp.setMargins(
			    				new_x,
			    				new_y,
			    				marginRight,
			    				marginBottom
			    			);
			    		
		    			frame.setLayoutParams(flp);
			    		
			    		layoutRotationHandles();
		    			break;
			    		
		    		case 2://左
		    		case 3://右
			    		
			    		if( new_x < 0 ){
			    			new_x = 0;
			    		}
			    		
			    		if( new_y < 0 ){
			    			new_y = 0;
			    		}

			    		if( frame.getRight() - new_x  < (int)(30 * scale) ){
		    				new_x = frame.getRight() - (int)(30 * scale);
			    		}
			    		
			    		if( frame.getBottom() - new_y  < (int)(30 * scale) ){
		    				new_y = frame.getBottom() - (int)(30 * scale);
			    		}

			    		RelativeLayout.LayoutParams lp =
			    				(RelativeLayout.LayoutParams)frame.getLayoutParams();
			    		
			    		// The computed size is measured back from the frame's current right and
			    		// bottom edges. Width and height never go below one handle, 30*scale.
			    		int width = frame.getRight() - rmove_x;
			    		int height = frame.getBottom() - rmove_y;

			    		if(width < (int)(30 * scale)){
			    			width = (int)(30 * scale);
			    		}

			    		if(height < (int)(30 * scale)){
			    			height = (int)(30 * scale);
			    		}
			    		
			    		// Upright left handle: the origin follows the finger while the right edge
			    		// stays put. For example, left 100, right 400 and a finger move of +20
			    		// give margin 120 and width 280. Tilted, the origin stays and the width
			    		// grows with the finger's delta instead (320 in that example).
			    		if(hitPart == 2){
			    			if(!oppo){	
				    			lp.setMargins(
			    					frame.getLeft(),
			    					frame.getTop(),
				    				0,
				    				0
				    			);
			    			}
			    			else{
				    			lp.setMargins(
			    					rmove_x,
			    					rmove_y,
				    				0,
				    				0
				    			);
			    			}
			    		}
			    		else if(hitPart == 3){
			    			// Upright right handle: the width grows with rightward motion and the
			    			// top edge follows the finger, with the bottom fixed. Tilted, the left
			    			// edge follows the finger and the height grows with downward motion.
			    			if(!oppo){
				    			lp.setMargins(
			    					rmove_x,
				    				frame.getTop(),
				    				0,
				    				0
				    			);
			    			}
			    			else{
				    			lp.setMargins(
			    					frame.getLeft(),
			    					rmove_y,
				    				0,
				    				0
				    			);
			    			}
			    		}
		    			
		    			lp.width = width;
		    			lp.height = height;
		    			frame.setLayoutParams(lp);
					
		    			layoutRotationHandles();
		    			break;
		    			
		    		//回転ボタン
		    		case 6:
		    			// Center is taken from the current layout bounds. While dragging, the
		    			// rotation handle is pinned under the finger.
		    			int crnt_y = frame.getBottom() - (frame.getHeight() / 2);
			    		int crnt_x = frame.getRight() - (frame.getWidth() / 2);
			    		
			    		RelativeLayout.LayoutParams rllp =
			    			(RelativeLayout.LayoutParams)rollHandle.getLayoutParams();
						
			    		rllp.setMargins(
			    			x - rollHandle.getWidth() / 2,
		    				y - rollHandle.getHeight() / 2,
			    			0,
			    			0
			    		);
			    		
			    		rollHandle.setLayoutParams(rllp);
			    		
			    		int distance_x = x - crnt_x;
			    		int distance_y = crnt_y - y;

			    		// Angle of the finger from the center, in degrees clockwise from straight
			    		// up. atan only gives -90..90, so the branches below add 180 or 360 by
			    		// quadrant to reach 0..360. Examples: dx 50, dy 50 gives 45°; dx 50, dy
			    		// -50 gives -45 + 180 = 135°; a finger straight below gives 180°. A dy of
			    		// 0 divides to infinity, giving ±90.
			    		double rt_degree = Math.atan((double)distance_x / distance_y) / (Math.PI / 180);

			    		//第四象限
			    		if(distance_y < 0 && distance_x > 0){
			    			rt_degree = rt_degree + 90 + 90;
			    		}

			    		//第三象限
			    		if(distance_y < 0 && distance_x <= 0){
			    			rt_degree = rt_degree + 180;
			    		}
			    		
			    		//第二象限
			    		if(distance_y >= 0 && distance_x <= 0){
			    			rt_degree = rt_degree + 90 + 270;
			    		}

			    		// Stores the angle as a Double in the frame's tag, in place of the Integer
			    		// 0 set by addStamp.
			    		frame.setTag(rt_degree);
			    		frame.setRotation((float)rt_degree);

		    			layoutRotationHandles();
		    			break;
		    		default:
		    			break;
		    					    			
		    	}

				break;
				
			case MotionEvent.ACTION_UP:
				break;
				
		}

		// Updated after every handled event, so each ACTION_MOVE applies only the delta since the
		// previous one.
		lastX = x;
		lastY = y;

		return true;
	}
	
	public void setError(boolean error){
		this.error = error;
	}
}
