/*
 * Stores string values in private shared preferences, with both names and values encrypted by
 * AesCrypto under one AES key. The key is created on first use and kept, Base64 encoded, in the
 * same preferences file. Later instances decode that key, so entries written earlier stay
 * readable.
 */
package com.elverio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class EncryptedPrefs {
	
	private Key key;
	private SharedPreferences prefs;
	private Context context;
	
	EncryptedPrefs(Context context) {
		this.context = context;
		// Empty stored key text means first use: a fresh key is generated and committed before any
		// value is written.
		String key_text = getPrefs().getString("sec_base_key_name", "");
		if (key_text.length() == 0) {
			this.key = AesCrypto.generateKey();
			String base64 = Base64.encodeToString(this.key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
			SharedPreferences.Editor editor = this.getPrefs().edit();
			editor.putString("sec_base_key_name", base64);
			editor.commit();
		} else {
			byte[] encodedKey = Base64.decode(key_text, Base64.URL_SAFE | Base64.NO_WRAP);
			this.key = new SecretKeySpec(encodedKey, "AES");
		}
	}
	
	protected SharedPreferences getPrefs() {
		this.prefs = context.getSharedPreferences("app_base_share_key", Context.MODE_PRIVATE);
		return this.prefs;
	}
	
	/**
	 * Looks an entry up by encrypting the name again. This finds the entry only if encryption
	 * gives the same output for the same name and key as it did in putSecure. A missing entry
	 * returns an empty string.
	 */
	protected String getSecure(String name) {
		String plain_text = this.getPrefs().getString(AesCrypto.encrypt(name, this.key), "");
		if (plain_text.length() == 0) {
			return "";
		}
		String name_plain = AesCrypto.decrypt(plain_text, this.key);
		return name_plain;  
	}
	
	protected void putSecure(String name, String value) {
		SharedPreferences.Editor editor = this.getPrefs().edit();
		editor.putString(AesCrypto.encrypt(name, this.key), AesCrypto.encrypt(value, this.key));
		editor.commit();
	}

}
