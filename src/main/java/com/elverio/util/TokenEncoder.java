/*
 * Hashes a string one way with SHA-256 over its UTF-8 bytes and returns the 32-byte digest as 64
 * lowercase hex characters; encodeTime and encodeId only delegate to encode, so equal inputs
 * always give equal tokens.
 */
package com.elverio.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//時刻文字列・端末IDをサーバー向けに符号化する（一方向: UTF-8 の SHA-256 を小文字16進で）
public class TokenEncoder {

	public static String encode(String value) {
		// A null input passes through as null instead of being hashed.
		if (value == null) return null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so -1 prints as ff; %02x pads 10 to
				// 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	//時刻文字列 (t_str → t_enc)
	public static String encodeTime(String time) {
		return encode(time);
	}

	//シリアル・MACアドレス
	public static String encodeId(String id) {
		return encode(id);
	}
}
