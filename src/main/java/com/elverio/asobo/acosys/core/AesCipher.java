/*
 * Static helpers that turn a string into URL-safe, unwrapped Base64 ciphertext using the
 * provider's default "AES" transformation, and back again, plus a generator for 128-bit AES keys.
 * encrypt and decrypt must be given the same Key. Checked crypto failures are rethrown as
 * RuntimeException, and a null input passes through as null.
 */
package com.elverio.asobo.acosys.core;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class AesCipher {
    public static String encrypt(String str, Key key) {
        if (str == null) {
            return null;
        }
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getBytes here and new String in decrypt both use the platform default charset, so
            // text round-trips only when both sides run with the same default.
            byte[] en = cipher.doFinal(str.getBytes());
            result = Base64.encodeToString(en, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }

    public static Key generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, SecureRandom.getInstance("SHA1PRNG"));
            return generator.generateKey();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String decrypt(String str, Key key) {
        if (str == null) {
            return null;
        }
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The flags must match those used in encrypt; malformed Base64 makes Base64.decode
            // throw IllegalArgumentException, which this method does not catch.
            byte[] bytes = Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP);
            bytes = cipher.doFinal(bytes);
            result = new String(bytes);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }
}
