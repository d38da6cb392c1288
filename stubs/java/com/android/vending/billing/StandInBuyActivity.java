// Stand-in for the Play Store's purchase screen (part of the Play Store app, served by no
// registry). It ends at once without a purchase: RESULT_CANCELED with RESPONSE_CODE 1 (user
// cancelled), as the real screen answers when the user backs out.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", 1);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
