package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * The loading overlay: a half-transparent layer that takes the taps, with a black box holding a
 * small spinner, a "Loading..." text and a horizontal bar (max 100). Each show registers its key
 * (a URL or a name such as "@indicator"); the overlay may go once every key has been hidden.
 */
public class LoadingOverlayView extends RelativeLayout {
	protected RelativeLayout progressContainer = null;
	protected ProgressBar horizontalProgress = null;
	protected ProgressBar spinner = null;
	protected TextView loadingText = null;
	protected Set<String> keys = new HashSet<String>();

	/**
	 * Sizes are in dp: at density 2.0, dp100 is 200 px and dp4 is 8 px.
	 */
	public LoadingOverlayView(Context context) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		// Truncated to whole pixels: at density 1.5, dp100 is 150 px and dp4 is 6 px.
		int dp100 = (int) (density * 100.0f);
		int dp4 = (int) (density * 4.0f);

		// Half-transparent black, alpha 0x80.
		setBackgroundColor(0x80000000);
		// Takes taps so views under the overlay do not get them.
		setClickable(true);

		this.progressContainer = new RelativeLayout(context);
		this.progressContainer.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams(dp100, dp100);
		// -1 is RelativeLayout.TRUE, which turns the rule on.
		rps.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		addView(this.progressContainer, rps);

		this.spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		rps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rps.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		rps.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		rps.setMargins(dp4, 0, 0, 0);
		this.progressContainer.addView(this.spinner, rps);

		this.loadingText = new TextView(context);
		this.loadingText.setTextColor(Color.WHITE);
		this.loadingText.setTextSize(14.0f);
		this.loadingText.setText("Loading...");
		rps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		rps.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		rps.setMargins(0, 0, dp4, 0);
		this.progressContainer.addView(this.loadingText, rps);

		this.horizontalProgress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		this.horizontalProgress.setMax(100);
		// At density 2 the bar is 200 - 8 - 8 = 184 px wide and 8 px high, raised 16 px from the
		// bottom.
		rps = new RelativeLayout.LayoutParams(dp100 - dp4 - dp4, dp4);
		rps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		rps.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		rps.setMargins(0, 0, 0, (dp4 + dp4));
		this.progressContainer.addView(this.horizontalProgress, rps);
	}

	/**
	 * type 0: spinner, 1: spinner and progress bar, 2: the layer alone (notice).
	 */
	public void show(String text, int type) {
		// Keys form a set, so one key shown twice is cleared by a single hide.
		keys.add(text);
		if (type == 0) {
			// スピナーのみ
			this.spinner.setVisibility(View.VISIBLE);
			this.horizontalProgress.setVisibility(View.GONE);
			this.progressContainer.setVisibility(View.VISIBLE);
		} else if (type == 1) {
			// スピナーと進捗バー
			this.spinner.setVisibility(View.VISIBLE);
			this.horizontalProgress.setVisibility(View.VISIBLE);
			this.progressContainer.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			// オーバレイのみ
			this.spinner.setVisibility(View.GONE);
			this.horizontalProgress.setVisibility(View.GONE);
			this.progressContainer.setVisibility(View.GONE);
		}
		// Any other type keeps the earlier parts' visibility but still shows the layer.
		setVisibility(View.VISIBLE);
	}

	/**
	 * Drops the key (null drops them all) and returns true when no key is left, that is when the
	 * overlay may be removed.
	 */
	public boolean hide(String key) {
		if (key == null) {
			keys.clear();
		} else {
			keys.remove(key);
		}
		// Visibility is not changed here; the caller removes the overlay.
		return keys.isEmpty();
	}

	public ProgressBar getProgressBar() {
		return this.horizontalProgress;
	}
}
