package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.browser.R;

/**
 * Screen base of the acosys flow: a title bar with a left and a right button, the step indicator
 * (breadcrumb) below it and the content container under both. The constructor calls initViews,
 * which subclasses extend to fill the container; it runs before the subclass's own constructor
 * body and field initialisers.
 */
public class TitleBarView extends RelativeLayout {
	/** コンテキスト */
	public Context context = null;
	LayoutInflater inflater = null;
	/** 画面内容を入れるコンテナ */
	RelativeLayout container = null;
	ImageView leftButton = null;
	ImageView rightButton = null;

	public TitleBarView(Context context) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Screens are added to view_container without parameters, so they fill it by default.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Subclass field initialisers run after this returns, so an overriding initViews must not
		// rely on values it stores in such fields.
		initViews();
	}

	/**
	 * タイトルバー・パンくず・コンテナを生成し、ボタンのリスナを登録
	 */
	public void initViews() {
		// Attaching to this inflates the title layout directly into the view, and the ids below
		// are looked up in it.
		inflater.inflate(R.layout.acosys_title_view, this);
		container = (RelativeLayout) findViewById(R.id.title_container);
		leftButton = (ImageView) findViewById(R.id.title_left_btn);
		rightButton = (ImageView) findViewById(R.id.title_right_btn);
		// The flag picks onLeftClick (true) or onRightClick (false).
		leftButton.setOnClickListener(new TitleButtonListener(this, true));
		rightButton.setOnClickListener(new TitleButtonListener(this, false));
	}

	public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	void setLeftBtnImage(int resId) {
		leftButton.setImageResource(resId);
	}

	void setRightBtnImage(int resId) {
		rightButton.setImageResource(resId);
	}

	/**
	 * Draws the step indicator: one cell per step (steps are 0, 2, 4, ...), lit up to the current
	 * step. The flow has five steps for uiType 2 and six otherwise.
	 */
	void setBreadCrumb(int step) {
		RelativeLayout breadCrumb = (RelativeLayout) findViewById(R.id.breadcrumb);
		// Old cells are removed so that calling this again redraws instead of stacking.
		breadCrumb.removeAllViews();
		// context must be a MenuActivity or the cast fails.
		int stepCount = ((MenuActivity) context).uiType == 2 ? 5 : 6;
		// Odd steps count as the step below. Example: step 4 or 5 gives 2, so the first three
		// cells are lit.
		int current = step / 2;
		float density = getResources().getDisplayMetrics().density;
		int gap = (int) (2 * density);
		LinearLayout cells = new LinearLayout(context);
		cells.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < stepCount; i++) {
			View cell = new View(context);
			cell.setBackgroundColor(i <= current ? Color.rgb(0xE6, 0x5C, 0x00) : Color.rgb(0xCC, 0xCC, 0xCC));
			// Width 0 with weight 1 shares the row evenly between the cells.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(gap, gap, gap, gap);
			cells.addView(cell, params);
		}
		breadCrumb.addView(cells, createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * タイトルバー左ボタン（継承先で実装すること）
	 */
	public void onLeftClick() {
	}

	/**
	 * タイトルバー右ボタン（継承先で実装すること）
	 */
	public void onRightClick() {
	}

	/**
	 * 結果画面のクリック時の処理（継承先で実装すること）
	 */
	void showCover() {
	}
}
