/*
 * Callback that receives the index or button code of a dialog choice.
 */
package com.elverio.photoedit.view;

public interface ChoiceCallback {
    void onChoice(int which);
}
