/*
 * Package-private callback interface with one method taking a response string.
 */
package com.elverio.photoedit.loader;

interface UploadCallback {
    void onResponse(final String response);
}
