package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.browser.R;

/**
 * Crop step before the decoration editor: the photo in an ImageCropView, to rotate, flip, pan and
 * zoom, or trim with a rectangle or circle frame. Deciding hands the result to
 * MenuActivity.showPreview; a circle trim turns on the circle cover there.
 */
public class EditorView extends TitleBarView implements View.OnClickListener, OnTapListener {
	ImageCropView cropView = null;
	/** 円形に切り抜き済みの写真か */
	boolean circle = false;

	/**
	 * The crop view works on a copy: it recycles its bitmap on every rotate, flip and trim, and
	 * MenuActivity keeps the given bitmap to open the editor again.
	 */
	public EditorView(Context context, Bitmap bitmap, boolean circle) {
		super(context);
		this.circle = circle;
		setUI(bitmap.copy(Bitmap.Config.ARGB_8888, true));
	}

	private void setUI(Bitmap bitmap) {
		RelativeLayout editor = (RelativeLayout) inflater.inflate(R.layout.acosys_editor_view, null);
		container.addView(editor, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setLeftBtnImage(R.drawable.selector_back);
		setRightBtnImage(R.drawable.selector_close);
		setBreadCrumb(2);
		cropView = new ImageCropView(context, bitmap);
		cropView.setOnTapListener(this);
		// The crop frame's buttons are placed in the same parent, measured from its top-left.
		RelativeLayout cropArea = (RelativeLayout) findViewById(R.id.crop_area);
		cropArea.addView(cropView, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.crop_rotate).setOnClickListener(this);
		findViewById(R.id.crop_flip).setOnClickListener(this);
		findViewById(R.id.crop_rect).setOnClickListener(this);
		findViewById(R.id.crop_circle).setOnClickListener(this);
		findViewById(R.id.crop_decide).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.crop_rotate:
				cropView.rotateBitmap();
				break;
			case R.id.crop_flip:
				cropView.flipBitmap();
				break;
			case R.id.crop_rect:
				// 2 selects the rectangle frame and 3 the circle; onTap checks for 3 to turn on
				// the circle cover.
				cropView.setGestureObject(2);
				break;
			case R.id.crop_circle:
				cropView.setGestureObject(3);
				break;
			case R.id.crop_decide: {
				// Same as the crop frame's own OK button; in pan/zoom mode the visible part is cut.
				int status = cropView.getStatus();
				cropView.trimImage(status);
				cropView.setControlsVisibility(View.GONE);
				onTap(status, 0, null);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * State 0: the trim is done, go on to the editor. State 1 (end of a pinch) needs nothing.
	 */
	@Override
	public void onTap(int mode, int state, Bitmap result) {
		// circle stays true for a photo trimmed round earlier, even when this trim is a rectangle.
		if (state == 0) {
			((MenuActivity) context).showPreview(cropView.getTrimBitmap(), mode == 3 || circle);
		}
	}

	@Override
	public void onLeftClick() {
		super.onLeftClick();
		((MenuActivity) context).showMenuView();
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		((MenuActivity) context).confirmFinishEditing();
	}

	/**
	 * Detaches the crop view and this view. The trimmed bitmap is recycled only on a full release;
	 * otherwise it has gone on to the editor.
	 */
	public void release(boolean full) {
		// cropView is cleared afterwards, so a second call only removes this view.
		if (cropView != null) {
			Bitmap trim = cropView.getTrimBitmap();
			cropView.detachViews();
			if (full && trim != null) {
				trim.recycle();
			}
			cropView = null;
		}
		// The view may already be detached, in which case getParent is null.
		RelativeLayout parent = (RelativeLayout) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
}
