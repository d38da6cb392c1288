/*
 * Click handler installed by CustomCheckBox.init. It flips the owner's checked state, then passes
 * the new state to the optional listener as 1 for checked or 0 for unchecked.
 */
package com.elverio.asobo.acosys.components;

import android.view.View;

class CheckBoxClickListener implements View.OnClickListener {

    final CustomCheckBox owner;

    CheckBoxClickListener(CustomCheckBox owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.setStatus(!owner.checked);
        if(owner.stateChangeListener != null) {
            owner.stateChangeListener.onCheckChanged(owner, !owner.checked?0:1);
        }
    }
}
