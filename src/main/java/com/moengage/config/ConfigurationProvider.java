/*
 * Reads and writes the push token, sender id, registered flag and registration switch in the
 * module's shared preferences file. Every getInstance call builds a new object, but all of them
 * share the one file, so a value written through one instance is read by the others.
 */
package com.moengage.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.moengage.core.MoEUtils;

/**
 * The push configuration and registration state, kept in the module's preferences.
 */
public class ConfigurationProvider {

    private static final String PREF_KEY_DEVICE_REGISTERED = "device_registered";
    private static final String PREF_KEY_GCM_TOKEN = "gcm_token";
    private static final String PREF_KEY_SENDER_ID = "sender_id";
    private static final String PREF_KEY_GCM_REGISTRATION_ENABLED = "gcm_registration_enabled";

    private final SharedPreferences preferences;

    private ConfigurationProvider(Context context) {
        preferences = MoEUtils.getSharedPreferences(context);
    }

    public static ConfigurationProvider getInstance(Context context) {
        return new ConfigurationProvider(context);
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(PREF_KEY_DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered(boolean registered) {
        // apply updates the in-memory value at once and writes the file in the background.
        preferences.edit().putBoolean(PREF_KEY_DEVICE_REGISTERED, registered).apply();
    }

    public String getGCMToken() {
        // Stays null until a token is stored, for example by PushManager.refreshTokenInternal.
        return preferences.getString(PREF_KEY_GCM_TOKEN, null);
    }

    public void setGCMToken(String token) {
        preferences.edit().putString(PREF_KEY_GCM_TOKEN, token).apply();
    }

    public String getSenderIdIfAny() {
        return preferences.getString(PREF_KEY_SENDER_ID, null);
    }

    public void setSenderId(String senderId) {
        preferences.edit().putString(PREF_KEY_SENDER_ID, senderId).apply();
    }

    public boolean isGCMRegistrationEnabled() {
        // Defaults to true, so registration stays enabled unless the key is written, and nothing
        // here writes it.
        return preferences.getBoolean(PREF_KEY_GCM_REGISTRATION_ENABLED, true);
    }
}
