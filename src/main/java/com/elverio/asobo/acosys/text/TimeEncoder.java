package com.elverio.asobo.acosys.text;

import com.elverio.util.TokenEncoder;

/**
 * Encodes the time string sent as t_enc beside t_str.
 */
public class TimeEncoder {
	public static String encode(String string) {
		// Only forwards to TokenEncoder; the result is the t_enc value.
		return TokenEncoder.encode(string);
	}
}
