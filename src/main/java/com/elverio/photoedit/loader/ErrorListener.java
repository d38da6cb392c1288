/*
 * Callback that receives a text message describing an error.
 */
package com.elverio.photoedit.loader;

interface ErrorListener {
    void onError(String message);
}
