/*
 * Checked exception for a failed Base64 decode, keeping the underlying cause.
 */
package com.elverio.asobo.billing;

/**
 * Base64 の復号に失敗したとき
 */
public class Base64DecodeException extends Exception {

	public Base64DecodeException(String message, Throwable cause) {
		super(message, cause);
	}

}
