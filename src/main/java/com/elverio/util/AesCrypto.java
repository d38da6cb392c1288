/*
 * Encrypts and decrypts strings with AES through javax.crypto, carrying ciphertext as URL-safe
 * Base64 without line wraps. Both directions need the same Key, such as one from generateKey. A
 * null input returns null, and GeneralSecurityException is rethrown as RuntimeException.
 */
package com.elverio.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class AesCrypto {
  /**
   * 共通鍵暗号.
   */
  public static String encrypt(String target, Key key) {
    if (target == null) {
      return null;
    }
    
    try {
      // 暗号化.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // getBytes and decrypt's new String both use the platform default charset, so round trips
      // rely on both sides sharing it.
      byte[] cipherText = cipher.doFinal(target.getBytes());
      return Base64.encodeToString(cipherText, Base64.URL_SAFE | Base64.NO_WRAP);
    }
    catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 共通鍵生成.
   */
  public static Key generateKey() {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      SecureRandom random = new SecureRandom();
      // Keys are 128 bits, seeded from a fresh SecureRandom.
      keyGenerator.init(128, random);
      return keyGenerator.generateKey();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 復号化.
   */
  public static String decrypt(String target, Key key) {
    if (target == null) {
      return null;
    }
    
    try {
      // 復号化.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, key);
      // The Base64 flags must match encrypt's. Malformed Base64 throws IllegalArgumentException
      // from Base64.decode, which is not wrapped.
      byte[] decrypteText = cipher.doFinal(Base64.decode(target, Base64.URL_SAFE | Base64.NO_WRAP));
      target = new String(decrypteText);
    }
    catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    return target;
  }
}
