// Stand-in for Google Play services' auth (com.google.android.gms.auth), which no Maven registry
// serves: carries the intent of the screen where the user grants access.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        // A null intent throws here, while Play services returns null.
        return new Intent(intent);
    }
}
