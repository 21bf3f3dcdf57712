package com.telretec.vipwink;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Values kept across restarts: the GCM registration, the tutorial choice and the Twitter
 * credentials that let the app sign in again.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface VipWinkSharedPreferences {

    String gcmRegistrationId();

    int appVersion();

    /**
     * Defaults to true, so a fresh install shows the tutorial.
     */
    @DefaultBoolean(true)
    boolean showTutorial();

    /**
     * Removed together with the secret and username by VipWinkAuthStore.logout.
     */
    String twitterToken();

    String twitterSecret();

    String username();
}
