// Stand-in for Play services' GoogleApiAvailability, which no registry here serves.
package com.google.android.gms.common;

public class GoogleApiAvailability {

    // Play services 8.4
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;
}
