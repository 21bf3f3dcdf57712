// Stand-in for Google sign-in (com.google.android.gms.auth.GoogleAuthUtil), which no Maven registry
// serves. The first request of a server scope ("oauth2:server:...") for an account asks the user
// for access (UserRecoverableAuthException with the consent intent); later ones answer with a
// one-time code. Id tokens ("audience:server:...") are answered at once.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Set<String> ASKED = new HashSet<String>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope.startsWith("oauth2:server:") && ASKED.add(accountName + " " + scope)) {
            Intent consent = new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS");
            consent.putExtra("authAccount", accountName);
            consent.putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        // These are random strings, while Google gives signed JWT id tokens.
        return (scope.startsWith("audience:") ? "idtoken-" : "code-") + UUID.randomUUID();
    }
}
