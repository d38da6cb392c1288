/*
 * Public wrapper that exposes the encrypted get and put of EncryptedPrefs by name. getValue
 * returns an empty string for unknown names.
 */
package com.elverio.util;

import android.content.Context;

public class Prefs extends EncryptedPrefs {
		
	public Prefs(Context context) {
		super(context);
	}

	public String getValue(String name) {
		return this.getSecure(name);
	}
	
	public void putValue(String name, String value) {
		this.putSecure(name, value);
	}
	
}
