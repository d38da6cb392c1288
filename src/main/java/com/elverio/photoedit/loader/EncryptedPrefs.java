/*
 * Keeps strings in the private SharedPreferences file "app_base_share_key", where AesCrypto
 * encrypts both the entry name and the value with one AES key. The constructor loads that key from
 * the same file. On first use it generates the key and stores it Base64-encoded with commit, so
 * every later instance reuses it.
 */
package com.elverio.photoedit.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elverio.util.AesCrypto;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class EncryptedPrefs {

    private Context context = null;
    private SharedPreferences prefs;
    private Key key;

    EncryptedPrefs(Context context) {
        this.context = context;
        String keyStr = getPrefs().getString("sec_base_key_name", "");
        if (keyStr.length() == 0) {
            key = AesCrypto.generateKey();
            keyStr = Base64.encodeToString(key.getEncoded(),Base64.URL_SAFE | Base64.NO_WRAP);
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("sec_base_key_name", keyStr);
            editor.commit();
        } else {
            // Decoded with the same URL_SAFE | NO_WRAP flags used when it was stored; changing the
            // flags on either side yields different key bytes.
            byte[] byteKey = Base64.decode(keyStr, Base64.URL_SAFE | Base64.NO_WRAP);
            key = new SecretKeySpec(byteKey, "AES");
        }
    }

    protected SharedPreferences getPrefs() {
        prefs = context.getSharedPreferences("app_base_share_key", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * 指定の名前の値を保存します。
     */
    protected void putSecure(String name, String str) {
        SharedPreferences.Editor editor = getPrefs().edit();
        String nameEnc = AesCrypto.encrypt(name, key);
        String valueEnc = AesCrypto.encrypt(str, key);
        editor.putString(nameEnc, valueEnc);
        editor.commit();
    }

    /**
     * 指定の名前の値を取得します。
     */
    protected String getSecure(String name) {
        // The lookup works only if the name encrypts to the same text it did when stored. A
        // missing or empty entry returns "" without decrypting.
        String nameEnc = AesCrypto.encrypt(name, key);
        String valueEnc = getPrefs().getString(nameEnc, "");
        if (valueEnc.length() == 0) {
            return "";
        } else {
            return AesCrypto.decrypt(valueEnc, key);
        }
    }

}
