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

	public String get(String name) {
		return getValue(name);
	}

	public void put(String name, String value) {
		putValue(name, value);
	}

	public String getString(String name) {
		return getValue(name);
	}

	public void putString(String name, String value) {
		putValue(name, value);
	}
	
}
