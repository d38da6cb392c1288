/*
 * Records, per name, whether a guide has been shown, in the private "GuideButton" preferences file
 * as an int flag where 1 means shown. markGuideShown writes the flag synchronously with commit,
 * and isGuideShown reads it back.
 */
package com.elverio.asobo.acosys.core;

import android.content.Context;
import android.content.SharedPreferences;

public class GuideButtonPrefs {
    public static boolean isGuideShown(Context context, String name)
    {
        boolean status = false;
        // A null name, a missing entry, or any stored value other than 1 all yield false.
        if (name != null) {
            SharedPreferences prefs = context.getSharedPreferences("GuideButton", Context.MODE_PRIVATE);
            if (prefs.contains(name)) {
                status = prefs.getInt(name, 0) == 1 ? true : false;
            }
        }
        return status;
    }

    public static void markGuideShown(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("GuideButton", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, 1);
        editor.commit();
    }
}
