package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.text.ScreenInfo;

/**
 * Hint bar on top of the slide menu. It puts itself back into the menu when shown, because the
 * menu drops all its views on every reset.
 */
public class MessageBar extends TextView implements Runnable {
	/** 自動で消えるまでのミリ秒 */
	private static final int hideDelayMs = 2000;
	private final ViewGroup owner;

	public MessageBar(Context context, ViewGroup owner) {
		super(context);
		this.owner = owner;
		float density = new ScreenInfo(context).getDensity();
		int padding = (int) (6 * density);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		setVisibility(GONE);
	}

	/**
	 * Shows the text; with autoHide the bar goes again after two seconds.
	 */
	public void show(String text, boolean autoHide) {
		if (getParent() == null) {
			// Index 0 puts the bar first, with LinearLayout params.
			owner.addView(this, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setText(text);
		setVisibility(VISIBLE);
		// Drops a pending hide, so an earlier autoHide cannot cut the new text short. Without
		// autoHide the bar stays up.
		removeCallbacks(this);
		if (autoHide) {
			postDelayed(this, hideDelayMs);
		}
	}

	@Override
	public void run() {
		setVisibility(GONE);
	}
}
