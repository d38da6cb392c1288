/*
 * Receives one upload outcome: the server response line or an error text.
 */
package com.elverio.asobo.acosys.activity;

interface UploadCallback {
	public void onResult(String message);
}
