/*
 * Public wrapper over EncryptedPrefs: putSecureString and its alias put store encrypted values,
 * and getSecureString returns the decrypted value, or "" when none is stored.
 */
package com.elverio.photoedit.loader;

import android.content.Context;

public class EncryptedSettings extends EncryptedPrefs {

    public EncryptedSettings(Context context) {
        super(context);
    }

    /**
     * 指定の名前の値を保存します。
     */
    public void putSecureString(String key,String str) {
        putSecure(key, str);
    }

    public void put(String key,String str) {
        putSecureString(key, str);
    }

    /**
     * 指定の名前の値を取得します。
     */
    public String getSecureString(String key){
        return getSecure(key);
    }
}
