package com.telretec.vipwink;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.telretec.vipwink.api.AccountRestClient_;
import com.telretec.vipwink.services.GcmUtilService_;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.rest.RestClientSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiServer;

/**
 * Each test gets a fresh stand-in API server with the seed, and the app's process-wide singletons
 * anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer api;

    private ThreadPoolExecutor background;

    @Before
    public void startStandIns() throws Exception {
        clearStatic(VipWinkAuthStore_.class, "instance_");
        clearStatic(GcmUtilService_.class, "instance_");
        clearStatic(IInAppBillingService.Stub.class, "standIn");
        Field asked = GoogleAuthUtil.class.getDeclaredField("ASKED");
        asked.setAccessible(true);
        ((Set<?>) asked.get(null)).clear();
        Tracker.sentHits().clear();
        background = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        BackgroundExecutor.setExecutor(background);
        api = StandIns.start();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The test's background work ends, and what it posted runs, before the next test. */
    @After
    public void stopStandIns() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while ((background.getActiveCount() > 0 || !ShadowLooper.shadowMainLooper().isIdle())
                && System.currentTimeMillis() < deadline);
        StandIns.stop();
    }

    /** Signed in as LoginFragment leaves it: credentials stored, the account from the server's login. */
    protected VipWinkAuthStore signIn(String twitterId, String token, String secret) {
        storeTwitterCredentials(twitterId, token, secret);
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.setAccountResource(restClient(new AccountRestClient_()).login(token, secret));
        return store;
    }

    protected VipWinkAuthStore signInAsVicky() {
        return signIn("2001", "tw-token-vicky", "tw-secret-vicky");
    }

    /** A REST client of the app's, with the signed-in user's headers. */
    protected <T extends RestClientSupport> T restClient(T client) {
        VipWinkRestInterceptor_.getInstance_(RuntimeEnvironment.getApplication()).configureRestTemplate(client.getRestTemplate());
        return client;
    }

    /** Twitter credentials as a previous sign-in left them. */
    protected void storeTwitterCredentials(String twitterId, String token, String secret) {
        VipWinkAuthStore store = VipWinkAuthStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.setUsername(twitterId);
        store.setTwitterToken(token);
        store.setTwitterSecret(secret);
    }
}
