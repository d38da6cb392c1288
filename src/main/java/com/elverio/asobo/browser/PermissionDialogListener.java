/*
 * Button listener for the rationale dialog. Request code 2 asks the system for the stored
 * permissions again with request code 0. Request code 1 opens this app's details page in system
 * settings with request code 9999, which PermissionActivity.onActivityResult reports as result 2.
 * Any other code does nothing.
 */
package com.elverio.asobo.browser;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * PermissionActivity.showPermissionRationaleのダイアログの「次へ」ボタンのリスナ
 */
class PermissionDialogListener implements DialogInterface.OnClickListener {

    /* default */final PermissionActivity owner;
    /* default */final int requestCode;
    /* default */final String[] permissions;

    PermissionDialogListener( PermissionActivity owner, int requestCode, String[] permissions ) {
        super();
        this.owner = owner;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    @TargetApi( 23 )
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        if ( this.requestCode == 2 ) {
            this.owner.requestPermissions( this.permissions, 0 );
        } else if ( this.requestCode == 1 ) {
            Intent intent = new Intent();
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
            intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
            // The "package:" URI points the settings screen at this app's own entry.
            intent.setData( Uri.parse( "package:" + this.owner.getPackageName() ) );
            this.owner.startActivityForResult( intent, 9999 );
        }
    }
}
