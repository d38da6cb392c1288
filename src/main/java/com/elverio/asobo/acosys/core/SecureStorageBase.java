/*
 * Stores string pairs in the private "app_base_share_key" preferences file, with both the key and
 * the value encrypted by AesCipher under one AES key. The constructor loads that key from the same
 * file, or on first use generates it and saves its Base64 form, so later instances on the device
 * reuse it. Lookups and removals re-encrypt the plain key and use the result as the preference
 * name. This works only because encrypting the same text with the same Key yields the same string
 * each time.
 */
package com.elverio.asobo.acosys.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class SecureStorageBase
{
    protected Key key;
    protected Context context;
    protected SharedPreferences prefs;

    protected SecureStorageBase(Context context)
    {
        this.context = context;
        {
            SharedPreferences prefs = getPrefs();
            String encodedKey = (prefs.getString("sec_base_key_name", ""));
            // An empty stored string means no key has been saved yet; a saved key is rebuilt with
            // SecretKeySpec from its decoded raw bytes.
            if (encodedKey.length() == 0) {
                key = AesCipher.generateKey();
                encodedKey = Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putString("sec_base_key_name", encodedKey);
                // commit writes synchronously, so the new key is on disk before the constructor
                // returns and any value is encrypted with it.
                editor.commit();
            } else {
                byte[] raw = Base64.decode(encodedKey, Base64.URL_SAFE | Base64.NO_WRAP);
                key = new SecretKeySpec(raw, "AES");
            }
        }
    }

    protected SharedPreferences getPrefs() {
        // Reassigns the prefs field on every call, so the field holds the most recently fetched
        // instance.
        prefs = context.getSharedPreferences("app_base_share_key", Context.MODE_PRIVATE);
        return prefs;
    }

    protected void putEncrypted(String key, String value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        String encKey = AesCipher.encrypt(key, this.key);
        // A null value comes back from encrypt as null and is passed to putString as is.
        String encValue = AesCipher.encrypt(value, this.key);
        editor.putString(encKey, encValue);
        editor.commit();
    }

    @SuppressWarnings("nls")
    protected String getEncrypted(String rawKey) {
        String result = "";
        SharedPreferences prefs = getPrefs();
        // The "" default marks a missing entry; in that case decrypt is skipped and "" is
        // returned.
        String appId = prefs.getString(AesCipher.encrypt(rawKey, this.key), "");
        if (appId.length() != 0) {
            result = AesCipher.decrypt(appId, this.key);
        }
        return result;
    }

    protected void removeEncrypted(String rawKey) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        String encKey = AesCipher.encrypt(rawKey, this.key);
        editor.remove(encKey);
        editor.commit();
    }
}
