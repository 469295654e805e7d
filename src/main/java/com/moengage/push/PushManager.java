/*
 * Gives one shared manager that stores newly received push tokens in the configuration
 * preferences. Its PushHandler interface lets a handler hand out the message listener.
 */
package com.moengage.push;

import android.content.Context;
import android.text.TextUtils;

import com.moengage.config.ConfigurationProvider;
import com.moengage.core.Logger;
import com.moengage.pushbase.push.PushMessageListener;

public class PushManager {

    private static final PushManager _INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return _INSTANCE;
    }

    /**
     * Stores a new push token and marks the device registered. Empty tokens are ignored.
     */
    public void refreshTokenInternal(Context context, String token, String registeredBy) {
        // TextUtils.isEmpty covers both null and "", so neither can overwrite a stored token or
        // mark the device registered.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Logger.v("PushManager:refreshTokenInternal: token registered by " + registeredBy);
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance(context);
        configurationProvider.setGCMToken(token);
        configurationProvider.setDeviceRegistered(true);
    }

    public interface PushHandler {
        PushMessageListener getMessageListener();
    }
}
