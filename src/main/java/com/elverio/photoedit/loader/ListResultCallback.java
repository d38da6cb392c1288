/*
 * Receives parallel lists of bitmaps and names; StampListListener passes null for both after a
 * load error.
 */
package com.elverio.photoedit.loader;

import java.util.ArrayList;

public interface ListResultCallback {
	public void onResult(ArrayList bm, ArrayList names);
}
