/*
 * Callback that CustomCheckBox clicks invoke with the box and its new state, 1 for checked and 0
 * for unchecked.
 */
package com.elverio.asobo.acosys.text;

import android.view.View;

public interface CheckChangeListener {
    public abstract void onCheckChanged(View v, int state);
}
