/*
 * Decodes Base64 text with Android's default flags, turning malformed input into the checked
 * Base64DecodeException.
 */
package com.elverio.asobo.billing;

import android.util.Base64;

/**
 * Base64 の復号
 */
public class Base64Util {

	public static byte[] decode(String s) throws Base64DecodeException {
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecodeException(e.getMessage(), e);
		}
	}

}
