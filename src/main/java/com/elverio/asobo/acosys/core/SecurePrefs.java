/*
 * Thin facade over SecureStorageBase that gets, puts and removes strings by plain key, forwarding
 * each call to the encrypted-storage method. remove and removeString do the same thing.
 */
package com.elverio.asobo.acosys.core;

import android.content.Context;

public class SecurePrefs  extends SecureStorageBase
{
    public SecurePrefs(Context context)
    {
        super(context);
    }

    public String getString2(String key)
    {
        // Returns "" when no entry exists for the key.
        return getEncrypted(key);
    }

    public void putString(String key, String value)
    {
        putEncrypted(key, value);
    }

    public void removeString(String key) {
        removeEncrypted(key);
    }

    public void remove(String key) {
        removeString(key);
    }
}
