/*
 * Transparent freehand drawing layer sized to the given width and height. Touches build Path
 * strokes that are drawn straight onto an offscreen ARGB bitmap, and onDraw copies that bitmap to
 * the screen. Finished strokes are kept with their colour, width and origin in parallel lists, so
 * undo and redo can rebuild the bitmap by replaying them. Draws, clears, undo and redo are
 * reported to the EditListener. setPen must be called before the first touch, since the Paint is
 * created there.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DrawView extends RelativeLayout{

	/** 現在のパス */
	private Path currentPath = null;
	/** 描画用ペイント */
	private Paint paint = null;
	/** ストローク情報 */
	private ArrayList<Path> strokes = new ArrayList<Path>();
	/** Redo用パス */
	private ArrayList<Path> redoPaths = new ArrayList<Path>();
	/** ペイントカラー */
	public int penColor;
	/** ペイント幅 */
	public float penWidth;
	
	private Context context;

	/** ストローク別ペイントカラー */
	private ArrayList<Integer> strokeColors = new ArrayList<Integer>();

	/** ストローク別ペイント幅 */
	private ArrayList<Float> strokeWidths = new ArrayList<Float>();
	/** ストローク別角度 */
	private ArrayList<PointF> strokeOrigins = new ArrayList<PointF>();
	/** ペイント角度 */
	public PointF penOrigin;
	/** 最大の幅 */
	private int width;
	/** 最大の高さ */
	private int height;
	/** キャッシュ用ビットマップ */
	private Bitmap cacheBitmap;
	/** キャッシュ用キャンバス */
	private Canvas cacheCanvas;
	/** 編集リスナー */
	private EditListener touchListener = null;

	public DrawView(Context context, int wd, int ht) {
		super(context);
		this.width = wd;
		this.height = ht;
		this.context = context;
		init();
	}

	/**
	 * 初期化処理
	 */
	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		this.createBuffer();
	}

	public void createBuffer() {
		// A fresh ARGB_8888 bitmap takes 4 bytes a pixel, so 1000 by 800 uses 3.2 MB; the old
		// drawing is dropped and callers replay strokes afterwards.
		cacheBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);
	
	}

	/**
	 * ペンを設定する
	 */
	public void setPen(int color, float width, PointF angle) {
		this.penColor = color;
		this.penWidth = width;
		this.penOrigin = angle;
		// 描画用ペイントの初期化
		paint = new Paint();
		
		// The Paint was just replaced, so a CLEAR mode from an earlier transparent pen does not
		// carry over.
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(this.penWidth);
		if( color==Color.TRANSPARENT){
			// With a transparent pen, strokes erase pixels from the cache bitmap instead of
			// painting nothing.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
		paint.setColor(color);
		
	}

	/**
	 * 書き込み消去
	 */
	public void clear() {

		// Clearing also drops the redo history and is reported as action 1 with the current pen.
		redoPaths.clear();
		strokes.clear();
		strokeColors.clear();
		strokeWidths.clear();
		strokeOrigins.clear();

		currentPath = null;
		createBuffer();
		invalidate();

		if (touchListener != null) {
			touchListener.onDrawAction(this,1,
					penColor, penWidth, penOrigin);
		}
	}

	/**
	 * UNDO
	 */
	public void undo() {
		int size = strokes.size();
		if (size == 0) {
			return;
		}
		// The undone stroke's style entries stay in their lists, so index i still matches strokes
		// after a redo; the next ACTION_DOWN trims them.
		redoPaths.add(strokes.get(size - 1));
		strokes.remove(size - 1);
	
		currentPath = null;
		redraw();
		invalidate();

		if (touchListener != null) {
			// Reports the style of the stroke that is now last; undoing the only stroke clamps the
			// index to 0, which is the undone stroke's own style entry.
			int index = size - 2;
			if (index < 0) {
				index = 0;
			}
			touchListener.onDrawAction(this,2,
					strokeColors.get(index), strokeWidths.get(index),
					strokeOrigins.get(index));
		}
	}

	/**
	 * 再描画
	 */
	public void redraw() {
		createBuffer();
		for (int i = 0; i < strokes.size(); i++) {
			// setPen overwrites penColor, penWidth and penOrigin, so after this loop the pen holds
			// the last replayed stroke's style.
			setPen(strokeColors.get(i), strokeWidths.get(i),
					strokeOrigins.get(i));

			cacheCanvas.drawPath(strokes.get(i), paint);
		}
		if (currentPath != null) {
			setPen(penColor, penWidth, penOrigin);

			cacheCanvas.drawPath(currentPath, paint);
		}
	}

	/**
	 * REDO
	 */
	public void redo() {
		int size = redoPaths.size();
		if (size == 0) {
			return;
		}
		// redoPaths works as a stack, so strokes come back in reverse order of undoing and line up
		// with their style entries again.
		strokes.add(redoPaths.get(size - 1));
		redoPaths.remove(size - 1);
		
		currentPath = null;
		redraw();
		invalidate();
		if (touchListener != null) {
			touchListener.onDrawAction(this,2,
					strokeColors.get(strokes.size() - 1),
					strokeWidths.get(strokes.size() - 1),
					strokeOrigins.get(strokes.size() - 1));
		}

	}

	/**
	 * UNDO可能か
	 */
	public boolean canUndo() {
		return (strokes.size() == 0) ? false : true;
	}

	/**
	 * REDO可能か
	 */
	public boolean canRedo() {
		return (redoPaths.size() == 0) ? false : true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(cacheBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			currentPath.lineTo(e.getX(), e.getY());
			// The whole path is drawn again on each move, and earlier segments land on the same
			// pixels.
			cacheCanvas.drawPath(currentPath, paint);
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			strokeColors.add(penColor);
			strokeWidths.add(penWidth);
			strokeOrigins.add(penOrigin);

			currentPath.lineTo(e.getX(), e.getY());
			cacheCanvas.drawPath(currentPath, paint);
			strokes.add(currentPath);
			// A new stroke ends the redo history.
			redoPaths.clear();
			currentPath = null;

			invalidate();

			if (touchListener != null) {
				touchListener.onDrawAction(this,1, penColor,
						penWidth, penOrigin);
			}
			break;

		case MotionEvent.ACTION_DOWN:
			// Drops the styles of undone strokes so that the parallel lists line up with strokes
			// again before the new stroke is added. The redo history goes with them.
			redoPaths.clear();
			while (strokeColors.size() > strokes.size()) {
				strokeColors.remove(strokeColors.size() - 1);
			}
			while (strokeWidths.size() > strokes.size()) {
				strokeWidths.remove(strokeWidths.size() - 1);
			}
			while (strokeOrigins.size() > strokes.size()) {
				strokeOrigins.remove(strokeOrigins.size() - 1);
			}
			currentPath = new Path();
			currentPath.moveTo(e.getX(), e.getY());
			break;

		default:
			break;
		}
		// Returning true for ACTION_DOWN keeps the MOVE and UP events of the gesture coming to
		// this view.
		return true;
	}

	/**
	 * 描画イベントリスナを定義する
	 */
	public void setOnTouchDrawListener(EditListener listener) {
		touchListener = listener;
	}

}
