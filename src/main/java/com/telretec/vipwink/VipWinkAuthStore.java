package com.telretec.vipwink;

import com.telretec.vipwink.resources.AccountResource;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in account (in memory) and the Twitter credentials (in preferences, so that a restart
 * can sign in again).
 */
@EBean(scope = EBean.Scope.Singleton)
public class VipWinkAuthStore {

    @Pref
    protected VipWinkSharedPreferences_ preferences;

    @Getter
    @Setter
    private AccountResource accountResource;

    @Getter
    @Setter
    private Boolean loggedIn;

    /**
     * Null while no account is signed in.
     */
    public Long getAccountId() {
        return accountResource != null ? accountResource.getResourceId() : null;
    }

    public boolean isCeleb() {
        // Compares the role case-insensitively with the enum name; a missing account or role
        // counts as not a celeb.
        return accountResource != null && AccountResource.Roles.CELEB.toString().equalsIgnoreCase(accountResource.getRole());
    }

    public String getTwitterToken() {
        // An empty stored value comes back as null, so callers test only for null.
        return StringUtils.defaultIfEmpty(preferences.twitterToken().get(), null);
    }

    public void setTwitterToken(String token) {
        preferences.twitterToken().put(token);
    }

    public String getTwitterSecret() {
        return StringUtils.defaultIfEmpty(preferences.twitterSecret().get(), null);
    }

    public void setTwitterSecret(String secret) {
        preferences.twitterSecret().put(secret);
    }

    /**
     * The Twitter id (id_str) that LoginFragment stores as the username.
     */
    public String getUsername() {
        return StringUtils.defaultIfEmpty(preferences.username().get(), null);
    }

    public void setUsername(String username) {
        preferences.username().put(username);
    }

    public String getTwitterId() {
        return getUsername();
    }

    /**
     * The password of the basic authorization that goes with the Twitter id: the Twitter token.
     */
    public String getPassword() {
        // The basic password is the Twitter token, not the secret.
        return getTwitterToken();
    }

    public void logout() {
        accountResource = null;
        loggedIn = false;
        // Clears the three credential keys in one edit, so the next start cannot sign in again.
        preferences.edit().twitterToken().remove().twitterSecret().remove().username().remove().apply();
    }
}
