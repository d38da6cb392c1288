/*
 * Draws a fixed-size picker and keeps three results, read through the getters: the colour as an
 * int, the line width in pixels and the touch point relative to the palette's top. Touching a
 * palette cell on down or move sets the colour from that cell and moves the marker. Tapping the
 * width row sets the line to one of the five dp widths times the density. The sample stroke, the
 * width dots and the selection ring are drawn from the current state on each invalidate.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.elverio.asobo.acosys.text.ScreenInfo;

/**
 * Pen colour and line width picker. From top to bottom: a sample stroke in the current colour and
 * width, a palette (twelve hues in five shades, plus a grey column) and five line widths.
 * The colour point is the touch position inside the palette; (-1, -1) means none.
 */
public class ColorPickerView extends View {
	/** 色相12列＋グレー1列 */
	private static final int columns = 13;
	/**
	 * The five rows go pale, mid, full, darker, darkest by pairing these saturation and brightness
	 * entries.
	 */
	private static final int rows = 5;
	private static final float[] saturations = {0.3f, 0.6f, 1.0f, 1.0f, 1.0f};
	private static final float[] brightness = {1.0f, 1.0f, 1.0f, 0.7f, 0.4f};
	/** 線の太さ（dp） */
	private static final int[] lineWidths = {4, 8, 16, 24, 32};

	/**
	 * Screen density; cellSize, sampleHeight, widthRowHeight and the width choices are dp values
	 * multiplied by it.
	 */
	private float density = 0;
	private int cellSize = 0;
	private int sampleHeight = 0;
	private int widthRowHeight = 0;
	private int color = Color.BLUE;
	/**
	 * Line width in pixels, not dp; selectedWidth compares it against lineWidths times density.
	 */
	private float line = 0;
	private PointF colorPoint = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, int color, float lineWidth, PointF colorPoint) {
		super(context);
		this.density = new ScreenInfo(context).getDensity();
		// At density 2.0 a cell is 40 px and the view measures 13*40 = 520 by 100 + 5*40 + 100 =
		// 400 px.
		this.cellSize = (int) (20 * density);
		this.sampleHeight = (int) (50 * density);
		this.widthRowHeight = (int) (50 * density);
		this.color = color;
		this.line = lineWidth;
		// A copy, so touches move this point and not the caller's PointF.
		this.colorPoint = new PointF(colorPoint.x, colorPoint.y);
	}

	public int getColor() {
		return color;
	}

	public float getLine() {
		return line;
	}

	public PointF getColorPoint() {
		return colorPoint;
	}

	/**
	 * Colour of a palette cell; the last column runs from white to black.
	 */
	private int cellColor(int column, int row) {
		if (column == columns - 1) {
			// Grey column value: row 0 gives 1.0 (white), row 2 gives 0.5, row 4 gives 0.0
			// (black).
			float value = 1.0f - (float) row / (float) (rows - 1);
			return Color.HSVToColor(new float[] {0, 0, value});
		}
		// Hue steps 30 degrees, so columns 0 to 11 cover 0 to 330.
		return Color.HSVToColor(new float[] {column * 30.0f, saturations[row], brightness[row]});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the size depends only on density.
		setMeasuredDimension(columns * cellSize, sampleHeight + rows * cellSize + widthRowHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = columns * cellSize;
		// 見本の線
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(line);
		// The stroke stops three cells short of the right edge.
		canvas.drawLine(cellSize, sampleHeight / 2, width - cellSize * 3, sampleHeight / 2, paint);
		// パレット
		paint.setStyle(Paint.Style.FILL);
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				paint.setColor(cellColor(column, row));
				int left = column * cellSize;
				int top = sampleHeight + row * cellSize;
				canvas.drawRect(left, top, left + cellSize, top + cellSize, paint);
			}
		}
		if (colorPoint.x >= 0 && colorPoint.y >= 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(Color.BLACK);
			// The point is stored relative to the palette, so the sample area's height is added
			// back to draw it.
			canvas.drawCircle(colorPoint.x, sampleHeight + colorPoint.y, cellSize / 2, paint);
		}
		// 線の太さ：選択中のものに枠
		int widthTop = sampleHeight + rows * cellSize;
		float slot = (float) width / lineWidths.length;
		for (int i = 0; i < lineWidths.length; i++) {
			float cx = slot * i + slot / 2;
			float cy = widthTop + widthRowHeight / 2;
			float size = lineWidths[i] * density;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawCircle(cx, cy, size / 2, paint);
			// Only the width nearest to the current line gets the ring, even when the line matches
			// none exactly.
			if (i == selectedWidth()) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * density);
				paint.setColor(Color.BLACK);
				canvas.drawCircle(cx, cy, size / 2 + 4 * density, paint);
			}
		}
	}

	/**
	 * Index of the width nearest to the current line width.
	 */
	private int selectedWidth() {
		int nearest = 0;
		for (int i = 1; i < lineWidths.length; i++) {
			// Strict less-than keeps the earlier index on a tie: at density 1 a line of 20 px is 4
			// away from both 16 and 24, and 16 (index 2) wins.
			if (Math.abs(lineWidths[i] * density - line) < Math.abs(lineWidths[nearest] * density - line)) {
				nearest = i;
			}
		}
		return nearest;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			// Up and other actions are consumed but change nothing.
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		int width = columns * cellSize;
		int paletteBottom = sampleHeight + rows * cellSize;
		// Touches left or right of the palette are dropped, which also keeps the column index
		// within 0 to 12.
		if (x < 0 || x >= width) {
			return true;
		}
		if (y >= sampleHeight && y < paletteBottom) {
			int column = (int) (x / cellSize);
			int row = (int) ((y - sampleHeight) / cellSize);
			color = cellColor(column, row);
			colorPoint.set(x, y - sampleHeight);
			invalidate();
		} else if (y >= paletteBottom && y < paletteBottom + widthRowHeight && action == MotionEvent.ACTION_DOWN) {
			// With a width of 520 px, x = 300 gives 1500 / 520 = 2, the 16 dp width.
			int index = (int) (x * lineWidths.length / width);
			line = lineWidths[index] * density;
			invalidate();
		}
		// Returning true for the down event keeps the move events coming, so a drag across the
		// palette keeps updating the colour.
		return true;
	}
}
