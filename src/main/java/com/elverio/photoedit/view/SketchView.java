/*
 * Freehand drawing layer. Touches build a Path that is stroked into an offscreen bitmap of the
 * size given at construction, and onDraw only copies that bitmap to the screen. When a stroke
 * ends, its path and the pen in force are stored at the same index in parallel lists. undo and
 * redo move paths between the two stacks and rebuild the bitmap by replaying them in redrawAll.
 * setPen must run before the first touch, because it creates the Paint that strokes use.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SketchView extends RelativeLayout {
	 /**
	  * Current pen, recorded for each stroke on ACTION_UP. A color of 0 makes setPen build an
	  * erasing paint.
	  */
	 public  int   color;
	 public  float strokeWidth;
	 public 	 PointF anchor;

	
	 private   Bitmap          bitmap;
	 private   Canvas          canvas;
	 private   Path               currentPath    = null;
	 private   Paint            paint              = null;
	 /**
	  * completedPaths, colors, strokeWidths and anchors are parallel: entry i of each belongs to
	  * stroke i. Undo leaves the undone stroke's pen entries in place, so redo finds them at the
	  * same index. They are trimmed back to completedPaths.size() on the next ACTION_DOWN.
	  */
	 private   ArrayList       completedPaths   = new ArrayList();
	 private   ArrayList       redoPaths        = new ArrayList();
	 private   ArrayList       colors           = new ArrayList();
	 private   ArrayList       strokeWidths     = new ArrayList();
	 private   ArrayList       anchors     = new ArrayList();
	 private   OnTouchDrawListener listener      = null;
	 	

	 private int width;
	 private int height;
	 	 
	 private boolean drawing = false;

	 private Context context;

	    //コンストラクタ
	    public SketchView(Context context, int w, int h) {
	       super(context);
	       
	       width = w;
	       height = h;
	   	   this.context = context;

	       //初期化
	       initialize();
	   }
	    
	   /**
	    * Giving this ViewGroup a background, here a transparent one, lets its onDraw run, and
	    * onDraw is where the stroke bitmap is painted.
	    */
	   private void initialize(){
	      
		   //背景を透明にする
		   setBackgroundColor(0);
		   resetBitmap();
		   
	   }
	   
	   /**
	    * Replaces bitmap and canvas with a new ARGB_8888 bitmap of the construction size, dropping
	    * everything drawn. Bitmap.createBitmap throws if width or height is not positive.
	    */
	   public void resetBitmap(){
		   bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		   canvas = new Canvas(bitmap);
	   }	   

	   public void setPen(int color, float strokeWidth, PointF anchor){
		  this.color = color;
		  this.strokeWidth = strokeWidth;
		  this.anchor = anchor;
		  
	      paint = new Paint();
	      paint.setAntiAlias(true);
	      paint.setStyle(Paint.Style.STROKE);
	      paint.setStrokeCap(Paint.Cap.ROUND);
	      paint.setStrokeJoin(Paint.Join.ROUND);
	      paint.setStrokeWidth(this.strokeWidth);
	    	
	    	// PorterDuff CLEAR makes the stroke wipe bitmap pixels to transparent instead of
	    	// painting, so color 0 acts as an eraser.
	    	if(color == 0){
		    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    	}
	    	
	      paint.setColor(color);
	      
	   }
	   
   //全消去
   public void clear(){
      redoPaths.clear();
      completedPaths.clear();
      colors.clear();
      strokeWidths.clear();
      anchors.clear();
      currentPath = null;

      resetBitmap();
      
	   invalidate();  // 再描画
	   
	   if (listener != null) {
	       listener.onPathChanged(this, 1, this.color, this.strokeWidth, this.anchor);
      }
   }

   public void undo(){
	   
	   if(drawing){
		   return;
	   }
	   
	   int size =  completedPaths.size();

	   if( size == 0 ){
		   return;
	   }
	   
	   redoPaths.add( completedPaths.get(size - 1) );
	   
	   completedPaths.remove(size - 1);
	   
	   currentPath = null;

	   redrawAll();
	   invalidate();  // 再描画
	   
	   if (listener != null) {
		   // Reports the pen of the stroke now on top, at index size - 2, so size 3 reports stroke
		   // 1. With no stroke left the index clamps to 0, which is still the undone stroke's
		   // untrimmed entry.
		   int index = size - 2;
		   if(index < 0){ index = 0; }
	       listener.onPathChanged(
	    		this, 2, (Integer)colors.get(index), (Float)strokeWidths.get(index), (PointF)anchors.get(index)
	       );
      }   
   }
   
   public void redrawAll(){
	   
	   // Rebuilds from a blank bitmap by replaying each stroke with its stored pen, then any
	   // in-progress path with the current pen. setPen overwrites the pen fields, so color and
	   // width are saved here and restored at the end.
	   int _color = color;
	   float _width = strokeWidth;
	   
	   resetBitmap();
	   
	   int i;
	   for(i= 0; i < completedPaths.size(); i++){
		   setPen(
				   (Integer)colors.get(i), (Float)strokeWidths.get(i), (PointF)anchors.get(i)
		   );
		   canvas.drawPath((Path)completedPaths.get(i), paint);
	   }
	   
	   if(currentPath != null){
		   setPen(
				   this.color, this.strokeWidth, this.anchor
		   );
		   canvas.drawPath(currentPath, paint);
	   }
	   
	   setPen(_color, _width, this.anchor);
   }
   
   public void redo(){
	   
	   if(drawing){
		   return;
	   }
	   
	   int size =  redoPaths.size();

	   if( size == 0 ){
		   return;
	   }
	   
	   // Pops the most recently undone path back. Its pen entry is still at index
	   // completedPaths.size() - 1, because the pen lists are only trimmed on ACTION_DOWN.
	   completedPaths.add( redoPaths.get(size - 1) );
		   
	   redoPaths.remove(size - 1);
	   
	   currentPath = null;
	       
	   redrawAll();
	   invalidate();  // 再描画
	   
	   if (listener != null) {
		   int index = completedPaths.size() - 1;
	       listener.onPathChanged(
	    		this, 2, (Integer)colors.get(index), (Float)strokeWidths.get(index), (PointF)anchors.get(index)
	       );
	   }      
   }

   public boolean canUndo(){
   
      return completedPaths.size() != 0;
      
   }
   
   public boolean canRedo(){
   
      return redoPaths.size() != 0;
      
   }

   @Override
   protected void onDraw(Canvas c){
       super.onDraw(c);
       
       c.drawBitmap(bitmap, 0, 0, null);
       
       return;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
       switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
        	    drawing = true;
        	    // The redo history goes with the trimmed entries.
        	    redoPaths.clear();
        	    
        	    //戻す配列と元の配列を合わせる
			    while (colors.size() > (completedPaths.size())) {
			       // Example: 5 strokes with 2 undone leave completedPaths at 3 and colors at 5,
			       // so 2 stale entries are removed before the new stroke appends its own.
			       colors.remove(colors.size() - 1);//戻すとカラーの余分がずれる事があるので調整
			    }

			    //戻す配列と元の配列を合わせる
			    while (strokeWidths.size() > (completedPaths.size())) {
			       strokeWidths.remove(strokeWidths.size() - 1);//戻すとストロークの余分がずれる事があるので調整
			    }
			    
			    //戻す配列と元の配列を合わせる
			    while (anchors.size() > (completedPaths.size())) {
			    	anchors.remove(anchors.size() - 1);//戻すとアンカーの余分がずれる事があるので調整
			    }
        	   
               currentPath = new Path();
               currentPath.moveTo(event.getX(), event.getY());
               break;

           case MotionEvent.ACTION_MOVE:
               // Strokes the whole path so far onto the bitmap on each move. Earlier strokes are
               // already there, so nothing is replayed.
               currentPath.lineTo(event.getX(), event.getY());
               canvas.drawPath(currentPath, paint);
               invalidate();
               break;

           case MotionEvent.ACTION_UP:
        	    drawing = false;
			    
	      	    // Pen entries are appended along with the path, so all four lists grow together
	      	    // and index i stays aligned.
	      	    colors.add(this.color);
	      	    strokeWidths.add(this.strokeWidth);
	      	    anchors.add(this.anchor);
			    
               currentPath.lineTo(event.getX(), event.getY());
               canvas.drawPath(currentPath, paint);
               completedPaths.add(currentPath);
               redoPaths.clear();
               currentPath = null;
               invalidate();  // 再描画
               
               if (listener != null) {
                   listener.onPathChanged(this, 1, this.color, this.strokeWidth, this.anchor);
               }
               
               break;
       }
       
       return true;
   }

   //解放
   public void release(){
      // Frees the stroke bitmap and drops the history; the view is removed right after this.
      redoPaths.clear();
      completedPaths.clear();
      colors.clear();
      strokeWidths.clear();
      anchors.clear();
      currentPath = null;

      // After this the bitmap and canvas are null, so the view must not be drawn or touched again.
      if(bitmap != null){
         bitmap.recycle();
         bitmap = null;
      }
      canvas = null;
   }

   public void setOnTouchDrawListener(OnTouchDrawListener newListener) {
      listener = newListener;
   }
}
