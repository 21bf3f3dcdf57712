package com.telretec.vipwink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.ui.activities.phone.LoginActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    /**
     * getNextStartedActivity pops one intent per call, so the first non-null result is captured in
     * a one-element array. A lambda cannot assign a local variable directly.
     */
    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void twitterSignInOfANewUserSignsUpAndOpensTheWinks() throws Exception {
        // The property selects which Twitter user the sign-in flow reports. This test expects that
        // user to have no account yet, so a sign-up follows.
        System.setProperty("vipwink.twitter.user", "newbie");
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.signInWithTwitter).performClick();

        Intent next = nextStarted();
        assertEquals(WinkActivity_.class.getName(), next.getComponent().getClassName());
        // The store is read through the same context the activity used. The id, name, screen name
        // and role must match what sign-up wrote for that user.
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(login);
        assertEquals("2002", store.getTwitterId());
        assertEquals("Nina New", store.getAccountResource().getName());
        assertEquals("newbie", store.getAccountResource().getDisplayScreenName());
        assertEquals("VIP", store.getAccountResource().getRole());
    }

    @Test
    public void storedCredentialsWithoutAnAccountSignUpThroughTwitter() throws Exception {
        System.setProperty("vipwink.twitter.user", "newbie");
        // The stored Twitter id has no account here, so the activity signs up during setup without
        // any click.
        storeTwitterCredentials("2002", "tw-token-nina", "tw-secret-nina");
        Robolectric.buildActivity(LoginActivity_.class).setup();

        assertEquals(WinkActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Nina New", VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication()).getAccountResource().getName());
        // With no hits at all the loop passes. Each hit that is sent must carry an &exd value in
        // the LOGGING_IN- family.
        for (java.util.Map<String, String> hit : Tracker.sentHits()) {
            assertTrue(hit.get("&exd"), hit.get("&exd").startsWith("LOGGING_IN-"));
        }
    }

    @Test
    public void storedCredentialsOfAnAccountLogInAtOnce() throws Exception {
        storeTwitterCredentials("2001", "tw-token-vicky", "tw-secret-vicky");
        Robolectric.buildActivity(LoginActivity_.class).setup();

        assertEquals(WinkActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // Stored Twitter id 2001 maps to account id 10 in the seed, and the app reads it back from
        // the store.
        assertEquals(Long.valueOf(10), VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication()).getAccountId());
    }

    @Test
    public void winkExtrasAreHandedOnToTheWinks() throws Exception {
        storeTwitterCredentials("2001", "tw-token-vicky", "tw-secret-vicky");
        // The three extras given to the login screen must arrive unchanged on the intent that
        // starts the wink screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity_.class)
                .putExtra("winkId", "w1").putExtra("tableIndex", "1").putExtra("accountId", 1L);
        Robolectric.buildActivity(LoginActivity_.class, intent).setup();

        Intent next = nextStarted();
        assertEquals(WinkActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("w1", next.getStringExtra("winkId"));
        assertEquals("1", next.getStringExtra("tableIndex"));
        assertEquals(1L, next.getLongExtra("accountId", 0));
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndSendsTheHit() throws Exception {
        storeTwitterCredentials("2001", "tw-token-vicky", "tw-secret-vicky");
        // Stopping the API before setup makes the login request fail with a refused connection.
        // That failure is shown in a toast.
        StandIns.stop();
        Robolectric.buildActivity(LoginActivity_.class).setup();

        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertTrue(Tracker.sentHits().get(0).get("&exd").startsWith("LOGGING_IN-"));
        // After the failure no further activity may have been started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
