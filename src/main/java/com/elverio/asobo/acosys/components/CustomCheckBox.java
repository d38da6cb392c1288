/*
 * A checkbox built from an ImageView icon and a TextView label placed side by side in a
 * RelativeLayout; a click anywhere on it toggles it through CheckBoxClickListener. The icon is
 * chosen from three drawable resource ids by the enabled and checked state. Those ids stay 0 until
 * setIconResources sets them. setStatus and setEnabled redraw only when the value actually
 * changes. Only clicks notify stateChangeListener; calling setStatus directly does not.
 */
package com.elverio.asobo.acosys.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.text.CheckChangeListener;

public class CustomCheckBox extends RelativeLayout {
	protected ImageView icon;
	protected boolean checked;
	protected boolean enabled;
	protected Context context;
	protected TextView label;
	protected int disabledIconRes;
	protected int checkedIconRes;
	protected int uncheckedIconRes;
	protected CheckChangeListener stateChangeListener;

	/**
	 * Disabled takes priority: a disabled box shows disabledIconRes whatever its checked state.
	 */
	public void updateIcon() {
		if(!this.enabled) {
			this.icon.setImageResource(this.disabledIconRes);
		} else {
			if(this.checked) {
				this.icon.setImageResource(this.checkedIconRes);
			} else {
				this.icon.setImageResource(this.uncheckedIconRes);
			}
		}
	}

	public CustomCheckBox(Context context) {
		super(context);
		this.init(context);
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public CustomCheckBox(Context context, AttributeSet attrs,
						  int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init(context);
	}

	protected void init(Context context) {
		this.context = context;
		this.enabled = true;
		// アイコンの作成
		this.icon = new ImageView(this.context);
		this.checked = false;
		// uncheckedIconRes is still 0 at this point; the real icon appears once setIconResources
		// calls updateIcon.
		this.icon.setImageResource(this.uncheckedIconRes);
		// ラベルの作成
		this.label = new TextView(this.context);
		float density = this.context.getResources()
				.getDisplayMetrics().density;

		// Layoutパラメータの設定
		int iconWidth = (int)(21*density);
		RelativeLayout.LayoutParams param =
				new RelativeLayout.LayoutParams(iconWidth,iconWidth);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(CENTER_VERTICAL);

		// Viewのセット
		this.addView(this.icon, param);

		param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(CENTER_VERTICAL);
		// The label is also left-aligned but shifted right by the icon width plus 3 dp, so at
		// density 2.0 the margin is 6 + 42 = 48 px.
		int labelMargin = (int)(3*density)+iconWidth;
		param.setMargins(labelMargin, 0, 0, 0);
		this.addView(this.label, param);
		// The listener is set on the whole layout, so taps on the label toggle the box too.
		this.setOnClickListener(new CheckBoxClickListener(this));
	}

	public boolean getStatus() {
		return this.checked;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// super.setEnabled is always called, but the icon is refreshed only when the tracked flag,
		// which starts true, actually changes.
		if(this.enabled != enabled) {
			this.enabled = enabled;
			this.updateIcon();
		}
	}

	public void setStateChangeListener(CheckChangeListener stateChangeListener) {
		this.stateChangeListener = stateChangeListener;
	}

	/**
	 * CheckBoxClickListener calls this on every click; direct calls change the icon without
	 * notifying stateChangeListener.
	 */
	public void setStatus(boolean checked) {
		if(this.checked != checked) {
			this.checked = checked;
			this.updateIcon();
		}
	}

	public void setText(String text) {
		if(this.label != null) {
			this.label.setText(text);
		}
	}

	public void setTextColor(int color) {
		if(this.label != null) {
			this.label.setTextColor(color);
		}
	}

	public void setTextSize(float textSize) {
		if(this.label != null) {
			this.label.setTextSize(textSize);
		}
	}

	/**
	 * Both overloads pass the size to TextView.setTextSize, which reads it as scaled pixels.
	 */
	public void setTextSize(int textSize) {
		if(this.label != null) {
			this.label.setTextSize(textSize);
		}
	}

	/**
	 * Arguments come in the order disabled, unchecked, checked, and the icon is redrawn at once
	 * for the current state.
	 */
	public void setIconResources(int disabledIconRes, int uncheckedIconRes, int checkedIconRes) {
		this.disabledIconRes = disabledIconRes;
		this.uncheckedIconRes = uncheckedIconRes;
		this.checkedIconRes = checkedIconRes;
		this.updateIcon();
	}

	public void setLabelShadow(float radius, float dx, float dy, int color) {
		if(this.label != null) {
			this.label.setShadowLayer(radius,dx,dy,color);
		}
	}
}
