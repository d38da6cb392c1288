// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging,
// not served by any registry; the GCM service itself is shut down). Written from the project's
// calls only: register hands out a registration id made on the device, and getMessageType reads
// the type of a received c2dm intent. Nothing is sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns a registration id for this device, this app and the given sender ids. */
    public String register(String... senderIds) throws IOException {
        StringBuilder sb = new StringBuilder("standin-");
        sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        sb.append('-').append(context.getPackageName());
        for (String id : senderIds) {
            sb.append('-').append(id);
        }
        return sb.toString();
    }

    /** The type of a received message: the "message_type" extra, or a plain message. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Nothing is held open by the stand-in. */
    public void close() {
    }
}
