/*
 * Relative layout whose setPressed does nothing, so calls that would mark it pressed, such as
 * those from touch handling, leave its pressed state unchanged.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class UnpressableRelativeLayout extends RelativeLayout {

	public UnpressableRelativeLayout(Context context) {
		super(context);
	}

	public UnpressableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnpressableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		// 何もしない
	}
}
