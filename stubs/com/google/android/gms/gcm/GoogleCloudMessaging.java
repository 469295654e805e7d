// Stand-in for Play services' GoogleCloudMessaging: tokens come from the InstanceID stand-in.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_GCM = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).getToken(TextUtils.join(",", senderIds), INSTANCE_ID_SCOPE, null);
    }

    public void unregister() throws IOException {
        // Nothing is held here: the tokens live on the GCM server, which is not reached.
    }

    public String getMessageType(Intent intent) {
        // Ignores the action; Play services gives null for non-RECEIVE intents.
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_GCM : messageType;
    }
}
