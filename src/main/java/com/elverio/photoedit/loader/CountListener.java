/*
 * Receives each counted loading step's running count and counter key.
 */
package com.elverio.photoedit.loader;

public interface CountListener {
    void onCount(int count, String desc);
}
