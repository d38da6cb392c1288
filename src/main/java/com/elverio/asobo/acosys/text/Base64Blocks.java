package com.elverio.asobo.acosys.text;

/**
 * The block steps of Base64OutputStream: 3 bytes to 4 characters and 4 characters back to at
 * most 3 bytes, with the standard alphabet and '=' padding.
 */
public class Base64Blocks {
	private static final byte[] CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	/** Value of a character in the table: 0-63 for Base64, -1 for '=', -5 for white space, -9 otherwise. */
	private static final byte[] DECODING = new byte[128];

	static {
		for (int i = 0; i < DECODING.length; i++) {
			DECODING[i] = -9;
		}
		for (int i = 0; i < CHARS.length; i++) {
			// Alphabet bytes are all below 128, so each one indexes the table directly.
			DECODING[CHARS[i]] = (byte) i;
		}
		DECODING['='] = -1;
		DECODING[' '] = -5;
		DECODING['\t'] = -5;
		DECODING['\n'] = -5;
		DECODING['\r'] = -5;
		DECODING['\f'] = -5;
	}

	/**
	 * Returns the decoding table, indexed by a 7-bit character.
	 */
	static byte[] getAlphabet(int options) {
		return DECODING;
	}

	/**
	 * Writes the numSigBytes (1 to 3) bytes of in3 as 4 characters into out4, padding with '='.
	 */
	static byte[] encode(byte[] out4, byte[] in3, int numSigBytes, int options) {
		int b0 = in3[0] & 0xff;
		int b1 = numSigBytes > 1 ? in3[1] & 0xff : 0;
		int b2 = numSigBytes > 2 ? in3[2] & 0xff : 0;
		// Example: "Man" is 0x4D 0x61 0x6E, so bits is 0x4D616E. Split into 6-bit groups this is
		// 19, 22, 5, 46, which encodes as "TWFu".
		int bits = (b0 << 16) | (b1 << 8) | b2;
		out4[0] = CHARS[(bits >>> 18) & 0x3f];
		out4[1] = CHARS[(bits >>> 12) & 0x3f];
		out4[2] = numSigBytes > 1 ? CHARS[(bits >>> 6) & 0x3f] : (byte) '=';
		out4[3] = numSigBytes > 2 ? CHARS[bits & 0x3f] : (byte) '=';
		return out4;
	}

	/**
	 * Decodes the 4 characters at src[srcOff] into dest[destOff] and returns the number of bytes
	 * written: 1 or 2 when the block ends with padding, else 3.
	 */
	static int decode(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
		// Masking with 0x7f keeps every byte inside the 128-entry table.
		int c0 = DECODING[src[srcOff] & 0x7f];
		int c1 = DECODING[src[srcOff + 1] & 0x7f];
		// '=' in third place means a single data byte, as in "TQ==".
		if (src[srcOff + 2] == '=') {
			dest[destOff] = (byte) ((c0 << 2) | (c1 >>> 4));
			return 1;
		}
		int c2 = DECODING[src[srcOff + 2] & 0x7f];
		if (src[srcOff + 3] == '=') {
			dest[destOff] = (byte) ((c0 << 2) | (c1 >>> 4));
			dest[destOff + 1] = (byte) (((c1 & 0x0f) << 4) | (c2 >>> 2));
			return 2;
		}
		int c3 = DECODING[src[srcOff + 3] & 0x7f];
		// Rebuilds the 24 bits: c0 gives 6 bits, c1 splits 2/4, c2 splits 4/2 and c3 gives 6.
		dest[destOff] = (byte) ((c0 << 2) | (c1 >>> 4));
		dest[destOff + 1] = (byte) (((c1 & 0x0f) << 4) | (c2 >>> 2));
		dest[destOff + 2] = (byte) (((c2 & 0x03) << 6) | c3);
		return 3;
	}
}
