// Stand-in for Play services' InstanceID: no GCM server is reached, the token is made here.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        checkSender(authorizedEntity);
        return context.getPackageName() + ":" + authorizedEntity;
    }

    /**
     * Only the sender is checked here; the library's deleteToken revokes the token on the server.
     */
    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        checkSender(authorizedEntity);
    }

    private static void checkSender(String authorizedEntity) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity)) {
            throw new IOException("INVALID_SENDER");
        }
    }
}
