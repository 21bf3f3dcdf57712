// Stand-in for Google Play services (com.google.android.gms), which no Maven registry serves:
// the stand-in services are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static String getErrorString(int errorCode) {
        // Every non-zero code reads SERVICE_MISSING, while Play services names each code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
    }
}
