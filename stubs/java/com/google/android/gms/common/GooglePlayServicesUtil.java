// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// served by any registry). Written from the project's calls: the stand-in Play services are always
// present, so the check answers SUCCESS; the error dialog is a plain dialog naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Missing (1), out of date (2) and disabled (3) can be put right by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + errorCode)
                .setOnCancelListener(cancelListener);
        return builder.create();
    }
}
